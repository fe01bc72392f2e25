package ch.alnono.commons.game.setup;

/**
 * The men on their start squares (slot 0 king, 1 queen, 2 and 3 rooks a/h, 4 and 5 bishops c/f, 6
 * and 7 knights b/g, 8 to 15 pawns a to h).
 */
public final class StartPosition {

    /** Slot of the man starting on each square, -1 for the squares between. */
    public static final int[] MAN_AT = ch.alnono.commons.chess.StartPosition.START.knightTable;

    /** Start square of each man code, [side][code]. */
    public static final int[][] SQUARE_OF_MAN = ch.alnono.commons.chess.StartPosition.squareTable;

    private StartPosition() {
    }
}
