package ch.alnono.commons.pieces;

/**
 * The partitions of a side's men (0 king and rooks, 1 queen, 2 bishops of the light squares, 3
 * bishops of the dark squares, 4 knights, 5 pawns) and the piece kinds.
 */
public final class PieceTypes {

    /** The piece kinds 1 (king) to 6 (pawn). */
    public static final int[] all = {1, 2, 3, 4, 5, 6};

    /** Partition of each man (slot 0 to 15), by side: the c-file bishop stands on a dark square for white, a light one for black. */
    public static final int[][] PARTITION_OF_MAN = {
            {0, 1, 0, 0, 3, 2, 4, 4, 5, 5, 5, 5, 5, 5, 5, 5},
            {0, 1, 0, 0, 2, 3, 4, 4, 5, 5, 5, 5, 5, 5, 5, 5}};
    /**
     * PARTITION_OF_PIECE is the same array as PARTITION_OF_MAN, not a copy.
     */
    public static final int[][] PARTITION_OF_PIECE = PARTITION_OF_MAN;

    /** The men of each partition, one bit per man, [side][partition] (from PARTITION_OF_MAN). */
    public static final int[][] MEN_OF_PARTITION = new int[2][6];

    static {
        // Each man sets its bit in exactly one partition, so a side's six masks are disjoint and
        // together cover bits 0 to 15. For side 0, partition 0 gets men 0, 2 and 3: 1 + 4 + 8 =
        // 13.
        for (int side = 0; side <= 1; side++) {
            for (int man = 0; man <= 15; man++) {
                MEN_OF_PARTITION[side][PARTITION_OF_MAN[side][man]] |= 1 << man;
            }
        }
    }

    /** Short names of the partitions. */
    public static final String[] NAMES = {"KR", "Q", "WSB", "BSB", "S", "P"};
    /**
     * PARTITION_NAMES and NAMES are one array.
     */
    public static final String[] PARTITION_NAMES = NAMES;

    private PieceTypes() {
    }
}
