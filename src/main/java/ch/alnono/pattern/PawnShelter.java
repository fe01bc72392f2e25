package ch.alnono.pattern;

import ch.alnono.commons.board.Board;

/**
 * Pawn shelter analysis for both sides.
 */
public class PawnShelter {
	/** Square in front of the left shelter, by side. */
	public static final int[] leftSquares = new int[2];
	/** Square in front of the right shelter, by side. */
	public static final int[] rightSquares = new int[2];
	static {
		leftSquares[0] = 16;
		leftSquares[1] = 23;
		rightSquares[0] = 40;
		rightSquares[1] = 47;
	}

	/** Left shelter of the given side found. */
	public final boolean leftMatch;
	/** Right shelter of the given side found. */
	public final boolean rightMatch;
	/** Shelters found for the given side. */
	public final int matchCount;
	/** Shelters found for the other side. */
	public final int mismatchCount;

	/**
	 * Analysis.
	 *
	 * @param r
	 *            Board.
	 * @param side
	 *            0 or 1.
	 */
	public PawnShelter(final Board r, final int side) {
		// score counts shelters of the requested side, notScore those of the other side; each can
		// reach at most 2.
		int notScore = 0, score = 0;
		boolean left = false, right = false;
		// Shelters of side 0
		if (r.position.kindAt[16] != 4 && r.position.kindAt[9] == 6 && r.position.sideAt[9] == 0
				&& r.position.kindAt[25] == 6 && r.position.sideAt[25] == 0) {
			if (side == 0) {
				left = true;
				score++;
			} else
				notScore++;
		}
		if (r.position.kindAt[40] != 4 && r.position.kindAt[33] == 6 && r.position.sideAt[33] == 0
				&& r.position.kindAt[49] == 6 && r.position.sideAt[49] == 0) {
			if (side == 0) {
				right = true;
				score++;
			} else
				notScore++;
		}
		// Shelters of side 1
		if (r.position.kindAt[23] != 4 && r.position.kindAt[14] == 6 && r.position.sideAt[14] == 1
				&& r.position.kindAt[30] == 6 && r.position.sideAt[30] == 1) {
			if (side == 1) {
				left = true;
				score++;
			} else
				notScore++;
		}
		if (r.position.kindAt[47] != 4 && r.position.kindAt[38] == 6 && r.position.sideAt[38] == 1
				&& r.position.kindAt[54] == 6 && r.position.sideAt[54] == 1) {
			if (side == 1) {
				right = true;
				score++;
			} else
				notScore++;
		}
		this.leftMatch = left;
		this.rightMatch = right;
		this.matchCount = score;
		this.mismatchCount = notScore;
	}
}
