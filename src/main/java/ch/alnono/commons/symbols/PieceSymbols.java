package ch.alnono.commons.symbols;

import ch.alnono.commons.pieces.Piece;

/**
 * Letters of the piece kinds (0 none, 1 K, 2 Q, 3 R, 4 B, 5 S, 6 P, 7 Z).
 */
public final class PieceSymbols {

	/** [side][kind]: upper case for white, lower case for black. */
	public static final char[][] symbols = Piece.symbolTable;

	/** [kind], upper case. */
	public static final char[] letters = Piece.symbols;

	private PieceSymbols() {
	}
}
