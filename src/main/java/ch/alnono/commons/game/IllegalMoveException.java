package ch.alnono.commons.game;

/**
 * A move or retraction that is not legal.
 */
public final class IllegalMoveException extends RuntimeException {

    /**
     * Unchecked and final, and not a GameStateException.
     */
    public IllegalMoveException(String message) {
        super(message);
    }
}
