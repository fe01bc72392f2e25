package ch.alnono.a.a.pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.alnono.commons.board.Board;
import org.junit.jupiter.api.Test;

class PatternTableTest {

	/**
	 * Squares run up each file from its first rank, file * 8 + rank - 1: b1 is 8, b8 15, d1 24, f1
	 * 40. Only the squares listed are fixed; all others stay open.
	 */
	private static ChannelPattern[] patterns(String fen, int side, int slot, int... fixedSquares) {
		boolean[] fixed = new boolean[64];
		for (int square : fixedSquares) {
			fixed[square] = true;
		}
		return new PatternTable(new Board(fen, 8), side, fixed).entries[slot];
	}

	@Test
	void aRookGoneBehindItsPawnLeftOverTheKnightsSquare() {
		// Slot 2 is the a rook. White: no rook on a1, pawn on a2, b-pawn on b4, knight on b1: the rook
		// can only have left over b1, so the b1 knight (slot 6, b1 = 8) moved first.
		ChannelPattern[] white = patterns("rnbqkbnr/pppppppp/8/8/1P6/8/P1PPPPPP/1NBQKBNR", 0, 2);
		// Exactly one man must have moved before the rook, so the slot gets one pattern.
		assertEquals(1, white.length);
		assertEquals(8, white[0].square);
		assertEquals(6, white[0].man);
		// the rook still on a1, or the a-pawn gone from a2 (the rook may have gone up the a-file): nothing
		assertEquals(0, patterns("rnbqkbnr/pppppppp/8/8/1P6/8/P1PPPPPP/RNBQKBNR", 0, 2).length);
		assertEquals(0, patterns("rnbqkbnr/pppppppp/8/8/PP6/8/2PPPPPP/1NBQKBNR", 0, 2).length);
		// Black the same on the eighth rank: the b8 knight (b8 = 15)
		ChannelPattern[] black = patterns("1nbqkbnr/p1pppppp/8/1p6/8/8/PPPPPPPP/RNBQKBNR", 1, 2);
		assertEquals(1, black.length);
		assertEquals(15, black[0].square);
		assertEquals(6, black[0].man);
	}

	@Test
	void aKingGoneBehindItsPawnsLeftOverTheQueensSquareWhenF1StayedShut() {
		// Slot 0 is the king. White king on b3, pawns on d2, e2, f2, queen on d1: with f1 (40) fixed the
		// king went out over d1, so the queen (slot 1, d1 = 24) moved first; with f1 open it may have
		// gone over f1.
		String fen = "rnbqkbnr/pppppppp/8/8/8/1KP5/PP1PPPPP/RNBQ1BNR";
		ChannelPattern[] king = patterns(fen, 0, 0, 40);
		assertEquals(1, king.length);
		assertEquals(24, king[0].square);
		assertEquals(1, king[0].man);
		// With f1 open the king had two ways out, so no single man is bound to have moved first
		// and the slot gets no pattern.
		assertEquals(0, patterns(fen, 0, 0).length);
	}
}
