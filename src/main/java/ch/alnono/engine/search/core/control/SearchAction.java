package ch.alnono.engine.search.core.control;

import ch.alnono.chess.castling.MoveListener;

/**
 * A step run while a castling is applied (CastlingMover calls onMove, which runs execute).
 */
public interface SearchAction extends MoveListener {

    void execute();

    @Override
    default void onMove() {
        // Implementations supply only execute; every onMove call runs it exactly once.
        execute();
    }
}
