package ch.alnono.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A bishop's shortest way crosses the square where a pawn of its side ends, so it takes one step
 * more: the trellis search writes the node's iffMax.
 */
class BishopRoundPawnTest {

	@TempDir
	Path dir;

	@Test
	void solvesAGameWhereTheBishopGoesRoundItsPawn() throws Exception {
		// c1-d2-b4-c5 round the pawn on d4 (c1-e3-c5 would cross d4), or c1-f4-d6-c5
		String out = ProgramRun.run(dir, "numSlavePlayersPerStrategy=1\n", "#Sol: 1.d4 a6 2.Bd2 a5 3.Bb4 a4 4.Bc5\n\n", 1);
		assertTrue(out.contains("1.d4 a6 2.Bd2 a5 3.Bb4 a4 4.Bc5"), out);
		// The two ways round the pawn are two strategies, so the problem is cooked.
		assertTrue(out.contains("The problem is cooked."), out);
	}
}
