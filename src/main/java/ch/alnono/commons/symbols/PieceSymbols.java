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

	/**
	 * Kind of a piece letter as SAN writes it (K, Q, R, B, N; S and P too, either case), -1 for any
	 * other character.
	 */
	public static int typeOf(char letter) {
		char c = Character.toUpperCase(letter);
		for (int kind = 1; kind <= 6; kind++) {
			// Also testing altSymbols lets N match the knight (5) as well as S. Lower-case letters
			// match after toUpperCase, and Z (kind 7) is never returned because the loop stops at
			// 6.
			if (c == Piece.symbols[kind] || c == Character.toUpperCase(Piece.altSymbols[kind])) {
				return kind;
			}
		}
		return -1;
	}

	private PieceSymbols() {
	}
}
