package ch.alnono.search.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ModeTableTest {

	private static ModeTable table(int white, int black) {
		ModeTable t = new ModeTable();
		// values[0] is white's free-move count and values[1] is black's.
		t.values = new int[] { white, black };
		return t;
	}

	@Test
	void freeMoveCountsFallInGroupsNoneOneOrMore() {
		// white 5 free moves, black 1: classes 2 ("n") and 1, group 3 * 2 + 1 = 7 ("n1")
		assertEquals(7, ModeTable.index(5, 1));
		assertEquals(0, ModeTable.index(0, 0));
		assertEquals(2, ModeTable.index(0, 2));
		assertEquals(LookupTable.SIZES[7], ModeTable.lookup(5, 1));
		// the group of a strategy's own totals (SlaveSearch: values = the counts)
		assertEquals(7, table(5, 1).computeValue(5, 1));
		assertEquals(2, table(0, 3).computeValue(0, 3));
		assertEquals(4, table(1, 1).computeValue(1, 1));
	}

	@Test
	void aNodeMaySpendNoneSomeOrAllOfItsSidesFreeMoves() {
		ModeTable t = table(5, 2);
		assertEquals(0, t.computeFor(0, 0));
		// Asking for 5 or for 9 free moves caps at class 2, the class of white's own 5.
		assertEquals(2, t.computeFor(0, 5));
		assertEquals(2, t.computeFor(0, 9));
		assertEquals(1, t.computeFor(1, 1));
		// Black has 2 free moves, class 2, so 2 spent reaches bucket 2.
		assertEquals(2, t.computeFor(1, 2));
		// the smaller of the two counts decides
		assertEquals(0, t.evaluate(0, 5, 0));
		assertEquals(2, t.evaluate(1, 4, 3));
		// a side with one free move has no bucket above 1, a side with none only bucket 0
		ModeTable u = table(1, 0);
		// White's own count of 1 caps the asked 3 at bucket 1; black's count of 0 caps it at 0.
		assertEquals(1, u.computeFor(0, 3));
		assertEquals(0, u.computeFor(1, 3));
	}
}
