/*
 * Holds a king's arrival and departure half-move bounds together with the single span they cover.
 */
package ch.alnono.protection.plan;

final class KingInterval {
	private int arrivalEarliestHalfMove;
	final int arrivalLatestHalfMove;
	final int departureEarliestHalfMoveAdj;
	private int departureLatestHalfMoveAdj;
	final int start;
	final int end;

	public KingInterval(int arrivalEarliestHalfMove, int arrivalLatestHalfMove, int departureEarliestHalfMoveAdj, int departureLatestHalfMoveAdj) {
		this.arrivalEarliestHalfMove = arrivalEarliestHalfMove;
		this.arrivalLatestHalfMove = arrivalLatestHalfMove;
		this.departureEarliestHalfMoveAdj = departureEarliestHalfMoveAdj;
		this.departureLatestHalfMoveAdj = departureLatestHalfMoveAdj;
		// start is the lower of the two earliest values and end the higher of the two latest; for
		// example, arrival 3 to 7 and departure 5 to 9 give start 3 and end 9.
		this.start = Math.min(arrivalEarliestHalfMove, departureEarliestHalfMoveAdj);
		this.end = Math.max(arrivalLatestHalfMove, departureLatestHalfMoveAdj);
	}

	@Override
	public final String toString() {
		return "KingInterval{" +
			"arrivalEarliestHalfMove=" + arrivalEarliestHalfMove +
			", arrivalLatestHalfMove=" + arrivalLatestHalfMove +
			", departureEarliestHalfMoveAdj=" + departureEarliestHalfMoveAdj +
			", departureLatestHalfMoveAdj=" + departureLatestHalfMoveAdj +
			", start=" + start +
			", end=" + end +
			'}';
	}
}
