package ch.alnono.commons.chesstables;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SlidingPathsTest {

	private static int sq(String name) {
		return (name.charAt(0) - 'a') * 8 + (name.charAt(1) - '1');
	}

	private static long bits(String... names) {
		long m = 0;
		for (String n : names) {
			m |= 1L << sq(n);
		}
		return m;
	}

	@Test
	void theSquaresBetweenTwoSquaresOnALineAreTheOnesThatBlockIt() {
		// file, rank, both diagonals; the same from either end
		assertEquals(bits("a2", "a3"), SlidingPaths.rayMasks[sq("a1")][sq("a4")]);
		assertEquals(bits("b1", "c1", "d1"), SlidingPaths.rayMasks[sq("e1")][sq("a1")]);
		assertEquals(bits("d2", "e3", "f4", "g5"), SlidingPaths.rayMasks[sq("c1")][sq("h6")]);
		assertEquals(bits("d2", "e3", "f4", "g5"), SlidingPaths.rayMasks[sq("h6")][sq("c1")]);
		assertEquals(bits("g2", "f3", "e4"), SlidingPaths.rayMasks[sq("d5")][sq("h1")]);
		// These are the squares e4, f3, g2 = 35, 42, 49. The list does not start next to h1,
		// unlike firstSquare.
		assertArrayEquals(new int[] {sq("e4"), sq("f3"), sq("g2")}, SlidingPaths.pathSquares[sq("h1")][sq("d5")]);
		// the first square is the one next to the start
		assertEquals(sq("g2"), SlidingPaths.firstSquare[sq("h1")][sq("d5")]);
		assertEquals(sq("e4"), SlidingPaths.firstSquare[sq("d5")][sq("h1")]);
		// lastMask holds the square between them that lies next to the second index (h1).
		assertEquals(bits("g2"), SlidingPaths.lastMask[sq("d5")][sq("h1")]);
		// neighbours and squares on no common line have nothing between them
		assertEquals(0L, SlidingPaths.rayMasks[sq("e4")][sq("f5")]);
		// Pairs a knight's move apart lie on no common line.
		assertEquals(0L, SlidingPaths.rayMasks[sq("b1")][sq("c3")]);
		assertEquals(0L, SlidingPaths.rayMasks[sq("a1")][sq("c2")]);
	}
}
