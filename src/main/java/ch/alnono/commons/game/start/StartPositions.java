package ch.alnono.commons.game.start;

/**
 * Start squares of the 16 pieces of each side, by slot: 0 king, 1 queen, 2 and 3 rooks (a, h),
 * 4 and 5 bishops (c, f), 6 and 7 knights (b, g), 8 to 15 pawns (a to h).
 */
public final class StartPositions {

    /**
     * Files of back-rank slots 0 to 7 in slot order, e.g. king on file 4 and queen on file 3.
     */
    private static final int[] BACK_FILES = {4, 3, 0, 7, 2, 5, 1, 6};

    /** square[side][slot]. */
    public static final int[][] square = new int[2][16];

    /** The slot of the piece that starts on a square; on other squares the pawn slot of its file. */
    public static final int[] pieceIndex = new int[64];

    static {
        for (int side = 0; side <= 1; side++) {
            int back = side == 0 ? 0 : 7;
            int pawns = side == 0 ? 1 : 6;
            for (int slot = 0; slot < 8; slot++) {
                // Squares are file * 8 + rank: the white king gets 4*8+0 = 32, the black king
                // 4*8+7 = 39, and white pawn slot 8 gets 0*8+1 = 1.
                square[side][slot] = BACK_FILES[slot] * 8 + back;
                square[side][8 + slot] = slot * 8 + pawns;
            }
        }
        for (int sq = 0; sq < 64; sq++) {
            // sq >> 3 is the file, so each square first gets the pawn slot of its file.
            pieceIndex[sq] = 8 + (sq >> 3);
        }
        // Runs after the defaults so start squares override them; both sides use the same slot
        // numbers.
        for (int side = 0; side <= 1; side++) {
            for (int slot = 0; slot < 16; slot++) {
                pieceIndex[square[side][slot]] = slot;
            }
        }
    }

    private StartPositions() {
    }
}
