package ch.alnono.commons.tables;

import ch.alnono.commons.paths.Encoding;
import ch.alnono.commons.pieces.PieceTypes;

/**
 * The partition (variant) a man ends up in by the code of its path rule, [side][code]: 0 king and
 * rooks, 1 queen, 2 light-square bishop, 3 dark-square bishop, 4 knights, 5 pawns (PieceTypes), and
 * -1 when it is still open (a promotion to an open kind, or to a bishop on an open square).
 */
public final class VariantTables {

	public static final int[][] variantOfRule = new int[2][Encoding.CODES];
	public static final int[][] BY_RULE = variantOfRule;

	static {
		for (int side = 0; side <= 1; side++) {
			for (int code = 0; code < Encoding.CODES; code++) {
				int slot = Encoding.level[code];
				int kind = Encoding.kinds[code];
				int variant;
				// Codes below 34 take the partition of their slot as PARTITION_OF_MAN fixes it for
				// the side; higher codes go by the kind they end as.
				if (code < 34) {
					variant = PieceTypes.PARTITION_OF_MAN[side][slot];
				} else if (kind == 2) {
					variant = 1;
				} else if (kind == 3) {
					variant = 0;
				} else if (kind == 5) {
					variant = 4;
				} else if (kind == 4) {
					int target = Encoding.targetSquares[side][code];
					if (target >= 0) {
						// Square = file * 8 + rank; a1 (0) is dark, so a square is dark when file
						// and rank add up to an even number.
						variant = ((target >> 3) + (target & 7)) % 2 == 0 ? 3 : 2;
					} else if (code >= 290 && code < 330) {
						// The two bishop codes of a pawn: the light-square one, then the dark one.
						variant = (code - 290) % 5 == 2 ? 2 : 3;
					} else {
						// A bishop code with no target square outside 290 to 329 stays open.
						variant = -1;
					}
				} else {
					// Above code 34, any kind other than 2 to 5 is left open.
					variant = -1;
				}
				variantOfRule[side][code] = variant;
			}
		}
	}

	private VariantTables() {
	}
}
