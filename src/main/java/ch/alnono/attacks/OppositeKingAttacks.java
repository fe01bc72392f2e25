package ch.alnono.attacks;

import ch.alnono.pattern.OppositeKingSquares;

/**
 * The squares of a side's pieces that attack the opposing king (OppositeKingSquares), under the
 * names the callers use.
 */
public final class OppositeKingAttacks extends OppositeKingSquares {

    /** King squares handled, by side (bitPatterns). */
    public static final long[] edgeMasks = bitPatterns;

    /** Other name of reach. */
    public final long[][][] masks;

    /**
     * Both arguments go to OppositeKingSquares unchanged.
     */
    public OppositeKingAttacks(int side, int kingSquare) {
        super(side, kingSquare);
        // masks shares the array the superclass left in reach, so changes through either name show
        // in both.
        masks = reach;
    }
}
