package ch.alnono.commons.patterns;

import ch.alnono.commons.pieces.PieceTypes;

/**
 * The partitions of PieceTypes under the names PatternGroup and Operation use.
 */
public final class Patterns {

	/**
	 * Both arrays are the same objects as in PieceTypes, not copies, so writing an entry through
	 * either name changes both.
	 */
	public static final String[] names = PieceTypes.NAMES;
	public static final int[][] index = PieceTypes.PARTITION_OF_MAN;

	private Patterns() {
	}
}
