package ch.alnono.search.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class SppPoolTest {

	private static int sq(String name) {
		// g8 = 6 * 8 + 7 = 55.
		return (name.charAt(0) - 'a') * 8 + (name.charAt(1) - '1');
	}

	@Test
	void linkNumbersTheNodesOfALineAndChainsTheirArrivalsAndDepartures() {
		SppPool pool = new SppPool(1, new HurdlePool());
		SppList line = new SppList(8);
		// the black king, after O-O (code 25), goes g8-h8-h7; the a rook after O-O-O (code 30) captures man 4 on d5
		Spp first = (Spp) pool.newSpp(25, sq("g8"), -3, 0, line).value;
		Spp middle = (Spp) pool.newSpp(25, sq("h8"), -3, 0, line).value;
		Spp last = (Spp) pool.newSpp(25, sq("h7"), -3, 0, line).value;
		// link must follow the last newSpp of the line: the numbers, keys, chains and masks below
		// are only set here.
		pool.link(line);
		assertEquals(0, first.fIndex);
		// The king's nodes take no man; the rook's d5 node gives 4, the man passed to newSpp.
		assertEquals(-1, first.hIndex);
		// cost numbers the nodes in order from 0 and goes on across lines.
		assertEquals(0, first.cost);
		assertEquals(1, middle.cost);
		assertEquals(2, last.cost);
		// keys: side * 128 + number for an arrival, + 64 for a departure; none before the first and after the last
		assertEquals(-1, first.forwardArcs.node);
		// Black is side 1: 128 + 64 + 0 is the departure key of node 0.
		assertEquals(128 + 64, first.backwardArcs.node);
		assertEquals(128 + 1, middle.forwardArcs.node);
		assertEquals(128 + 64 + 1, middle.backwardArcs.node);
		assertEquals(128 + 2, last.forwardArcs.node);
		assertEquals(-1, last.backwardArcs.node);
		// arcArray is indexed by the key and holds the same object as the node.
		assertSame(middle.forwardArcs, pool.arcArray[128 + 1]);
		// Bits 1 and 2 are the nodes with an arrival key; bits 0 and 1 are those with a departure
		// key.
		assertEquals(0b110L, pool.mask0);
		assertEquals(0b011L, pool.mask1);
		// time runs: leave g8, reach h8, leave h8, reach h7
		assertSame(middle.forwardArcs, first.backwardArcs.next);
		// Arrival and departure of one node are adjacent in the chain, arrival first.
		assertSame(middle.backwardArcs, middle.forwardArcs.next);
		assertSame(last.forwardArcs, middle.backwardArcs.next);
		assertSame(middle.backwardArcs, last.forwardArcs.prev);
		assertNull(last.forwardArcs.next);
		// the nodes up to a node (blockedMask) and before it (blockingMask) on its line
		assertEquals(0b011L, middle.blockedMask);
		assertEquals(0b001L, middle.blockingMask);
		// the next line goes on with the numbers
		SppList rook = new SppList(8);
		Spp r1 = (Spp) pool.newSpp(30, sq("d8"), -3, 0, rook).value;
		Spp r2 = (Spp) pool.newSpp(30, sq("d5"), 4, 0, rook).value;
		pool.link(rook);
		// The rook's fIndex and cost go on after the three king nodes.
		assertEquals(2, r1.fIndex);
		assertEquals(4, r2.hIndex);
		assertEquals(3, r1.cost);
		assertEquals(128 + 64 + 3, r1.backwardArcs.node);
		assertEquals(128 + 4, r2.forwardArcs.node);
		// The rook's mask holds none of the king's bits 0 to 2: blocking stays within one line.
		assertEquals(0L, r2.blockingMask & 0b111L);
	}
}
