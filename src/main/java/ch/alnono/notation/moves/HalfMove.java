/*
 * Stores one half move as a piece index and a target square and prints it as "[symbol]-square".
 */
package ch.alnono.notation.moves;

import ch.alnono.commons.moves.PieceTable;
import ch.alnono.commons.board.Squares;

public final class HalfMove
{
	public int piece;
	public int square;


	// ------------------------------------------------------------------------------------------------
	@Override
	public final String toString(){
		return format(0);  // 0=white
	}

	// ------------------------------------------------------------------------------------------------
	public final String format(int color){
		// color picks the row of PieceTable.pieces, so the same piece index prints with a
		// different symbol for each side.
		return "[" + PieceTable.pieces[color][piece].symbol() + "]-" + Squares.name(square);
	}
}
