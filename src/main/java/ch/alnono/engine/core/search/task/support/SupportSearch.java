package ch.alnono.engine.core.search.task.support;

import ch.alnono.b.c.b.b.pawn.PawnCrossCaptures;
import ch.alnono.chess.castling.SeekController;

/**
 * 002's name of task 19, the cross captures of pawns (003 b/c/b/b/pawn/PawnCrossCaptures), picked
 * while Position.pendingDepth holds men to examine.
 */
public final class SupportSearch extends PawnCrossCaptures {

    /**
     * Passes the controller and side straight to PawnCrossCaptures; this class adds no state or
     * behaviour of its own.
     */
    public SupportSearch(SeekController controller, int side) {
        super(controller, side);
    }
}
