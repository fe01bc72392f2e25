package ch.alnono.chess.movegen.attacks;

import ch.alnono.commons.board.Board;
import ch.alnono.pattern.CastleSide;

/**
 * The wing on which a side's king is walled in by its own pawns and bishops (CastleSide): 1 the
 * queen's wing, 2 the king's wing, 0 none.
 */
public final class PieceLocator extends CastleSide {

    /** Other name of side. */
    public final int phase;

    public PieceLocator(Board board, int color) {
        super(board, color);
        // Holds the value side had when the constructor finished.
        phase = side;
    }
}
