package ch.alnono.commons.pieces;

/**
 * The partitions a side's men are grouped in (Pafc.partitions): 0 king and rooks, 1 queens,
 * 2 bishops on light squares, 3 bishops on dark squares, 4 knights, 5 pawns.
 */
public final class PieceTypes {

	/** Names of the partitions, as Pafc logs them. */
	public static final String[] NAMES = {"KR", "Q", "WSB", "BSB", "S", "P"};
	public static final String[] PARTITION_NAMES = NAMES;

	/**
	 * [side][man] partition of a man (0 king, 1 queen, 2 and 3 rooks, 4 c-bishop, 5 f-bishop, 6 and 7
	 * knights, 8 to 15 pawns). White's c1 bishop stands on a dark square, black's c8 bishop on a
	 * light one.
	 */
	public static final int[][] PARTITION_OF_MAN = {
			{0, 1, 0, 0, 3, 2, 4, 4, 5, 5, 5, 5, 5, 5, 5, 5},
			{0, 1, 0, 0, 2, 3, 4, 4, 5, 5, 5, 5, 5, 5, 5, 5}};
	public static final int[][] PARTITION_OF_PIECE = PARTITION_OF_MAN;

	/** The piece kinds 1 K, 2 Q, 3 R, 4 B, 5 S, 6 P. */
	public static final int[] all = {1, 2, 3, 4, 5, 6};

	private PieceTypes() {
	}
}
