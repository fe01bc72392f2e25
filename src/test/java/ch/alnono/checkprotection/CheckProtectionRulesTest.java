package ch.alnono.checkprotection;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import ch.alnono.analysis.cache2.PieceCache;
import ch.alnono.chess.movegen.PositionAnalyzer;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.commons.scoring.Score;
import ch.alnono.search.graph.Spp;
import ch.alnono.trellis.Position;

/**
 * A checking man with no arcs stands in a king's stay range by the free moves of its own side, the
 * king's opponent (003 protection/plan/MoveGenerator.generateMoves: enemyLevel, counts of the
 * opposite side).
 */
class CheckProtectionRulesTest {

	@Test
	void aCheckerWithoutArcsIsBoundByTheFreeMovesOfTheKingsOpponent() {
		AlnonoParameters parameters = AlnonoParameters.create(true);
		Position position = new Position(new PositionAnalyzer(new Score("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR", 1), parameters).toPartitionResult(),
				new PieceCache(0, 1), new PieceCache(1, 1));
		Spp checker = new Spp();
		// Setting both arc nodes to -1 gives a checker with no arcs, the case the stay range is
		// taken from the free moves.
		checker.forwardArcs.node = -1;
		checker.backwardArcs.node = -1;
		// the white king arrives by half-move 5 at the latest and leaves at 10 at the earliest
		KingInterval king = new KingInterval(0, 5, 10, 12);

		// white (the king's side) has no free move, black two: the black checker may leave before
		// the king arrives
		position.counts[0] = 0;
		position.counts[1] = 2;
		// The last argument 0 is the king's side, white. Two black free moves let the checker
		// leave early, so it is not bound to the king's stay.
		assertFalse(CheckProtectionRules.isInInterval(position, checker, king, 0));

		// black has fewer than two free moves: the checker stays while the king is there
		position.counts[0] = 2;
		position.counts[1] = 0;
		// Only counts[1], the checker's side, changes the answer: white's count of 2 does not keep
		// it in.
		assertTrue(CheckProtectionRules.isInInterval(position, checker, king, 0));
	}
}
