/*
 * Tracks progress from a reference square toward the next fix point square: the distance budget
 * between them and how much of it has been used. The distance helpers bound the remaining budget
 * from below by the board distance, and the gap helpers compare that board distance with the ply
 * index.
 */
package ch.alnono.cache2;

import ch.alnono.commons.board.BoardTables;
import ch.alnono.analysis.cache2.AttackPosition;

public final class ReferenceSquareInfo {

	public boolean whiteSide;
	public int reference;
	public int availableDistance;
	public int distance;
	public int nextReference;

	/**
	 * Resets the used distance to 0, so each new reference square starts with its full budget.
	 */
	public final void init(int referenceSquare, int nextFixPointSquare,
			int referenceSquareDistanceToNextFixPointSquare, boolean whiteSide) {
		this.reference = referenceSquare;
		this.availableDistance = referenceSquareDistanceToNextFixPointSquare;
		this.nextReference = nextFixPointSquare;
		this.distance = 0;
		this.whiteSide = whiteSide;
	}

	/*
	 * Remaining distance to the next fix point square, but never less than the
	 * board distance from the given square to it.
	 */
	public final int distanceFor(AttackPosition board, int square ) {		
		return Math.max(availableDistance - distance,
				board.distances[square][nextReference]);		
	}

	public final int distanceForSquare(AttackPosition board, int square ) {		
		// Unlike distanceFor, this reads 0 for the fix point square itself instead of looking it
		// up in the table.
		byte distance = square == this.nextReference ? 0 : board.distances[square][nextReference];
		return Math.max(availableDistance - this.distance,
				distance);		
	}

	public final int gapBefore(AttackPosition board, int plyIndex, int square ) {
		// The result is never positive. It is 0 while the board distance is at most plyIndex - 1.
		// Example: plyIndex 5 with distance 7 gives safeMoveCount 7 and a result of -3.
		int safeMoveCount = Math.max(plyIndex - 1, board.distances[square][nextReference]);
		return plyIndex - safeMoveCount - 1;
	}

	public final int gapBeforeSquare(AttackPosition board, int plyIndex, int square ) {
		int distance = square == this.nextReference ? 0 : board.distances[square][nextReference];

		int safeMoveCount = Math.max(plyIndex - 1, distance);
		return plyIndex - safeMoveCount - 1;
	}

	@Override
	public final String toString() {
		return "LastReferenceSquareInfo [referenceSquare=" + BoardTables.squareName(reference)
				+ ", referenceSquareDistanceToNextFixPointSquare=" + availableDistance
				+ ", movesPlayedAfterReferenceSquare=" + distance
				+ ", nextFixPointSquare=" + BoardTables.squareName(nextReference) + "]";
	}
}
