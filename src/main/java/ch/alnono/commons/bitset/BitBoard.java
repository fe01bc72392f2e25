/*
 * Wraps a 64-bit mask as a mutable value whose equality and hash depend only on bits, and renders
 * it as an 8-by-8 grid.
 */
package ch.alnono.commons.bitset;

import java.io.Serializable;

import ch.alnono.commons.BoardConstants;

public final class BitBoard implements Serializable {

	public long bits;

	public BitBoard(long bits) {
		this.bits = bits;
	}

	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the high 32 bits onto the low ones, so the result equals 31 plus
		// Long.hashCode(bits).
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
		BitBoard other = (BitBoard) obj;
		if (bits != other.bits)
			return false;
		return true;
	}

	/**
	 * Prints row index 7 first, so row 0 ends at the bottom. Each cell's bit comes from
	 * BoardConstants.squareIndex[row][column], with X for set and a dot for clear, and every line
	 * starts with two slashes.
	 */
	@Override
	public final String toString() {
		StringBuilder b = new StringBuilder();
		b.append("//   **************************\n");
		for (int inv_y = 7; inv_y >= 0; inv_y--) {
			b.append("//   *");
			for (int x = 0; x <= 7; x++) {
				int i = BoardConstants.squareIndex[inv_y][x];
				if ((bits & (1L << i)) != 0) {
					b.append(" X ");
				} else {
					b.append(" . ");
				}
			}
			b.append("*\n");
		}
		b.append("//   **************************");
		return b.toString();
	}

}
