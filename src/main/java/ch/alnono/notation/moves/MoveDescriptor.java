package ch.alnono.notation.moves;

import ch.alnono.commons.pieces.Piece;
import ch.alnono.commons.pieces.PieceTables;
import ch.alnono.commons.board.ColumnNames;
import ch.alnono.commons.board.Squares;

/**
 * Immutable description of one move with flags for capture, en passant, promotion and check count,
 * used for printing.
 */
public final class MoveDescriptor
{
	private final int pieceType;
	private final int fromSquare;
	private final int toSquare;
	private final boolean enPassant;
	private final int checkCount;
	private final boolean capture;
	private final int promotion;


	// ------------------------------------------------------------------------------------------------
	public MoveDescriptor(int pieceType, int fromSquare, int toSquare, boolean capture, boolean enPassant, int promotion, int checkCount){
		this.pieceType = pieceType;
		this.fromSquare = fromSquare;
		this.toSquare = toSquare;
		this.capture = capture;
		this.enPassant = enPassant;
		this.promotion = promotion;
		this.checkCount = checkCount;
	}
	
	// ------------------------------------------------------------------------------------------------
	@Override
	public final int hashCode(){
		int prime = 31;
		int result = 1;
		result = prime * result + (capture ? 1231 : 1237);
		result = prime * result + checkCount;
		result = prime * result + (enPassant ? 1231 : 1237);
		result = prime * result + fromSquare;
		result = prime * result + pieceType;
		result = prime * result + promotion;
		result = prime * result + toSquare;
		return result;
	}

	// ------------------------------------------------------------------------------------------------
	@Override
	public final boolean equals(Object obj){
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MoveDescriptor other = (MoveDescriptor)obj;
		if (capture != other.capture)
			return false;
		if (checkCount != other.checkCount)
			return false;
		if (enPassant != other.enPassant)
			return false;
		if (fromSquare != other.fromSquare)
			return false;
		if (pieceType != other.pieceType)
			return false;
		if (promotion != other.promotion)
			return false;
		if (toSquare != other.toSquare)
			return false;
		return true;
	}

	// ------------------------------------------------------------------------------------------------
	@Override
	public final String toString(){
		StringBuilder result = new StringBuilder();
		boolean isCastle = false;
		// Piece type 1 moving exactly 16 square numbers is taken as castling; the sign of the
		// difference picks the long or short side.
		if (pieceType == 1){
			if (fromSquare - toSquare == 16){
				result.append("O-O-O");
				isCastle = true;
			} else if (toSquare - fromSquare == 16){
				result.append("O-O");
				isCastle = true;
			}
		}

		// print piece plus start and target position OR 'O-O'/'O-O-O' in case of castle
		if (!isCastle){
			// Always uses the white row of the table, so the piece letter does not depend on the
			// side to move.
			result.append(PieceTables.pieces[0][pieceType].baseSymbol);  // piece, e.g. 'K'
			result.append(Squares.name(fromSquare));  // start square, e.g. 'e1'
			result.append(capture ? "x" : "-");  // is it a capture? or simple move -> 'x' or '-'
			result.append(Squares.name(toSquare));  // target square, e.g. 'g1'
			// En passant and promotion exclude each other in the output; en passant wins if both
			// are set.
			if (enPassant)
				result.append("ep");  // e.g. 'exd6ep'
			else if (promotion > 0){
				result.append("=");  // 'e8=Q'
				result.append(PieceTables.pieces[0][promotion].baseSymbol);  // piece, e.g. 'Q'
			}
		}

		// check? the sign '+' for check, the sign '++' for double-check
		if (checkCount > 0){
			result.append("+");
			if (checkCount > 1)
				result.append("+");
		}
		return result.toString();
	}

	// ------------------------------------------------------------------------------------------------
	public final void appendTo(StringBuilder result){
		boolean isCastle = false;
		if (pieceType == 1){
			if (fromSquare - toSquare == 16){
				result.append("O-O-O");
				isCastle = true;
			} else if (toSquare - fromSquare == 16){
				result.append("O-O");
				isCastle = true;
			}
		}

		// print piece plus start and target position OR 'O-O'/'O-O-O' in case of castle
		if (!isCastle){
			if (pieceType == 6){
				if (capture)
					result.append(ColumnNames.letters[Squares.columnOf[fromSquare]]);  // if pawn moves, use only column character, e.g. 'exf6'
			} else {
				// Uses the alternative symbol table, not the one toString uses, so the two outputs
				// can differ in letters.
				result.append(Piece.altSymbols[pieceType]);  // piece, e.g. 'K' or 'S'
				result.append(Squares.name(fromSquare));  // start square, e.g. 'h1'
			}
			if (capture)
				result.append("x");
			result.append(Squares.name(toSquare));  // target square, e.g. 'g1'
			if (promotion > 0){
				result.append("=");  // 'e8=Q'
				result.append(Piece.altSymbols[promotion]);  // piece, e.g. 'Q'
			}
		}

		// check? the sign '+' for any check
		if (checkCount > 0)
			result.append("+");
	}
}
