/*
 * Sets side to 1 (low) or 2 (high) when that side's kind-6 bitboard holds every bit of the
 * matching mask and two fixed squares hold kind 4, the second one owned by that side; otherwise
 * side is 0. The low test runs first, so it wins if both would match.
 */
package ch.alnono.pattern;

import ch.alnono.commons.board.Board;

/**
 * Rough castle side analysis.
 */
public class CastleSide {
	/**
	 * Each square table is indexed by castType, so castType must be 0 or 1.
	 */
	private static int[] lowSquaresA = { 1, 6 };
	private static int[] lowSquaresB = { 8, 15 };
	private static int[] highSquaresA = { 48, 55 };
	private static int[] highSquaresB = { 57, 62 };
	/**
	 * Indexed as [castType][side value]; index 0 is never set or read.
	 */
	private static final long[][] attackMasks = new long[2][3];
	static {
		attackMasks[0][1] = 33686532;
		attackMasks[0][2] = 289358483671744512L;
		attackMasks[1][1] = 1077944352;
		attackMasks[1][2] = 2314920852090519552L;
	} // static

	/** 1 = low, 2 = high, 0 = none. */
	public final int side;

	/**
	 * Analysis.
	 *
	 * @param region
	 *            Board to analyze.
	 * @param castType
	 *            Side, 0 or 1.
	 */
	public CastleSide(final Board region, final int castType) {
		if ((region.position.bitboardsByPiece[castType][6] & attackMasks[castType][1]) == attackMasks[castType][1]
				&& (region.position.kindAt[lowSquaresA[castType]] == 4) && (region.position.kindAt[lowSquaresB[castType]] == 4)
				&& (region.position.sideAt[lowSquaresB[castType]] == castType)) {
			this.side = 1;
		} else if ((region.position.bitboardsByPiece[castType][6] & attackMasks[castType][2]) == attackMasks[castType][2]
				&& (region.position.kindAt[highSquaresB[castType]] == 4) && (region.position.kindAt[highSquaresA[castType]] == 4)
				&& (region.position.sideAt[highSquaresA[castType]] == castType)) {
			this.side = 2;
		} else
			this.side = 0;
	}
}
