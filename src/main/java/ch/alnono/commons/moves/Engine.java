package ch.alnono.commons.moves;

import ch.alnono.commons.bitmask.Tables;
import ch.alnono.commons.moves2.MoveTables;

/**
 * Castling tables, indexed [side][castling kind] (2 king side, 4 queen side, as the king codes 25
 * and 24 give them through Encoding.kindSlots) or [side][rook slot] (2 the a rook, 3 the h rook).
 */
public final class Engine {

    /** Squares between king and rook, which must be empty to castle ([side][kind]). */
    public static final long[][] attackMasks = MoveTables.fileMasks;
    /** Square the king castles to ([side][kind]). */
    public static final int[][] pieceBits = MoveTables.startSquares;
    /** Square the rook castles to ([side][rook slot]). */
    public static final int[][] kingBits = MoveTables.stepSizes;
    /** Square the king passes when castling ([side][kind]). */
    public static final long[][] masksA = Tables.maskTable;
    /** Squares the rook passes when castling, besides the one it stops on ([side][kind]). */
    public static final long[][] masksB = Tables.bitmaskTable;

    private Engine() {
    }
}
