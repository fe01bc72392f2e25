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
    /** Other name of kingBits, as chess/movegen/MoveGenerator reads it (the rook's square after castling, by rook slot). */
    public static final int[][] state = MoveTables.stepSizes;
    /** Square the king passes when castling ([side][kind]). */
    public static final long[][] masksA = Tables.maskTable;
    /** Squares the rook passes when castling, besides the one it stops on ([side][kind]). */
    public static final long[][] masksB = Tables.bitmaskTable;

    /** Rook slot castling with the king, by kind (2 the h rook, 3; 4 the a rook, 2; -1 none). */
    public static final int[] typeOf = MoveTables.promoRanks;
    /** Square the rook castles to ([side][kind]). */
    public static final int[][] rookSquares = MoveTables.maxSteps;
    /** Square the king castles to ([side][rook slot]): c1/c8 with the a rook, g1/g8 with the h rook. */
    public static final int[][] kingSquares = {{-1, -1, 16, 48}, {-1, -1, 23, 55}};
    /**
     * The square next to the king's start that its castling crosses ([side][kind]): f1/f8 for kind 2,
     * d1/d8 for kind 4 (the castled rook's square, MoveTables.maxSteps): ChannelRouter.pathPenalty
     * routes the man starting there away before the castling, as 003 flow/solver/RouteEstimator's
     * chainCost reads MoveTables.maxSteps[side][Symbol.stepB[king code]].
     */
    public static final int[][] pairTable = MoveTables.maxSteps;

    /**
     * Only a holder of static tables. Every field except kingSquares refers to an array owned by
     * another class, not a copy. kingBits and state are the same array, as are rookSquares and
     * pairTable, so a write through one name shows under all of them. kingSquares slots 0 and 1
     * hold -1 on both sides.
     */
    private Engine() {
    }
}
