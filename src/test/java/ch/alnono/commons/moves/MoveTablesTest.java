package ch.alnono.commons.moves;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MoveTablesTest {

	private static int sq(String name) {
		return (name.charAt(0) - 'a') * 8 + (name.charAt(1) - '1');
	}

	private static int[] squares(String... names) {
		int[] s = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			s[i] = sq(names[i]);
		}
		return s;
	}

	@Test
	void pawnPathsListTheSquareOfEachCapture() {
		// b2-d4: two captures, on c3 and d4, one way only
		assertArrayEquals(new int[][] {squares("c3", "d4")}, MoveTables.paths[sq("b2")][sq("d4")]);
		// b2-c4: capture on c3 then push, or push then capture on c4
		assertArrayEquals(new int[][] {squares("c3"), squares("c4")}, MoveTables.paths[sq("b2")][sq("c4")]);
		// black b7-a6, and downwards by two files
		assertArrayEquals(new int[][] {squares("a6")}, MoveTables.paths[sq("b7")][sq("a6")]);
		// A black pawn g7-e5 captures on f6 and then on e5.
		assertArrayEquals(new int[][] {squares("f6", "e5")}, MoveTables.paths[sq("g7")][sq("e5")]);
		// no capture path: the same file, or more files than ranks to go
		assertEquals(0, MoveTables.paths[sq("b2")][sq("b4")].length);
		// b2-e3 covers three files in one rank, which no run of captures does.
		assertEquals(0, MoveTables.paths[sq("b2")][sq("e3")].length);
	}
}
