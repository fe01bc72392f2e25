package ch.alnono.chess.movegen;

import ch.alnono.chess.moves.StateFlags;
import ch.alnono.commons.board.Board;

/**
 * The pattern flags of a position (003's StateFlags) under the names the 002 engine reads:
 * activeBits (flags), bits (bitValues), fromSquare / toSquare (the square pair of a flag bit),
 * castleFlags (shifts) and sideMasks (checkMasks).
 */
public final class SquareIndex extends StateFlags {

    /**
     * These are the StateFlags arrays themselves, not copies: a write through either name is seen
     * through both.
     */
    public static final int[] bits = bitValues;
    public static final int[] fromSquare = leftMasks;
    public static final int[] toSquare = rightMasks;
    public static final int[] castleFlags = shifts;
    public static final long[] sideMasks = checkMasks;

    public final int activeBits;

    public SquareIndex(Board b) {
        super(b);
        // Takes flags once, after the super constructor has set it.
        this.activeBits = flags;
    }
}
