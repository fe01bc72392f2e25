package ch.alnono.commons.moves2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MoveTablesTest {

	private static int sq(String name) {
		return (name.charAt(0) - 'a') * 8 + (name.charAt(1) - '1');
	}

	private static long mask(int[] squares) {
		long m = 0;
		for (int s : squares) {
			m |= 1L << s;
		}
		return m;
	}

	@Test
	void castlingEmptiesTheSquaresBetweenKingAndRookAndPutsBothOnTheirSquares() {
		// by side, O-O (kind 2) and O-O-O (kind 4): squares between, king's and rook's end squares, rook's slot
		String[][][] expected = {
				{{"f1", "g1"}, {"g1", "f1"}}, {{"b1", "c1", "d1"}, {"c1", "d1"}},
				{{"f8", "g8"}, {"g8", "f8"}}, {{"b8", "c8", "d8"}, {"c8", "d8"}}};
		int[] kinds = {2, 4};
		int[] rookSlots = {3, 2};
		for (int side = 0; side <= 1; side++) {
			for (int k = 0; k <= 1; k++) {
				// expected is laid out as side * 2 + k.
				String[][] e = expected[side * 2 + k];
				int kind = kinds[k];
				int[] between = new int[e[0].length];
				for (int i = 0; i < between.length; i++) {
					between[i] = sq(e[0][i]);
				}
				assertArrayEquals(between, MoveTables.pathSquares[side][kind]);
				// fileMasks is the bit form of pathSquares.
				assertEquals(mask(between), MoveTables.fileMasks[side][kind]);
				assertEquals(sq(e[1][0]), MoveTables.startSquares[side][kind]);
				// maxSteps holds the rook's end square, e.g. f1 = 40 for White O-O.
				assertEquals(sq(e[1][1]), MoveTables.maxSteps[side][kind]);
				// Indexed by castling kind, this gives the rook's slot: 3 (h rook) for O-O, 2 (a
				// rook) for O-O-O.
				assertEquals(rookSlots[k], MoveTables.promoRanks[kind]);
			}
		}
	}
}
