package ch.alnono.commons.util.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import ch.alnono.cache2.Weight;
import ch.alnono.chess.movegen.LastMoveGenerator;
import ch.alnono.chess.movegen.MoveGenerator;
import ch.alnono.commons.moves2.Move;
import ch.alnono.commons.scoring.Score;
import ch.alnono.search.state.condition.PpmContext;

/** The state a retracted last move hands the solve: a castling keeps its king and rook unmoved. */
class BoardHelperTest {

	/**
	 * Both arrays are indexed by side and filled by resetContexts.
	 */
	private final Weight[] weights = new Weight[2];
	private final PpmContext[] contexts = new PpmContext[2];

	@Test
	void aRetractedShortCastlingKeepsTheKingAndTheHRookOfItsSideUnmoved() {
		// white castled short with check along the f-file; the other retractions are king and rook moves
		LastMoveGenerator generator = new LastMoveGenerator();
		// The 11 is the number of half moves played.
		generator.computeLastMoves(new MoveGenerator(new Score("rnbq1knr/ppppp1pp/8/8/8/8/PPPPP1PP/RNBQ1RK1", 11)).generateMoves(), null);
		// The list holds plain objects, so each is cast to Move.
		for (Object o : generator.legalMoves) {
			Move move = (Move) o;
			BoardHelper.resetContexts(move, weights, contexts);
			if (move.castling) {
				assertSame(Weight.table[0][2], weights[0]);
				assertSame(PpmContext.tables[0][2], contexts[0]);
				// slots 0 (king) and 3 (h-rook) may not move
				assertEquals(0, weights[0].value & 0b1001);
			} else {
				assertSame(Weight.DEFAULT, weights[0]);
				assertNull(contexts[0]);
			}
			// The side that did not castle always keeps the defaults.
			assertSame(Weight.DEFAULT, weights[1]);
			assertNull(contexts[1]);
		}
	}

	@Test
	void aRetractedLongCastlingKeepsTheKingAndTheARookOfItsSideUnmoved() {
		// black O-O-O, as MoveGenerator retracts it: the rook from a8 to d8
		BoardHelper.resetContexts(new Move(1, 3, 7, 31, 0, false, false, true, 1, 0), weights, contexts);
		assertSame(Weight.table[1][4], weights[1]);
		assertSame(PpmContext.tables[1][4], contexts[1]);
		// 0b0101 covers slots 0 (king) and 2 (a rook).
		assertEquals(0, weights[1].value & 0b0101);
		assertSame(Weight.DEFAULT, weights[0]);
		assertNull(contexts[0]);
		// A null move resets both sides to the defaults.
		BoardHelper.resetContexts(null, weights, contexts);
		assertSame(Weight.DEFAULT, weights[1]);
		assertNull(contexts[1]);
	}
}
