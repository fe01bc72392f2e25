package ch.alnono.commons.chesstables;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ThreatPatternsTest {

	private static int sq(String name) {
		return (name.charAt(0) - 'a') * 8 + (name.charAt(1) - '1');
	}

	private static boolean onSegment(String end1, String end2, String s) {
		// True when s lies on the segment end1-end2, ends included, whichever end comes first.
		return ThreatPatterns.triples[sq(end1)][sq(end2)][sq(s)];
	}

	@Test
	void squaresOnASegmentOfARankFileOrDiagonal() {
		// the ends count, squares beyond them or off the line do not
		assertTrue(onSegment("a1", "d4", "c3") && onSegment("d4", "a1", "c3") && onSegment("a1", "d4", "a1"));
		assertFalse(onSegment("a1", "d4", "e5") || onSegment("a1", "d4", "b3"));
		assertTrue(onSegment("a1", "h1", "e1") && onSegment("e2", "e7", "e4") && onSegment("h1", "a8", "e4"));
		// b1-c3 is not a line, so nothing lies on it.
		assertFalse(onSegment("h1", "a8", "d4") || onSegment("b1", "c3", "b2"));
		// two different squares of one segment (a move along the line of another)
		assertTrue(ThreatPatterns.quads[sq("a1")][sq("h8")][sq("c3")][sq("f6")]);
		assertTrue(ThreatPatterns.quads[sq("h8")][sq("a1")][sq("f6")][sq("c3")]);
		// The two inner squares must differ.
		assertFalse(ThreatPatterns.quads[sq("a1")][sq("h8")][sq("c3")][sq("c3")]);
		assertFalse(ThreatPatterns.quads[sq("a1")][sq("h8")][sq("c3")][sq("c4")]);
		// four squares one after the other along a line, in either direction
		assertTrue(ThreatPatterns.permutedQuads[sq("a1")][sq("c1")][sq("e1")][sq("g1")]);
		assertTrue(ThreatPatterns.permutedQuads[sq("g1")][sq("e1")][sq("c1")][sq("a1")]);
		// The order matters: c1 must come before e1 when going from a1.
		assertFalse(ThreatPatterns.permutedQuads[sq("a1")][sq("e1")][sq("c1")][sq("g1")]);
		// d5 is off the a1-c3 diagonal.
		assertFalse(ThreatPatterns.permutedQuads[sq("a1")][sq("b2")][sq("c3")][sq("d5")]);
	}
}
