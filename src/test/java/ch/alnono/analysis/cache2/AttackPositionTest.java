package ch.alnono.analysis.cache2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import ch.alnono.chess.movegen.PositionAnalyzer;
import ch.alnono.chess.notation.SanParser;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.pawns.forbidden.ForbiddenPawnSet;
import ch.alnono.solver.StrategyState;

/**
 * A closure threat (trellis/ThreatScanner.closureThreat) prices the opponent's path with the step of
 * the man that closes it as a temporary footprint: its side, its slot (Encoding.partnerOf of its
 * code, 003 MoveChecker's Symbol.levels) and its two squares.
 */
class AttackPositionTest {

	@Test
	void detourAroundTheClosingStep() {
		StrategyState engine = new PositionAnalyzer(
				SanParser.parse("1.d4 f5 2.Nf3 h6 3.Bxh6 Kf7 4.Bf4 Ke6 5.e3 Kd5 6.c3 Kc6 7.Bxc7", "none").fen,
				AlnonoParameters.create(true)).toPartitionResult();
		PieceAnalyzer planner = new PieceAnalyzer(engine.handlers[0], new PieceCache(0, 1), engine.context);
		planner.load(new ForbiddenPawnSet());
		AttackPosition rook = planner.calculators[3];

		// a rook a3-a6 in one move; the black a pawn (code 8) stepping a5-a4 makes it go round
		assertEquals(1, rook.searchAt(2, 5, 0L, false, false, 0L, rook.distances[2][5]));
		assertEquals(3, rook.detourCost(2, 5, false, true, 1, Encoding.partnerOf[8], 4, 3, true));
		// detourCost sets the closing step only while it prices the path; once it returns, no
		// temporary pawn may remain on the board.
		assertNull(rook.board.getTempPawn());
	}
}
