package ch.alnono.commons.chess;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StartPositionTest {

	private static int sq(String name) {
		return (name.charAt(0) - 'a') * 8 + (name.charAt(1) - '1');
	}

	@Test
	void slotsAndStartSquaresOfTheMenAgree() {
		// slots: K Q R(a) R(h) B(c) B(f) S(b) S(g), pawns a..h
		String[] white = {"e1", "d1", "a1", "h1", "c1", "f1", "b1", "g1", "a2", "b2", "c2", "d2", "e2", "f2", "g2", "h2"};
		String[] black = {"e8", "d8", "a8", "h8", "c8", "f8", "b8", "g8", "a7", "b7", "c7", "d7", "e7", "f7", "g7", "h7"};
		int[] kinds = {1, 2, 3, 3, 4, 4, 5, 5, 6, 6, 6, 6, 6, 6, 6, 6};
		StartPosition start = StartPosition.START;
		// Both sides use the same slot numbers. squareTable gives a slot's start square and
		// knightTable maps that square back to the slot.
		for (int slot = 0; slot <= 15; slot++) {
			for (int side = 0; side <= 1; side++) {
				int square = StartPosition.squareTable[side][slot];
				assertEquals(sq((side == 0 ? white : black)[slot]), square, "slot " + slot + " side " + side);
				assertEquals(slot, start.knightTable[square], "slot of " + square);
				assertEquals(kinds[slot], start.kindAt[square]);
				assertEquals(side, start.sideAt[square]);
			}
		}
		// A square with no man at the start maps to slot -1 and side 2.
		assertEquals(-1, start.knightTable[sq("e4")]);
		assertEquals(2, start.sideAt[sq("e4")]);
		assertEquals(32, start.pieceCount());
	}
}
