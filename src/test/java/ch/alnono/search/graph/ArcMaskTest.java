package ch.alnono.search.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ArcMaskTest {

	private static ArcMask of(int... arcs) {
		ArcMask m = ArcMask.create();
		for (int a : arcs) {
			m.add(a);
		}
		return m;
	}

	@Test
	void holdsArcNumbersAcrossItsWordsAndAllowsAMoveOnceItsArcsAreReached() {
		// These numbers sit on both sides of the 64-bit word edges 64, 192 and 256, so a word
		// index or bit shift off by one changes the text or a contains().
		ArcMask m = of(0, 63, 64, 191, 192, 255, 256, 319);
		assertEquals("{0,63,64,191,192,255,256,319}", m.toString());
		assertTrue(m.contains(64) && m.contains(319));
		assertFalse(m.contains(1) || m.contains(65) || m.contains(128) || m.contains(318));
		ArcMask union = of(5);
		// union adds the other mask's arcs in place, even where they fall in a word the receiver
		// had no arc in.
		union.union(of(70, 300));
		assertEquals("{5,70,300}", union.toString());
		assertTrue(ArcMask.create().isEmpty());
		assertFalse(of(300).isEmpty());
		// a move waits for arcs 70 and 300 of group {70, 130, 300}: allowed when both are reached
		ArcMask waits = of(3, 70, 300);
		ArcMask group = of(70, 130, 300);
		assertFalse(waits.allows(of(70), group));
		assertFalse(waits.allows(of(300), group));
		// (arc 3, out of the group, is not waited for)
		assertTrue(waits.allows(of(70, 300), group));
		// No arc of the waiting mask lies in this group, so an empty reached set is enough.
		assertTrue(waits.allows(ArcMask.create(), of(4, 200)));
	}
}
