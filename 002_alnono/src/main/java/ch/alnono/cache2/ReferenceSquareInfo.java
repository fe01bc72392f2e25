package ch.alnono.cache2;

import ch.alnono.commons.board.BoardTables;
import ch.alnono.cache.Board;

public final class ReferenceSquareInfo {

	public boolean whiteSide;
	public int referenceSquare;
	public int referenceSquareDistanceToNextFixPointSquare;
	public int movesPlayedAfterReferenceSquare;
	public int nextFixPointSquare;

	public final void init(int referenceSquare, int nextFixPointSquare,
			int referenceSquareDistanceToNextFixPointSquare, boolean whiteSide) {
		this.referenceSquare = referenceSquare;
		this.referenceSquareDistanceToNextFixPointSquare = referenceSquareDistanceToNextFixPointSquare;
		this.nextFixPointSquare = nextFixPointSquare;
		// Starting from a new reference square, no moves have been counted since it yet.
		this.movesPlayedAfterReferenceSquare = 0;
		this.whiteSide = whiteSide;
	}

	/*
	 * Remaining distance to the next fix point square, but never less than the
	 * board distance from the given square to it.
	 */
	public final int distanceFor(Board board, int square ) {		
		// The remaining count can run below the real board distance, so the board distance serves
		// as a floor.
		return Math.max(referenceSquareDistanceToNextFixPointSquare - movesPlayedAfterReferenceSquare,
				board.distances[square][nextFixPointSquare]);		
	}

	public final int distanceForSquare(Board board, int square ) {		
		// Unlike distanceFor, standing on the fix point square itself counts as distance zero
		// whatever the table holds.
		byte distance = square == this.nextFixPointSquare ? 0 : board.distances[square][nextFixPointSquare];
		return Math.max(referenceSquareDistanceToNextFixPointSquare - movesPlayedAfterReferenceSquare,
				distance);		
	}

	public final int gapBefore(Board board, int plyIndex, int square ) {
		// For example, plyIndex 5 and board distance 3 give max(4, 3) = 4 and a gap of 0, while
		// distance 6 gives a gap of -2.
		int safeMoveCount = Math.max(plyIndex - 1, board.distances[square][nextFixPointSquare]);
		// The result is never positive; it goes negative only when the board distance is larger
		// than plyIndex - 1.
		return plyIndex - safeMoveCount - 1;
	}

	public final int gapBeforeSquare(Board board, int plyIndex, int square ) {
		// Same as gapBefore, except that the fix point square itself counts as distance zero.
		int distance = square == this.nextFixPointSquare ? 0 : board.distances[square][nextFixPointSquare];

		int safeMoveCount = Math.max(plyIndex - 1, distance);
		return plyIndex - safeMoveCount - 1;
	}

	@Override
	public final String toString() {
		return "LastReferenceSquareInfo [referenceSquare=" + BoardTables.squareName(referenceSquare)
				+ ", referenceSquareDistanceToNextFixPointSquare=" + referenceSquareDistanceToNextFixPointSquare
				+ ", movesPlayedAfterReferenceSquare=" + movesPlayedAfterReferenceSquare
				+ ", nextFixPointSquare=" + BoardTables.squareName(nextFixPointSquare) + "]";
	}
}
