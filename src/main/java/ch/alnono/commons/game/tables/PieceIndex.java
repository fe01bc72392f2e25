package ch.alnono.commons.game.tables;

import ch.alnono.commons.chess.StartPosition;

/**
 * Start square of each man, [side][man] (men 0 to 15, and the castled and promoted codes after).
 */
public final class PieceIndex {

    public static final int[][] indices = StartPosition.squareTable;

    /**
     * indices is the array StartPosition.squareTable itself, not a copy.
     */
    private PieceIndex() {
    }
}
