package ch.alnono.pattern;

/**
 * Square offsets by castle type for squares outside a side's mask.
 */
public class ShiftTable {
	private static final long[] bits = new long[2];
	/**
	 * Indexed by castle type, square and slot; entries not set stay 0, which lookup also returns
	 * for free squares.
	 */
	private static final int[][][] offsets = new int[8][64][2];
	static {
		bits[0] = 141289391652864L;
		bits[1] = 1103823372288L;

		offsets[1][31][0] = 24;
		offsets[1][24][0] = 24;
		offsets[1][39][0] = 56;
		offsets[1][39][1] = 56;
		offsets[1][32][0] = 56;
		offsets[1][32][1] = 56;
		offsets[1][47][0] = 48;
		offsets[1][40][0] = 48;
		offsets[2][47][0] = 32;
		offsets[2][40][0] = 32;
		offsets[4][31][0] = 8;
		offsets[4][24][0] = 8;
		offsets[3][47][0] = 32;
		offsets[3][40][0] = 32;
		offsets[5][31][0] = 8;
		offsets[5][24][0] = 8;
	} // static

	private final int index;
	/** Square is not in the side's mask. */
	private final boolean free;

	/**
	 * Entry for a square.
	 * 
	 * @param side
	 *            0 or 1.
	 * @param index
	 *            Square.
	 */
	public ShiftTable(final int side, final int index) {
		this.index = index;
		// A square is free when its bit is not in the side's mask; free squares always look up 0.
		this.free = (bits[side] & 1L << index) == 0;
	}

	/**
	 * Get table entry.
	 * 
	 * @param cType
	 *            Castle type.
	 * @param slot
	 *            0 or 1.
	 * @return Table entry, or 0.
	 */
	public final int lookup(final int cType, final int slot) {
		// Slots beyond 1 have no table column and yield 0 instead of failing on the array bound.
		if (this.free || slot >= 2)
			return 0;
		return offsets[cType][this.index][slot];
	}
}
