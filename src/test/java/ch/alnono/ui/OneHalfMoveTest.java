package ch.alnono.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OneHalfMoveTest {

	@TempDir
	Path dir;

	@Test
	void solvesAProblemWhereBlackMakesNoMove() throws Exception {
		String out = ProgramRun.run(dir, "pgnOutput=true\nnumSlavePlayersPerStrategy=1\n",
				"rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq - 0 1\n1\n", 1);
		assertTrue(out.contains("\n   1.e4\n"), out);
		assertTrue(out.contains("Found 1 solution. The problem is correct."), out);
	}
}
