package ch.alnono.commons.fen;

import ch.alnono.commons.pieces.Piece;

/**
 * The letters of the pieces in a FEN placement, by side (upper case side 0) and kind 1 to 6, as
 * commons.chess.Position.fromFen reads them ('S' for the knight).
 */
public final class FenChars {

    /**
     * Holds the array of Piece.symbolTable itself, so a change through either name shows in both.
     */
    public static final char[][] pieceChars = Piece.symbolTable;

    private FenChars() {
    }
}
