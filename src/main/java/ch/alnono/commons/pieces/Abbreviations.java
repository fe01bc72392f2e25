package ch.alnono.commons.pieces;

import ch.alnono.commons.notation.MoveNotation;

/**
 * Short names of the partitions a pawn of a strategy pattern ends in (as StrategyPattern shows
 * them), and the piece kind each stands for: 0 rook (the king and rook partition), 1 queen, 2 and
 * 3 bishop, 4 knight, 5 pawn.
 */
public final class Abbreviations {

	/**
	 * names is the same array as MoveNotation.compactSymbols.
	 */
	public static final String[] names = MoveNotation.compactSymbols;

	/**
	 * pieceKinds[i] is the kind, as Piece.symbols numbers them, of names[i]: 3 R, 2 Q, 4 B twice,
	 * 5 S, 6 P.
	 */
	public static final int[] pieceKinds = {3, 2, 4, 4, 5, 6};

	private Abbreviations() {
	}
}
