package ch.alnono.cmo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import ch.alnono.chess.movegen.Pafc;
import ch.alnono.chess.movegen.PositionAnalyzer;
import ch.alnono.commons.scoring.Score;

/**
 * The castling obstruction bound: a blocker on a man's route is looked up by the blocker's man
 * number (FeaturePoint.pieceIndex), not by its stop square.
 */
class MboaTest {

	/**
	 * The 14 is the number of half moves of that game.
	 */
	@Test
	void readsTheBlockersOfAMovedKingAndRookByTheirManNumber() {
		// 1.a4 d5 2.e4 dxe4 3.Qg4 Bxg4 4.Bb5+ Bd7 5.Bxd7+ Nxd7 6.Kf1 h5 7.Ra2 Qb8: the white king and
		// the a1 rook have left their squares while the h1 rook stays
		PositionAnalyzer analyzer = new PositionAnalyzer(new Score("rq2kbsr/pppsppp1/8/7p/P3p3/8/RPPP1PPP/1SB2KSR", 14));
		// the position comes from a legal game, so neither side's budget is overdrawn
		for (Pafc side : analyzer.sides) {
			// A negative budget would rule out a position that a legal game reached, so both sides
			// must stay at zero or above.
			assertTrue(side.remainingMoves >= 0, "side " + side.color + ": " + side.remainingMoves);
		}
	}
}
