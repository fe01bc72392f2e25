package ch.alnono.chess.puzzle.move;

import ch.alnono.assassin.CastleMove;
import ch.alnono.chess.castling.SeekController;

/**
 * 002's name of the task that searches a bishop's captor while the bishop is shut in at home by its
 * pawns (003 assassin/CastleMove, an assassin search).
 */
public final class ForcedMove extends CastleMove {

    /**
     * Adds nothing to CastleMove; the controller and side are passed straight through.
     */
    public ForcedMove(SeekController controller, int side) {
        super(controller, side);
    }
}
