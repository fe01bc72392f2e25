package ch.alnono.commons.bitmask;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TablesTest {

	/** Square index file * 8 + rank, e.g. "f1" = 40. */
	private static long bit(String square) {
		return 1L << ((square.charAt(0) - 'a') * 8 + square.charAt(1) - '1');
	}

	@Test
	void castlingMasksHoldTheSquaresKingAndRookCross() {
		// [side][kind], kind 2 = O-O, 4 = O-O-O, 1 = no castling. O-O: the king crosses f1 on its way to g1,
		// the h rook passes g1 and stops on f1. O-O-O: the king crosses d1 on its way to c1, the a rook
		// passes b1 and c1 and stops on d1. Black mirrors it on the eighth rank.
		assertEquals(bit("f1"), Tables.maskTable[0][2]);
		// d1 = 3 * 8 = 24.
		assertEquals(bit("d1"), Tables.maskTable[0][4]);
		assertEquals(bit("g1"), Tables.bitmaskTable[0][2]);
		// b1 = 8 and c1 = 16, so these are bits 8 and 16; d1, where the rook stops, is not
		// included.
		assertEquals(bit("b1") | bit("c1"), Tables.bitmaskTable[0][4]);
		// The eighth rank is rank index 7, so f8 = 40 + 7 = 47.
		assertEquals(bit("f8"), Tables.maskTable[1][2]);
		assertEquals(bit("d8"), Tables.maskTable[1][4]);
		assertEquals(bit("g8"), Tables.bitmaskTable[1][2]);
		assertEquals(bit("b8") | bit("c8"), Tables.bitmaskTable[1][4]);
		// Kind 1 castles nowhere, so all four masks must be empty and their OR zero.
		assertEquals(0L, Tables.maskTable[0][1] | Tables.bitmaskTable[0][1] | Tables.maskTable[1][1] | Tables.bitmaskTable[1][1]);
	}
}
