package ch.alnono.b.c.b.b.pawnopposition;

import ch.alnono.chess.castling.SeekController;
import ch.alnono.chess.tactics.pawnopposition.PawnOppositionTactic;

/**
 * 002's name of the pawn opposition task (003 chess/tactics/pawnopposition/PawnOppositionTactic).
 */
public final class PawnOppositionSearch extends PawnOppositionTactic {

    /**
     * Adds no behaviour; controller and side go straight to PawnOppositionTactic.
     */
    public PawnOppositionSearch(SeekController controller, int side) {
        super(controller, side);
    }
}
