package ch.alnono.chess.castling;

/**
 * Called by CastlingMover while a castling is applied to the paths, before it is undone.
 */
@FunctionalInterface
public interface MoveListener {

    /**
     * Takes no arguments, so a listener reads the applied state on its own.
     */
    void onMove();
}
