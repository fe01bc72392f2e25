package ch.alnono.commons.game;

/**
 * The position or the problem admits no solution (the solve ends without one).
 */
public class GameStateException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it; UnsolvableException extends it.
     */
    public GameStateException(String message) {
        super(message);
    }
}
