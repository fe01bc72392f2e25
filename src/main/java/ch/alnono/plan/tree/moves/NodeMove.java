package ch.alnono.plan.tree.moves;

import ch.alnono.trellis.Move;

/**
 * A move of a solution, as the solver's result lists record it (see Move).
 */
public final class NodeMove extends Move {

    /**
     * Passes every argument to Move unchanged and adds no state.
     */
    public NodeMove(int pieceType, int fromSquare, int toSquare, boolean capture, boolean enPassant, int promotion,
            int checks) {
        super(pieceType, fromSquare, toSquare, capture, enPassant, promotion, checks);
    }
}
