package ch.alnono.commons.indexed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RecyclingListTest {

	/** A value of a list node: a number that copyTo hands on. */
	static final class Value implements Copyable {
		int n;

		/**
		 * The argument must be a Value.
		 */
		@Override
		public void copyTo(Copyable other) {
			((Value) other).n = n;
		}

		@Override
		public String toString() {
			return String.valueOf(n);
		}
	}

	private static Node add(RecyclingList list, int n) {
		// acquire takes a node from the pool and appends it at the tail.
		Node node = list.acquire();
		((Value) node.value).n = n;
		return node;
	}

	@Test
	void nodesComeFromThePoolInListOrderAndGoBackToIt() {
		RecyclingList list = new RecyclingList(4, Value::new);
		Node a = add(list, 1);
		Node b = add(list, 2);
		Node c = add(list, 3);
		Node x = list.insertAfter(a);
		((Value) x.value).n = 9;
		assertEquals("HLL [1, 9, 2, 3]", list.toString());
		assertSame(c, list.tail);
		assertSame(x, c.getPrev().getPrev());
		// a released node is the next one handed out, at the end of the list
		list.release(x);
		assertEquals("HLL [1, 2, 3]", list.toString());
		// The released node comes back first and goes at the end, so 9 now follows 3.
		assertSame(x, list.acquire());
		assertEquals("HLL [1, 2, 3, 9]", list.toString());
		// remove b..c, then everything from x on
		list.replace(b, c);
		assertEquals("HLL [1, 9]", list.toString());
		assertSame(a, x.getPrev());
		// truncate drops x and everything after it, so a becomes the tail with no next node.
		list.truncate(x);
		assertEquals("HLL [1]", list.toString());
		assertSame(a, list.tail);
		assertNull(a.getNext());
		// A recycled node keeps its old value; here it still holds 9.
		Node head = list.insertBefore(a);
		assertSame(head, list.head);
		assertSame(head, a.getPrev());
		// copies hold their own values
		RecyclingList copy = list.copy();
		assertEquals("HLL [9, 1]", copy.toString());
		((Value) copy.tail.value).n = 5;
		assertEquals(1, ((Value) a.value).n);
		// all four nodes are back in the pool after clear
		list.clear();
		assertTrue(list.isEmpty());
		// The capacity of 4 covers all four nodes, so acquiring four after clear gives size 4.
		for (int i = 0; i < 4; i++) {
			list.acquire();
		}
		assertEquals(4, list.size());
	}
}
