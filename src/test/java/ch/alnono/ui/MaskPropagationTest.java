package ch.alnono.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The masks of the lines (trellis/MaskPropagator) on the way to a strategy player's verdict. */
class MaskPropagationTest {

	@TempDir
	Path dir;

	private static void assertSolved(String out) {
		assertFalse(out.contains("internal failure") || out.contains("Exception"), out);
		assertTrue(out.contains("The problem is correct.") || out.contains("The problem is cooked."), out);
	}

	@Test
	void solvesAGameOfTwelveHalfMoves() throws Exception {
		// a legal game is a proof game of its own final position
		assertSolved(ProgramRun.run(dir, "numSlavePlayersPerStrategy=1\n",
				"#Sol: 1.e4 e5 2.Nf3 Nc6 3.Bb5 a6 4.Ba4 b5 5.Bb3 Nf6 6.O-O Be7\n\n", 1));
	}

	@Test
	void solvesAPositionWithAPromotedPawn() throws Exception {
		// 1.d4 e5 2.dxe5 d5 3.a3 d4 4.a4 d3 5.e3 d2+ 6.Ke2 dxc1=B with a spare move a side: the walk of the
		// bishop's line starts at its promotion, not at the pawn's steps
		assertSolved(ProgramRun.run(dir, "numSlavePlayersPerStrategy=1\n",
				"rnbqkbnr/ppp2ppp/8/4P3/P7/4P3/1PP1KPPP/RNbQ1BNR w kq - 0 7\n14\n\n", 1));
	}
}
