package ch.alnono.commons.chesstables;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MoveFlagsTest {

	private static int sq(String name) {
		return (name.charAt(0) - 'a') * 8 + (name.charAt(1) - '1');
	}

	/** 1: no such move; 2: the square lies on the move (its ends included); 0: it does not. */
	private static int flag(String square, int side, int kind, String from, String to) {
		// The index order is [square][side][kind][from][to].
		return MoveFlags.squareInMove[sq(square)][side][kind][sq(from)][sq(to)];
	}

	@Test
	void marksTheSquaresAMovePassesOver() {
		// rook a1-a8
		assertEquals(2, flag("a4", 0, 3, "a1", "a8"));
		assertEquals(2, flag("a1", 0, 3, "a1", "a8"));
		assertEquals(2, flag("a8", 0, 3, "a1", "a8"));
		assertEquals(0, flag("b4", 0, 3, "a1", "a8"));
		// a1-b2 is no rook move, so the result is 1 whatever the square.
		assertEquals(1, flag("a1", 0, 3, "a1", "b2"));
		// bishop c1-h6, queen d1-h5 and d1-d8
		assertEquals(2, flag("e3", 0, 4, "c1", "h6"));
		assertEquals(0, flag("e4", 0, 4, "c1", "h6"));
		assertEquals(2, flag("f3", 0, 2, "d1", "h5"));
		// d1-d8 runs along the d-file and never touches f3.
		assertEquals(0, flag("f3", 0, 2, "d1", "d8"));
		assertEquals(2, flag("d5", 1, 2, "d8", "d1"));
		// a knight jumps: only its two squares count
		assertEquals(2, flag("c3", 0, 5, "b1", "c3"));
		assertEquals(0, flag("b2", 0, 5, "b1", "c3"));
		// pawns: the double step passes its middle square, a single step or capture does not reach beyond
		assertEquals(2, flag("e3", 0, 6, "e2", "e4"));
		assertEquals(0, flag("e4", 0, 6, "e2", "e3"));
		// For a capture the end square counts: e2-d3 ends on d3.
		assertEquals(2, flag("d3", 0, 6, "e2", "d3"));
		assertEquals(2, flag("d6", 1, 6, "d7", "d5"));
		// The double step exists only from the start rank, so e3-e5 is no move.
		assertEquals(1, flag("e3", 0, 6, "e3", "e5"));
		// Black pawns move down, so d6-d7 is no move.
		assertEquals(1, flag("d6", 1, 6, "d6", "d7"));
	}
}
