package ch.alnono.commons.notation;

import ch.alnono.commons.pieces.PieceTypes;

/**
 * Names of the partition a pawn of a strategy pattern ends in (see PieceTypes): 5 stays a pawn,
 * the others promote.
 */
public final class MoveNotation {

	public static final String[] symbols = PieceTypes.NAMES;
	/**
	 * Single-letter forms; index 5 is "P", the entry that stays a pawn.
	 */
	public static final String[] compactSymbols = {"R", "Q", "W", "B", "S", "P"};

	private MoveNotation() {
	}
}
