/*
 * Returns the positions of a BitSet's set bits in ascending order, one per next() call, and -1
 * once none remain.
 */
package ch.alnono.commons.bitset;

import ch.alnono.commons.collections.IntArrays;

public final class BitSetIterator {

	private BitSet bitSet;
	private int wordIndex;
	private int offset;

	public BitSetIterator(BitSet bitSet) {
		this.bitSet = bitSet;
		this.wordIndex = -1;
		// Offset 63 marks the current word as used up, so the first call moves to the first
		// non-zero word, as does any call after a hit at bit 63.
		this.offset = 63;
	}

	public final int next() {
		if (offset == 63) {
			wordIndex++;
			if (wordIndex == bitSet.words.length) {
				return -1;
			}
			while (bitSet.words[wordIndex] == 0) {
				wordIndex++;
				if (wordIndex == bitSet.words.length) {
					return -1;
				}
			}
			offset = IntArrays.trailingZeroIndex(bitSet.words[wordIndex]);
			return (wordIndex << 6) + offset;
		} else {
			long word = bitSet.words[wordIndex];
			// Resumes just above the last returned offset in the same word, then moves on to later
			// non-zero words.
			for (offset++; offset < 64; offset++) {
				if ((word & (1L << offset)) != 0) {
					return (wordIndex << 6) + offset;
				}
			}
			wordIndex++;
			if (wordIndex == bitSet.words.length) {
				return -1;
			}
			while (bitSet.words[wordIndex] == 0) {
				wordIndex++;
				if (wordIndex == bitSet.words.length) {
					return -1;
				}
			}
			offset = IntArrays.trailingZeroIndex(bitSet.words[wordIndex]);
			return (wordIndex << 6) + offset;
		}
	}
}
