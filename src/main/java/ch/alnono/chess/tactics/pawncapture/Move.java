/*
 * Holds one move as a piece index, a from square, an optional via square and a to square, and
 * gives it value semantics. equals and hashCode use all four fields, compareTo orders by piece
 * index, from, via and then to, and copyTo copies all four into another Move. toString prints the
 * family text without its first character, a column name, and the squares in brackets.
 */
package ch.alnono.chess.tactics.pawncapture;

import ch.alnono.commons.board.ColumnNames;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.indexed.Copyable;
import ch.alnono.commons.moves.PieceTable;
import ch.alnono.commons.moves.Symbol;

public class Move implements Copyable, Comparable {
	public int square;
	public int fromSquare;
	/**
	 * -1 means no via square; toString prints one only when it is non-negative.
	 */
	public int viaSquare = -1;
	public int toSquare;

	@Override
	public String toString() {

		// square is used as an index into the first row of PieceTable.pieces.
		Symbol symbol = PieceTable.pieces[0][square];

		StringBuilder builder = new StringBuilder(symbol.family.toString().substring(1));

		builder.append(ColumnNames.names[Squares.files[symbol.text]]);

		builder.append("[").append(Squares.toName(fromSquare));

		if (viaSquare >= 0) {

			builder.append("-(").append(Squares.toName(viaSquare)).append(")-");

		}

		return builder.append(Squares.toName(toSquare)).append("]").toString();

	}

	@Override
	public int hashCode() {

		final int prime = 31;

		// E.g. all fields zero with via -1: 31, then 961, then 29791, then 923521 - 1 = 923520.
		int result = prime + toSquare;

		result = prime * result + fromSquare;

		result = prime * result + square;

		result = prime * result + viaSquare;

		return result;

	}

	@Override
	public boolean equals(Object obj) {

		if (this == obj) {

			return true;

		}

		if (obj == null) {

			return false;

		}

		if (getClass() != obj.getClass()) {

			return false;

		}

		Move other = (Move) obj;

		if (toSquare != other.toSquare) {

			return false;

		}

		if (fromSquare != other.fromSquare) {

			return false;

		}

		if (square != other.square) {

			return false;

		}

		if (viaSquare == other.viaSquare) {

			return true;

		}

		return false;

	}

	@Override
	public int compareTo(Object object) {

		Move other = (Move) object;

		Move self = this;

		int result = self.square
				- other.square;

		if (result != 0) {

			// For the first three fields only the sign is kept, so any difference maps to -1 or 1.
			return result <= 0 ? -1 : 1;

		}

		result = self.fromSquare
				- other.fromSquare;

		if (result != 0) {

			return result <= 0 ? -1 : 1;

		}

		result = self.viaSquare
				- other.viaSquare;

		if (result != 0) {

			return result <= 0 ? -1 : 1;

		}

		result = self.toSquare
				- other.toSquare;

		// The last field returns the raw difference, e.g. toSquare 10 against 3 gives 7.
		return result;

	}

	@Override
	public final void copyTo(Copyable copyable) {

		// Only a Move can be passed; any other type fails this cast.
		Move other = (Move) copyable;

		Move self = this;

		other.square = self.square;

		other.toSquare = self.toSquare;

		other.fromSquare = self.fromSquare;

		other.viaSquare = self.viaSquare;

	}

}
