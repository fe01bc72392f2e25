package ch.alnono.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CookTest {

	@TempDir
	Path dir;

	@Test
	void cooksAProblemWithTwoStrategiesOfOneGameEach() throws Exception {
		// the black d-pawn is taken on d6 (e4-e5xd6) or on d5 (e4xd5-d6): two strategies, one game each (brute-force count)
		String out = ProgramRun.run(dir, "pgnOutput=true\nnumSlavePlayersPerStrategy=1\n",
				"rn1qkbnr/ppp1pppp/3P4/1b6/8/8/PPPP1PPP/RNBQKBNR w KQkq - 0 4\n6\n", 1);
		assertTrue(out.contains("\n   1.e4 d6 2.e5 Bd7 3.exd6 Bb5\n"), out);
		assertTrue(out.contains("\n   1.e4 d5 2.exd5 Bd7 3.d6 Bb5\n"), out);
		assertTrue(out.contains("The problem is cooked."), out);
		assertFalse(out.contains("The problem is correct."), out);
	}
}
