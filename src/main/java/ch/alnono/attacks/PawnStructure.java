package ch.alnono.attacks;

import ch.alnono.commons.board.Board;
import ch.alnono.pattern.PawnShelter;

/**
 * The bishops of a side shut in on c1/c8 (left) and f1/f8 (right) by their own pawns and taken
 * there (PawnShelter), under the names the callers use.
 */
public final class PawnStructure extends PawnShelter {

    /** Squares of the left and right shelter, by side. */
    public static final int[] leftRookSquares = leftSquares;
    /**
     * Shares the array of rightSquares, as leftRookSquares shares leftSquares.
     */
    public static final int[] rightRookSquares = rightSquares;

    /** Other names of leftMatch. */
    public final boolean castleKingSide;
    public final boolean leftCandidate;
    public final boolean leftStructure;
    public final boolean leftRookActive;
    /** Other names of rightMatch. */
    public final boolean castleQueenSide;
    public final boolean rightCandidate;
    public final boolean rightStructure;
    public final boolean rightRookActive;
    /** Other names of mismatchCount: the shelters of the other side, each a capture made. */
    public final int rightCount;
    public final int reservedCaptures;

    public PawnStructure(Board board, int side) {
        super(board, side);
        // Each alias copies its value once, after the superclass has set it; later changes to
        // leftMatch, rightMatch or mismatchCount do not reach them.
        castleKingSide = leftMatch;
        leftCandidate = leftMatch;
        leftStructure = leftMatch;
        leftRookActive = leftMatch;
        castleQueenSide = rightMatch;
        rightCandidate = rightMatch;
        rightStructure = rightMatch;
        rightRookActive = rightMatch;
        rightCount = mismatchCount;
        reservedCaptures = mismatchCount;
    }
}
