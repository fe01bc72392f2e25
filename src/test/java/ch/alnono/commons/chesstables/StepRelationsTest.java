package ch.alnono.commons.chesstables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StepRelationsTest {

	private static int sq(String name) {
		return (name.charAt(0) - 'a') * 8 + (name.charAt(1) - '1');
	}

	private static boolean moves(int side, int kind, String from, String to) {
		// directReach holds move destinations and indirectReach the squares attacked. Both are
		// taken on an empty board.
		return StepRelations.directReach[side][kind][sq(from)][sq(to)];
	}

	private static boolean attacks(int side, int kind, String from, String to) {
		return StepRelations.indirectReach[side][kind][sq(from)][sq(to)];
	}

	@Test
	void menReachAndAttackTheirSquaresOnAnEmptyBoard() {
		// rook (3) on a1
		assertTrue(moves(0, 3, "a1", "a8") && moves(0, 3, "a1", "h1") && attacks(0, 3, "a1", "a8"));
		// A square never reaches itself.
		assertFalse(moves(0, 3, "a1", "b2") || moves(0, 3, "a1", "a1"));
		// bishop (4), queen (2), king (1)
		assertTrue(moves(1, 4, "c8", "h3") && moves(1, 4, "c8", "a6"));
		assertFalse(moves(1, 4, "c8", "c7"));
		assertTrue(moves(0, 2, "d1", "h5") && moves(0, 2, "d1", "d8"));
		assertFalse(moves(0, 2, "d1", "e3"));
		assertTrue(moves(0, 1, "e1", "f2"));
		// Castling e1-g1 is not a king step.
		assertFalse(moves(0, 1, "e1", "g1"));
		// knight (5) on b1: a3, c3, d2 and nothing else
		int count = 0;
		// Counting all 64 targets shows that b1 has exactly these three knight moves.
		for (int to = 0; to <= 63; to++) {
			if (StepRelations.directReach[0][5][sq("b1")][to]) {
				count++;
			}
		}
		assertTrue(moves(0, 5, "b1", "a3") && moves(0, 5, "b1", "c3") && moves(0, 5, "b1", "d2"));
		assertEquals(3, count);
		// white pawn (6): pushes (the double step from its start rank only) are moves, the diagonals attacks
		assertTrue(moves(0, 6, "e2", "e3") && moves(0, 6, "e2", "e4"));
		// e3 is not the start rank, so e3-e5 is no move. A pawn never moves back, and a push is no
		// attack.
		assertFalse(moves(0, 6, "e3", "e5") || moves(0, 6, "e2", "e1") || attacks(0, 6, "e2", "e3"));
		assertTrue(attacks(0, 6, "e2", "d3") && attacks(0, 6, "e2", "f3"));
		// The diagonals are attacks only, never moves, and a pawn never attacks backwards.
		assertFalse(moves(0, 6, "e2", "d3") || attacks(0, 6, "e2", "d1"));
		// black pawn: the same downwards
		assertTrue(moves(1, 6, "d7", "d6") && moves(1, 6, "d7", "d5") && attacks(1, 6, "d7", "e6"));
		assertFalse(moves(1, 6, "d7", "d8") || moves(1, 6, "d6", "d4") || attacks(1, 6, "d7", "e8"));
	}
}
