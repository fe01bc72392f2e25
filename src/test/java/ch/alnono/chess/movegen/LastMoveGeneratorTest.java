package ch.alnono.chess.movegen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import ch.alnono.commons.game.IllegalMoveException;
import ch.alnono.commons.moves2.Move;
import ch.alnono.commons.scoring.Score;

/**
 * retractionMode=kingInCheck: the last moves that can have given the check of the side to move,
 * each with the position before it (one half-move less).
 */
class LastMoveGeneratorTest {

	private static String name(int square) {
		// Square = file * 8 + rank - 1, so 24 is d1.
		return "" + (char) ('a' + square / 8) + (square % 8 + 1);
	}

	/** "from-to", "fromxKto" for an uncapture of kind K (2 Q, 3 R, 4 B, 5 S), "O-O". */
	private static Set<String> lastMoves(LastMoveGenerator generator) {
		Set<String> moves = new TreeSet<>();
		for (Object o : generator.legalMoves) {
			Move m = (Move) o;
			// captured 0 means nothing was taken. Otherwise the kind of the man put back is given
			// by its number.
			moves.add(m.castling ? "O-O" : name(m.from) + (m.captured == 0 ? "-" : "x" + m.captured) + name(m.to));
		}
		return moves;
	}

	private static LastMoveGenerator retract(String fen, int halves) {
		LastMoveGenerator generator = new LastMoveGenerator();
		// For a position whose side to move is in check, computeLastMoves must return true.
		assertTrue(generator.computeLastMoves(new MoveGenerator(new Score(fen, halves)).generateMoves(), null));
		return generator;
	}

	@Test
	void retractsEveryArrivalOfTheCheckingQueen() {
		// 1.e4 f6 2.Qh5+: not from g6 or f7, from where she would have given check already
		LastMoveGenerator generator = retract("rnbqkbnr/ppppp1pp/5p2/7Q/4P3/8/PPPP1PPP/RNB1KBNR", 3);
		assertEquals(Set.of("a5-h5", "b5-h5", "c5-h5", "d5-h5", "e5-h5", "f5-h5", "g5-h5", "h6-h5", "h4-h5", "h3-h5",
				"g4-h5", "f3-h5", "e2-h5", "d1-h5"), lastMoves(generator));
		for (Object o : generator.legalMoves) {
			Move m = (Move) o;
			// From d1 the retraction leads back to the start position, one half-move earlier.
			if (m.from == 24) {
				Score before = (Score) generator.nextPositions.get(m);
				assertEquals("rnbqkbnr/ppppp1pp/5p2/8/4P3/8/PPPP1PPP/RNBQKBNR", before.notation.board);
				assertEquals(2, before.halves);
			}
		}
	}

	@Test
	void retractsCastlingUncapturesAndDiscoveredChecks() {
		// black has lost a pawn, so any officer may have been taken (even a promoted one); a black
		// bishop on g1 could not have come there (h2 and f2 are occupied), a pawn not onto the first rank
		LastMoveGenerator generator = retract("rnbq1knr/ppppp1pp/8/8/8/8/PPPPP1PP/RNBQ1RK1", 11);
		assertEquals(Set.of("O-O", "e1-f1", "e1x2f1", "e1x3f1", "e1x4f1", "e1x5f1", "f2-g1", "f2x2g1", "f2x3g1", "f2x5g1"),
				lastMoves(generator));
		for (Object o : generator.legalMoves) {
			if (((Move) o).castling) {
				// Retracting O-O puts the king back on e1 and the rook back on h1.
				assertEquals("rnbq1knr/ppppp1pp/8/8/8/8/PPPPP1PP/RNBQK2R", ((Score) generator.nextPositions.get(o)).notation.board);
			}
		}
	}

	@Test
	void needsTheSideToMoveInCheckAndTheOtherNot() {
		// white to move while black's king is attacked: no game reaches it
		assertThrows(IllegalMoveException.class,
				() -> new LastMoveGenerator().computeLastMoves(new MoveGenerator(new Score("rnbqkbnr/ppppp1pp/5p2/7Q/4P3/8/PPPP1PPP/RNB1KBNR", 4)).generateMoves(), null));
		// No king is in check here, so the call returns false rather than throwing.
		assertFalse(new LastMoveGenerator().computeLastMoves(new MoveGenerator(new Score("rnbqkbnr/pppp1ppp/8/4p3/4P3/8/PPPP1PPP/RNBQKBNR", 4)).generateMoves(), null));
	}
}
