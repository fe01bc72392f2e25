/*
 * Wraps one mutable long with value equality, factories for all ones and for zero, and a printout
 * of its 64 bits.
 */
package ch.alnono.commons.bitset;

import java.io.Serializable;

public final class LongBits implements Serializable {

	public long bits;

	public LongBits(long bits) {
		this.bits = bits;
	}

	public static LongBits ofAllOnes() {
		return new LongBits(0xffffffffffffffffL);
	}

	public static LongBits ofZero() {
		return new LongBits(0L);
	}

	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the high 32 bits onto the low ones, the same hash as BitBoard for an equal mask.
		result = prime * result + (int) (bits ^ (bits >>> 32));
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
		LongBits other = (LongBits) obj;
		if (bits != other.bits)
			return false;
		return true;
	}

	@Override
	public final String toString() {
		StringBuilder b = new StringBuilder();
		// Prints bit 0 first in sixteen groups of four, each group followed by a dot, so a value
		// of 1 starts "1000.".
		for (int i = 0; i < 64; i++) {
			b.append((bits & (1L << i)) != 0 ? "1" : "0");
			if (((i + 1) % 4) == 0) {
				b.append(".");
			}
		}
		return b.toString();
	}

}
