package ch.alnono.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AlnonoUIMainTest {

	@TempDir
	Path dir;

	private static final String KINGS_WALK = "rnbq1bnr/ppppkppp/8/4p3/4P3/8/PPPPKPPP/RNBQ1BNR w - - 2 3\n4\n";

	@Test
	void solvesAProofGameWithOneSolution() throws Exception {
		String out = ProgramRun.run(dir, "pgnOutput=false\nnumSlavePlayersPerStrategy=1\n", KINGS_WALK, 1);
		assertTrue(out.contains("1.Pe2-e4 Pe7-e5 2.Ke1-e2 Ke8-e7"), out);
		assertTrue(out.contains("Found 1 solution. The problem is correct."), out);
	}

	@Test
	void writesTheSolutionInPgnWhenAsked() throws Exception {
		String out = ProgramRun.run(dir, "pgnOutput=true\nnumSlavePlayersPerStrategy=1\n", KINGS_WALK, 1);
		assertTrue(out.contains("1.e4 e5 2.Ke2 Ke7"), out);
	}
}
