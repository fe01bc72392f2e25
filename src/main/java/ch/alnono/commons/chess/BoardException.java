/*
 * An unchecked exception type that carries only a message string.
 */
package ch.alnono.commons.chess;

public final class BoardException extends RuntimeException {
    public BoardException(String msg) {
        super(msg);
    }

}
