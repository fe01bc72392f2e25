package ch.alnono.commons.chesstables;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MoveTableTest {

	private static int sq(String name) {
		return (name.charAt(0) - 'a') * 8 + (name.charAt(1) - '1');
	}

	/** A man of this side and kind on {@code on} attacks {@code target} in one step. */
	private static boolean attacks(int side, int kind, String on, String target) {
		// The index order is [target][side][kind][on].
		return MoveTable.contactAttacks[sq(target)][side][kind][sq(on)];
	}

	@Test
	void contactAttacksAreTheOneStepAttacksOfEachMan() {
		// pawns attack forward diagonally: white up, black down
		assertTrue(attacks(0, 6, "d4", "e5") && attacks(0, 6, "d4", "c5"));
		assertFalse(attacks(0, 6, "d4", "e3") || attacks(0, 6, "d4", "d5"));
		assertTrue(attacks(1, 6, "d5", "e4"));
		assertFalse(attacks(1, 6, "d5", "e6"));
		// knight on g1: f3, h3, e2
		assertTrue(attacks(0, 5, "g1", "f3") && attacks(0, 5, "g1", "h3") && attacks(0, 5, "g1", "e2"));
		assertFalse(attacks(0, 5, "g1", "g3") || attacks(0, 5, "g1", "f2"));
		// king: all eight neighbours; rook: the four straight ones; bishop: the four diagonal ones
		assertTrue(attacks(1, 1, "e8", "d7") && attacks(1, 1, "e8", "f8"));
		assertTrue(attacks(0, 3, "a1", "a2") && attacks(0, 3, "a1", "b1"));
		// Only one-step attacks count: a3 lies on the rook's file but two squares away.
		assertFalse(attacks(0, 3, "a1", "b2") || attacks(0, 3, "a1", "a3"));
		assertTrue(attacks(0, 4, "c1", "d2"));
		// Kind 0 is no man and attacks nothing.
		assertFalse(attacks(0, 4, "c1", "c2") || attacks(0, 0, "c1", "d2"));
	}
}
