package ch.alnono.commons.moves;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SymbolTest {

	private static int sq(String name) {
		return (name.charAt(0) - 'a') * 8 + (name.charAt(1) - '1');
	}

	@Test
	void aPromotionCodeNamesThePawnThePromotionSquareAndTheNewKind() {
		// the e-pawn (slot 12) promoting on the d-file (file 3) to a queen (kind 2)
		int code = Symbol.matrix16x8x6[12][3][2];
		assertEquals(12, Symbol.levels[code]);
		// Indexed by side: white promotes on d8 = 3 * 8 + 7 = 31, black on d1 = 24.
		assertEquals(sq("d8"), Symbol.pairTable[0][code]);
		assertEquals(sq("d1"), Symbol.pairTable[1][code]);
		assertEquals(2, Symbol.lengthsB[code]);
		assertEquals(6, Symbol.lengthsA[code]);
		// diffs is the file distance: e (4) to d (3) is 1.
		assertEquals(1, Symbol.diffs[code]); // e -> d: one capture
		// The square is the pawn's start square for the given side: e2 = 33, e7 = 38.
		assertEquals(sq("e2"), new Symbol(code, 0).square);
		assertEquals(sq("e7"), new Symbol(code, 1).square);
		// the h-pawn (slot 15) promoting on a8 to a knight (kind 5): seven captures
		code = Symbol.matrix16x8x6[15][0][5];
		assertEquals(15, Symbol.levels[code]);
		assertEquals(sq("a8"), Symbol.pairTable[0][code]);
		assertEquals(5, Symbol.lengthsB[code]);
		// h (7) to a (0) needs 7 captures.
		assertEquals(7, Symbol.diffs[code]);
		// a promotion on its own file needs no capture
		assertEquals(0, Symbol.diffs[Symbol.matrix16x8x6[8][0][3]]);
	}

	@Test
	void castlingCodesPutTheKingAndRookOnTheirCastledSquares() {
		// castling kinds: 1 none, 2 O-O, 4 O-O-O; stepA gives the king's code, stepB the kind back
		for (int kind : new int[] {1, 2, 4}) {
			// stepB undoes stepA.
			assertEquals(kind, Symbol.stepB[Symbol.stepA[kind]]);
			assertEquals(0, Symbol.levels[Symbol.stepA[kind]]); // the king's slot
			assertEquals(2, Symbol.levels[Symbol.maskA[kind]]); // the a rook
			assertEquals(3, Symbol.levels[Symbol.maskB[kind]]); // the h rook
		}
		String[][] squares = { // side: king (none, O-O, O-O-O), a rook (none, O-O-O), h rook (none, O-O)
				{"e1", "g1", "c1", "a1", "d1", "h1", "f1"}, {"e8", "g8", "c8", "a8", "d8", "h8", "f8"}};
		for (int side = 0; side <= 1; side++) {
			String[] s = squares[side];
			assertEquals(sq(s[0]), new Symbol(Symbol.stepA[1], side).square);
			assertEquals(sq(s[1]), new Symbol(Symbol.stepA[2], side).square);
			assertEquals(sq(s[2]), new Symbol(Symbol.stepA[4], side).square);
			assertEquals(sq(s[3]), new Symbol(Symbol.maskA[1], side).square);
			assertEquals(sq(s[4]), new Symbol(Symbol.maskA[4], side).square);
			assertEquals(sq(s[5]), new Symbol(Symbol.maskB[1], side).square);
			assertEquals(sq(s[6]), new Symbol(Symbol.maskB[2], side).square);
		}
	}
}
