package ch.alnono.chess.puzzle.castling;

import ch.alnono.b.c.b.b.castling.Castling;
import ch.alnono.chess.castling.SeekController;

/**
 * 002's name of the castling task (003 b/c/b/b/castling/Castling).
 */
public final class CastlingMove extends Castling {

    public CastlingMove(SeekController controller, int side) {
        // Adds nothing; all behaviour comes from Castling.
        super(controller, side);
    }
}
