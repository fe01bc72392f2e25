/*
 * Stores a fixed-size bit set in an array of 64-bit words, bit n in word n/64 at position n%64,
 * with set operations that run word by word.
 */
package ch.alnono.commons.bitset;

import java.io.Serializable;
import java.util.Arrays;

import ch.alnono.commons.collections.IntArrays;

public final class BitSet implements Serializable {

	private long numBits;

	public final long[] words;

	public BitSet(long numBits, long defaultValue) {
		this.numBits = numBits;
		// Rounds up to whole words: 64 bits need 1 word and 65 need 2. Even 0 gets 1 word, because
		// the division truncates toward zero.
		int numWords = (int) ((numBits - 1) / 64) + 1;
		words = new long[numWords];
		// The fill covers whole words, so filled() also sets padding bits above numBits, which
		// isEmpty and firstSetBit then see.
		Arrays.fill(words, defaultValue);
	}

	public BitSet(BitSet other) {
		numBits = other.numBits;
		words = Arrays.copyOf(other.words, other.words.length);
	}

	public static BitSet filled(long numBits) {
		return new BitSet(numBits, 0xffffffffffffffffL);
	}

	public static BitSet empty(long numBits) {
		return new BitSet(numBits, 0L);
	}

	// always creates 256 bits, numBits is ignored
	public static BitSet emptyDefault(long numBits) {
		return new BitSet(256L, 0L);
	}

	public final boolean isEmpty() {
		for (int i = 0; i < words.length; i++) {
			if (words[i] != 0L) {
				return false;
			}
		}
		return true;
	}

	public final int firstSetBit() {
		for (int i = 0; i < words.length; i++) {
			if (words[i] != 0L) {
				// Shifting by 6 multiplies the word index by 64, so a hit in word 2 adds 128 to
				// the in-word offset.
				return (i << 6) + IntArrays.trailingZeroIndex(words[i]);
			}
		}
		return -1;
	}

	public final void set(int bitNumber) {
		// For example, bit 70 lands in word 1 at position 6; bit numbers at or beyond words.length
		// times 64 throw ArrayIndexOutOfBoundsException.
		words[bitNumber / 64] |= (1L << bitNumber % 64);
	}

	public final void clear(int bitNumber) {
		words[bitNumber / 64] &= ~(1L << bitNumber % 64);
	}

	public final boolean get(int bitNumber) {
		return (words[bitNumber / 64] & (1L << bitNumber % 64)) != 0;
	}
 
	public final boolean intersects(BitSet other) {
		// Binary operations loop over this set's words only, so the other set needs at least as
		// many words; any extra words it has are ignored.
		for (int i = 0; i < words.length; i++) {
			if ((words[i] & other.words[i]) != 0) {
				return true;
			}
		}
		return false;
	}

	public final void retainAll(BitSet other) {
		for (int i = 0; i < words.length; i++) {
			words[i] &= other.words[i];
		}
	}

	public final void removeAll(BitSet other) {
		for (int i = 0; i < words.length; i++) {
			words[i] &= ~other.words[i];
		}
	}

	public final boolean containsAll(BitSet other) {
		for (int i = 0; i < words.length; i++) {
			if ((other.words[i] & ~words[i]) != 0) {
				return false;
			}
		}
		return true;
	}

	public final boolean isSubsetOf(BitSet other) {
		for (int i = 0; i < words.length; i++) {
			if ((words[i] & ~other.words[i]) != 0) {
				return false;
			}
		}
		return true;
	}

	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(words);
		// numBits takes part in hash and equality, so 60-bit and 64-bit sets with the same word
		// are unequal.
		result = prime * result + (int) (numBits ^ (numBits >>> 32));
		return result;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BitSet other = (BitSet) obj;
		if (!Arrays.equals(words, other.words))
			return false;
		if (numBits != other.numBits)
			return false;
		return true;
	}

	@Override
	public final String toString() {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < numBits; i++) {
			// Bits print lowest first, with a dot after every four; 8 bits over word 5 print
			// 1010.0000. and 1L << i uses only i's low six bits.
			b.append((words[i / 64] & (1L << i)) != 0 ? "1" : "0");
			if (((i + 1) % 4) == 0) {
				b.append(".");
			}
		}
		return b.toString();
	}

}
