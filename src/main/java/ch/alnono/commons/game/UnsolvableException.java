package ch.alnono.commons.game;

/**
 * The analysis found that the problem cannot be solved.
 */
public final class UnsolvableException extends GameStateException {

    /**
     * Catching GameStateException also catches this.
     */
    public UnsolvableException(String message) {
        super(message);
    }
}
