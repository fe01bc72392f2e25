package ch.alnono.pattern;

import ch.alnono.commons.board.Squares;

/**
 * Masks over the 8 squares of one row.
 */
public final class EdgeMask {
	private int orientation;
	/**
	 * Row mask.
	 */
	public final int ringMask;
	/**
	 * Squares whose neighbours are both set (board edges count as set).
	 */
	public final int edgeMask;
	/**
	 * Complement of edgeMask and ringMask within the row.
	 */
	public final int remainderMask;

	/**
	 * Row 6 for side 0, row 1 otherwise.
	 * 
	 * @param orientation
	 *            Side, 0 or 1.
	 * @param controlledSquares
	 *            Flag per square.
	 */
	public EdgeMask(final int orientation, final boolean[] controlledSquares) {
		this.orientation = orientation;
		int scanRow = orientation == 0 ? 6 : 1;

		int mask = 0;
		for (int sq = 0; sq <= 7; sq++)
			if (controlledSquares[Squares.squareAt[scanRow][sq]])
				mask |= 1 << sq;
		this.ringMask = mask;

		scanRow = orientation == 0 ? 6 : 1;

		mask = 0;
		// Squares 0 and 7 treat the missing neighbour as set.
		for (int sq = 0; sq <= 7; sq++)
			if ((sq == 0 || controlledSquares[Squares.squareAt[scanRow][sq - 1]])
					&& (sq == 7 || controlledSquares[Squares.squareAt[scanRow][sq + 1]]))
				mask |= 1 << sq;
		this.edgeMask = mask;

		// Despite the field comment, this is the row complement of edgeMask AND ringMask, limited
		// to 8 bits.
		mask = ~(this.edgeMask & this.ringMask);
		mask &= 0xff;
		this.remainderMask = mask;
	} // EdgeMask()
}
