/*
 * Unchecked exception that Position throws for too many pieces or kings, or a missing king.
 */
package ch.alnono.commons.chess;

public final class PositionException extends RuntimeException {
    public PositionException(String msg) {
        super(msg);
    }
}
