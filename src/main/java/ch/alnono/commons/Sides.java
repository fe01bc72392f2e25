package ch.alnono.commons;

/**
 * Per side tables; white is 0, black is 1. Ranks are indices 0 to 7 (rank 1 to rank 8).
 */
public final class Sides {

    /**
     * opposite, other and OPPONENT are this same array.
     */
    public static final int[] opponent = {1, 0};
    public static final int[] opposite = opponent;
    public static final int[] other = opponent;
    public static final int[] OPPONENT = opponent;

    /** Rank step of a pawn move (square index = file * 8 + rank). */
    public static final int[] walkDirection = {1, -1};
    public static final int[] step = walkDirection;

    /** Rank on which the pawns start. */
    public static final int[] baseRank = {1, 6};

    /** Rank on which the pawns promote. */
    public static final int[] promotionRank = {7, 0};
    public static final int[] targetRank = promotionRank;

    /** Back rank of the pieces. */
    public static final int[] homeRank = {0, 7};
    /**
     * fileOffset is the homeRank array itself, so it also holds 0 for white and 7 for black.
     */
    public static final int[] fileOffset = homeRank;

    private Sides() {
    }

    /**
     * Matches opponent[side] for 0 and 1, but without the bounds check.
     */
    public static int opponent(int side) {
        return 1 - side;
    }
}
