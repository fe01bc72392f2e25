package ch.alnono.commons.collections;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class IntStackTest {

	@Test
	void popsLastFirstAddsEachValueOnceAndCopiesApart() {
		// The argument is the capacity.
		IntStack s = new IntStack(4);
		s.push(12);
		s.push(3);
		assertTrue(s.addIfAbsent(7));
		// A value already present is not pushed again.
		assertFalse(s.addIfAbsent(3));
		assertEquals(3, s.size());
		assertArrayEquals(new int[] { 12, 3, 7 }, s.toArray());

		IntStack copy = s.copy();
		// A copy equals the original until either of them changes.
		assertEquals(copy, s);
		assertEquals(7, s.pop());
		assertEquals(3, s.pop());
		// popped values are gone though their slots still hold them
		assertFalse(s.contains(3));
		assertTrue(s.addIfAbsent(3));
		assertArrayEquals(new int[] { 12, 3 }, s.toArray());
		// Popping from s left the copy's three values untouched.
		assertFalse(copy.equals(s));

		assertArrayEquals(new int[] { 12, 3, 7 }, copy.toArray());
		copy.sort();
		assertArrayEquals(new int[] { 3, 7, 12 }, copy.toArray());
		copy.clear();
		assertTrue(copy.isEmpty());
	}
}
