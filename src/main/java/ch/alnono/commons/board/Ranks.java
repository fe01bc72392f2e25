package ch.alnono.commons.board;

/**
 * Rank indices (0 = rank 1) seen from each side; white is 0, black is 1.
 */
public final class Ranks {

    public static final int[] first = {0, 7};
    /**
     * home is the same array as first; last holds the same values reversed.
     */
    public static final int[] home = first;
    public static final int[] second = {1, 6};
    public static final int[] third = {2, 5};
    public static final int[] last = {7, 0};

    /** Rank step forward. */
    public static final int[] forward = {1, -1};
    /**
     * Same array as forward. Because the rank is the low three bits of a square, the value is also
     * a one-rank square step.
     */
    public static final int[] step = forward;

    /** Square on file a of the rank where a pawn of the side stands when it is taken en passant. */
    public static final int[] rankSquares = {3, 4};

    /** Index of the side's back rank in the '/'-separated FEN placement (rank 8 comes first). */
    public static final int[] rowIndex = {7, 0};

    private Ranks() {
    }
}
