package ch.alnono.commons.board;

/**
 * Per side tables, white is 0 and black is 1. Ranks run from 0 (rank 1) to 7 (rank 8); a square
 * is file * 8 + rank, so a step forward changes the square by +1 for white and -1 for black.
 * Several names stand for one table; the callers use them all.
 */
public final class Layout {

    /** The back rank. */
    public static final int[] homeRank = {0, 7};
    /**
     * Every name down to lockRow is this one array, so a write through any of them is seen through
     * all.
     */
    public static final int[] backRank = homeRank;
    public static final int[] firstRank = homeRank;
    public static final int[] firstRow = homeRank;
    public static final int[] homeRow = homeRank;
    public static final int[] homeFiles = homeRank;
    public static final int[] sideFile = homeRank;
    public static final int[] sideLayout = homeRank;
    public static final int[] rowIndex = homeRank;
    public static final int[] rowIndexes = homeRank;
    public static final int[] pieceSets = homeRank;
    public static final int[] ownLine = homeRank;
    public static final int[] primary = homeRank;
    public static final int[] blockRank = homeRank;
    public static final int[] pawnLines = homeRank;
    public static final int[] lockRow = homeRank;

    /** The rank the pawns start on. */
    public static final int[] pawnRank = {1, 6};
    /**
     * Same array as pawnRank.
     */
    public static final int[] secondRank = pawnRank;
    public static final int[] pawnStartRanks = pawnRank;
    public static final int[] startRanks = pawnRank;
    public static final int[] pawnRanks = pawnRank;
    public static final int[] pawnRow = pawnRank;
    public static final int[] pawnFiles = pawnRank;

    /** The rank a pawn reaches after a double step. */
    public static final int[] thirdRank = {2, 5};

    /** The rank a pawn lands on when it captures en passant. */
    public static final int[] enPassantRank = {5, 2};

    /** The rank the pawns promote on, the opponent's back rank. */
    public static final int[] promotionRank = {7, 0};
    /**
     * Same array as promotionRank, which is homeRank with the sides swapped: {7, 0} against {0,
     * 7}.
     */
    public static final int[] lastRank = promotionRank;
    public static final int[] targetRank = promotionRank;
    public static final int[] opponentLine = promotionRank;
    public static final int[] secondary = promotionRank;
    /** The promotion rank under 003 Board.create's name (a pawn slot's goal or capture square on it is signed 1 / 2), as PafcColor reads it. */
    public static final int[] homeRanks = promotionRank;

    /** Square step of a pawn move forward. */
    public static final int[] forward = {1, -1};
    /**
     * A square delta: white +1 takes e2 (33) to e3 (34), black -1 takes e7 (38) to e6 (37). Every
     * name down to stepByKind is this array.
     */
    public static final int[] direction = forward;
    public static final int[] pawnDirection = forward;
    public static final int[] pawnStep = forward;
    public static final int[] pawnSteps = forward;
    public static final int[] forwardStep = forward;
    public static final int[] forwardSteps = forward;
    public static final int[] forwardOffsets = forward;
    public static final int[] indexOffsets = forward;
    public static final int[] offsets = forward;
    public static final int[] step = forward;
    public static final int[] stepByKind = forward;

    /** A side's own index: the half of the board and the square colour a side is compared with. */
    public static final int[] sides = {0, 1};
    /**
     * Each entry equals its index, so sides[c] is c for both sides. These names share the array.
     */
    public static final int[] sideCodes = sides;
    public static final int[] sideColor = sides;
    public static final int[] shade = sides;

    private Layout() {
    }
}
