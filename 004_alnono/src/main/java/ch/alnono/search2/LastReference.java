/*
 * Records a reference square, the next fixpoint, the distance between them and how many moves were
 * played since, together with a colour flag. set starts movesPlayed again at 0. The two distance
 * methods combine those fields with values from the SapTable distances or bounds table, chosen by
 * the boolean argument and indexed by fixPoint.
 */
package ch.alnono.search2;

import ch.alnono.commons.board.Tables;
import ch.alnono.search.memo.SapTable;

public final class LastReference {

	public boolean	isBlack;

	public int				referenceSquare;
	/**
	 * The number of moves to reach the fixpoint starting from the reference
	 * square.
	 */
	public int				distance;
	/**
	 * The number of moves played after reaching the reference square.
	 */
	public int				movesPlayed;
	public int				fixPoint;

	public final void set(final int referenceSquare, final int fixPoint, final int distance, final boolean isBlack) {
		this.referenceSquare = referenceSquare;
		this.distance = distance;
		this.fixPoint = fixPoint;
		this.movesPlayed = 0;
		this.isBlack = isBlack;
	}
	
	public final int getDistanceToFix(final SapTable sapTable, final int index, final boolean color) {
		int data;
		data = color ? 
				sapTable.distances[index][
				fixPoint] :
					sapTable.bounds[index][
					fixPoint];
		// Returns the larger of the remaining distance and the table value. For example, distance
		// 5 with movesPlayed 2 leaves 3, and a table value of 4 gives 4.
		return ((this.distance-this.movesPlayed) > data) ? (this.distance-this.movesPlayed) : data;
	}
	
	public final int getDistanceFromIndex(final SapTable sapTable, final int index, final int tableIndex, final boolean isBlack) {
			final int data;
			data = isBlack ? 
					sapTable.distances[tableIndex][fixPoint] : sapTable.bounds[tableIndex][fixPoint];
		// If data is at most index-1, the result is 0. Otherwise it is index-data-1, which is
		// negative; for example, index 5 with data 7 gives -3.
		return index - Math.max(index - 1, data) - 1;
	}
	
	@Override
	public String toString() {
		return "LastReferenceSquareInfo [referenceSquare=" +
				Tables.squareName(referenceSquare) +
				", referenceSquareDistanceToNextFixPointSquare=" +
				distance +
				", movesPlayedAfterReferenceSquare=" +
				movesPlayed +
				", nextFixPointSquare=" +
				Tables.squareName(fixPoint) +
				"]";
	}
}
