package ch.alnono.commons.pieces;

import ch.alnono.commons.moves.PieceTable;
import ch.alnono.commons.moves.Symbol;

/**
 * Piece tables by man index (0 king, 1 queen, 2 and 3 rooks, 4 and 5 bishops, 6 and 7 knights,
 * 8 to 15 pawns, higher indices for promoted and castled men, see Symbol), under the names the
 * callers use.
 */
public final class Pieces {

    /** Letter of a piece kind in SAN: 1 K, 2 Q, 3 R, 4 B, 5 N; 6 (pawn) has none. */
    public static final char[] symbols = {'.', 'K', 'Q', 'R', 'B', 'N', ' ', 'Z'};

    /** Kind a man starts as. */
    public static final int[] TYPE = Symbol.lengthsA;
    /**
     * All four names refer to Symbol.lengthsA itself, so a change made through any of them is seen
     * through all.
     */
    public static final int[] baseKind = Symbol.lengthsA;
    public static final int[] typeIndex = Symbol.lengthsA;
    public static final int[] slotKind = Symbol.lengthsA;

    /** Kind a man ends as (after a promotion). */
    public static final int[] PROMOTION_TYPE = Symbol.lengthsB;
    /**
     * kindOf and PROMOTION_TYPE are both Symbol.lengthsB.
     */
    public static final int[] kindOf = Symbol.lengthsB;

    /** Castling class of a king man (1 none, 2 and 4 the two castlings). */
    public static final int[] CASTLING_CLASS = Symbol.stepB;
    /**
     * castling and CASTLING_CLASS are both Symbol.stepB, as castlingPartner and CASTLING_ROOK are
     * both Symbol.maskA.
     */
    public static final int[] castling = Symbol.stepB;

    /** Rook man that castles with a castling class. */
    public static final int[] CASTLING_ROOK = Symbol.maskA;
    public static final int[] castlingPartner = Symbol.maskA;

    /** The men of each side, [side][index]. */
    public static final Symbol[][] pieces = PieceTable.pieces;

    private Pieces() {
    }
}
