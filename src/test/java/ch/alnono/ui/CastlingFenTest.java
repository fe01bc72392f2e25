package ch.alnono.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A castling game given as its final position: the seeker must find the castled strategy. */
class CastlingFenTest {

	@TempDir
	Path dir;

	@Test
	void findsTheCastledStrategyWhenBothKnightsHaveMoved() throws Exception {
		// 1.d3 d6 2.Nd2 a6 3.Ngf3 a5 4.h3 Bxh3 5.gxh3 Qd7 6.Bg2 Qxh3 7.Bxh3 a4 8.O-O: the knights' squares are
		// bound by a capture's assignment; a bound man is flagged, not closed, or it bars the castling
		String out = ProgramRun.run(dir, "numSlavePlayersPerStrategy=1\n",
				"rn2kbnr/1pp1pppp/3p4/8/p7/3P1N1B/PPPNPP2/R1BQ1RK1 b kq - 1 8\n15\n\n", 1);
		assertFalse(out.contains("has no solution"), out);
		assertTrue(out.contains("O-O") && out.contains("The problem is cooked."), out);
	}
}
