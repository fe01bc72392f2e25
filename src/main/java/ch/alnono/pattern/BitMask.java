package ch.alnono.pattern;

import ch.alnono.commons.board.Squares;

/**
 * BitMask with debug.
 */
public final class BitMask {
	/** Set of bits. */
	public long bits;

	/**
	 * Interpret bits as squares.
	 *
	 * @return Square string.
	 */
	@Override
	public final String toString() {
		// Square listing of the bits, for debugging.
		return Squares.maskToString(bits);
	}
}
