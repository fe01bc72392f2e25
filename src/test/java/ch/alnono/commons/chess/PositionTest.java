package ch.alnono.commons.chess;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class PositionTest {

	/** a1 = 0, a2 = 1, b1 = 8, h8 = 63: file * 8 + rank. */
	private static int sq(String name) {
		return (name.charAt(0) - 'a') * 8 + (name.charAt(1) - '1');
	}

	@Test
	void readsThePlacementOfAProblem() {
		// after 1.e4 Nf6 ('S' is taken for a knight as 'N')
		Position p = Position.fromFen("rnbqkb1r/pppppppp/5s2/8/4P3/8/PPPP1PPP/RNBQKBNR");
		// Kinds: 1 king, 2 queen, 5 knight, 6 pawn. Sides: 0 white, 1 black.
		assertEquals(1, p.kindAt[sq("e1")]);
		assertEquals(0, p.sideAt[sq("e1")]);
		assertEquals(2, p.kindAt[sq("d8")]);
		assertEquals(1, p.sideAt[sq("d8")]);
		assertEquals(5, p.kindAt[sq("f6")]);
		assertEquals(1, p.sideAt[sq("f6")]);
		assertEquals(6, p.kindAt[sq("e4")]);
		// An empty square has kind 0 and side 2.
		assertEquals(0, p.kindAt[sq("e2")]);
		assertEquals(2, p.sideAt[sq("e2")]);
		assertEquals(0, p.kindAt[sq("g8")]);
		// Indexed by side: e1 = 32, e8 = 39.
		assertArrayEquals(new int[] {sq("e1"), sq("e8")}, p.kingSquares);
		// squares of a kind in ascending order, whatever the order of the rows
		assertArrayEquals(new int[] {sq("a2"), sq("b2"), sq("c2"), sq("d2"), sq("e4"), sq("f2"), sq("g2"), sq("h2")},
				p.squaresByPiece[0][6]);
		assertArrayEquals(new int[] {sq("b1"), sq("g1")}, p.squaresByPiece[0][5]);
		assertArrayEquals(new int[] {sq("b8"), sq("f6")}, p.squaresByPiece[1][5]);
		// Index 0 is kind 0.
		assertEquals(0, p.squaresByPiece[1][0].length); // kind 0: no man, an empty list
		// After 1.e4 Nf6 nothing has been captured, so 32 men and 16 per side.
		assertEquals(32, Long.bitCount(p.occupancy));
		assertEquals(0L, p.occupancy & (1L << sq("e2") | 1L << sq("g8")));
		assertEquals(1L << sq("e4"), p.sideOccupancy[0] & (1L << sq("e4") | 1L << sq("f6")));
		assertArrayEquals(new int[] {16, 16}, p.sideCounts);
	}

	@Test
	void rejectsMalformedAndIllegalPlacements() {
		// Placements that are not legal chess raise PositionException with a fixed message.
		assertEquals("King missing",
				assertThrows(PositionException.class, () -> Position.fromFen("8/8/8/8/8/8/8/4K3")).getMessage());
		assertEquals("Too many kings",
				assertThrows(PositionException.class, () -> Position.fromFen("4k3/8/8/8/8/8/8/K3K3")).getMessage());
		// 33 men is one more than the 32 allowed.
		assertEquals("Too many pieces", assertThrows(PositionException.class,
				() -> Position.fromFen("rnbqkbnr/pppppppp/8/8/NNNNNNNN/8/PPPPPPPP/4K3")).getMessage()); // 33 men
		// not a placement: seven rows, a foreign letter, nine columns
		assertThrows(IllegalArgumentException.class, () -> Position.fromFen("8/8/8/8/8/8/4K2k"));
		assertThrows(IllegalArgumentException.class, () -> Position.fromFen("4k3/8/8/8/8/8/8/4K2X"));
		assertThrows(IllegalArgumentException.class, () -> Position.fromFen("4k3/8/8/8/8/8/8/4K4"));
	}
}
