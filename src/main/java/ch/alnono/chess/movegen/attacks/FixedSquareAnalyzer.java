package ch.alnono.chess.movegen.attacks;

import ch.alnono.chess.movegen.sides.state.SideStates;
import ch.alnono.commons.board.Board;
import ch.alnono.pattern.SquareAnalyzer;
import ch.alnono.pawns.combined.ChessStateSet;

/**
 * 002's name of 003 pattern/SquareAnalyzer: finds the men that still stand on their start squares
 * and cannot have moved, and builds the distance tables of both sides with them. Only the other
 * names 002's callers use are added here.
 */
public final class FixedSquareAnalyzer extends SquareAnalyzer {

    /** Other names of solved, occupiedBits and sideMasks (the same arrays). */
    public final boolean[] fixedSquares;
    public final int[] coloredMask;
    public final ChessStateSet[] solvers;

    /**
     * The super constructor runs first, so the three fields below name arrays it has already
     * built.
     */
    public FixedSquareAnalyzer(Board board, SideStates white, SideStates black) {
        super(board, white, black);
        this.fixedSquares = solved;
        this.coloredMask = occupiedBits;
        // SquareAnalyzer creates its frames as a ChessStateSet array
        this.solvers = (ChessStateSet[]) sideMasks;
    }
}
