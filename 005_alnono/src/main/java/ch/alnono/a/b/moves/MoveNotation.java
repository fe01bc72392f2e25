/*
 * Describes one move by piece code, from and to square indices, capture, en passant, promotion and
 * check level, and renders it as text in two formats. toString gives a long form with both squares
 * joined by '-' or 'x' and an 'ep' suffix. appendTo writes a shorter form into a caller's builder.
 * equals and hashCode use all seven fields.
 */
package ch.alnono.a.b.moves;

import ch.alnono.commons.board.FileNames;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.figure.Piece;
import ch.alnono.commons.figure.PieceTypes;

public final class MoveNotation {
	
    private final int piece;
    private final int fromSquare;
    private final int toSquare;
    private final boolean enPassant;
    /**
     * 0 means no check. toString writes '+' for 1 and '++' for anything higher, while appendTo
     * writes a single '+' for any positive value.
     */
    private final int check;
    private final boolean capture;
    /**
     * if > 0 then represents a promotion
     */
    private final int promotion;
    
    public MoveNotation(final int piece, final int from, final int to,
            final boolean capture, final boolean enPassant, final int promotion,
            final int check) {
        this.piece = piece;
        this.fromSquare = from;
        this.toSquare = to;
        this.capture = capture;
        this.enPassant = enPassant;
        this.promotion = promotion;
        this.check = check;
    }
    
    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (capture ? 1231 : 1237);
        result = prime * result + check;
        result = prime * result + (enPassant ? 1231 : 1237);
        result = prime * result + fromSquare;
        result = prime * result + piece;
        result = prime * result + promotion;
        result = prime * result + toSquare;
        return result;
    }

    @Override
    public final boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final var other = (MoveNotation) obj;
        if (capture != other.capture)
            return false;
        if (check != other.check)
            return false;
        if (enPassant != other.enPassant)
            return false;
        if (fromSquare != other.fromSquare)
            return false;
        if (piece != other.piece)
            return false;
        if (promotion != other.promotion)
            return false;
        if (toSquare != other.toSquare)
            return false;
        return true;
    }

    @Override
    public final String toString() {
        final var move = new StringBuilder();
        var isCastling = false;
        // piece 1 moving two files is written as castling
        if (piece == 1) {
            // Example: from 20 to 4 gives 16, so the text is 'O-O-O'; from 4 to 20 gives 'O-O'.
            // Any other distance falls through to the normal notation.
            if (fromSquare - toSquare == 16) {
                isCastling = true;
                move.append("O-O-O");
            } else if (toSquare - fromSquare == 16) {
                isCastling = true;
                move.append("O-O");
            }
        }
        if (!isCastling) {
            // Symbols come from the color-0 row of PieceTypes.BY_COLOR, whichever side moved.
            move.append(PieceTypes.BY_COLOR[0][piece].symbol);
            move.append(Squares.toName(fromSquare));
            move.append(capture ? "x" : "-");
            move.append(Squares.toName(toSquare));
            // An en passant move never shows a promotion, because the ep branch is checked first.
            if (enPassant)
                move.append("ep");
            else if (promotion > 0) {
                move.append("=");
                move.append(PieceTypes.BY_COLOR[0][promotion].symbol);
            }
        }
        if (check > 0) {
            move.append("+");
            if (check > 1)
                move.append("+");
        }
        return move.toString();
    }

    /**
     * Writes into the caller's builder instead of building a new string. It uses Piece.SYMBOLS
     * rather than PieceTypes, puts no '-' between the squares and adds no 'ep' marker.
     */
    public final void appendTo(final StringBuilder builder) {
        var isCastling = false;
        if (piece == 1) {
            if (fromSquare - toSquare == 16) {
                isCastling = true;
                builder.append("O-O-O");
            } else if (toSquare - fromSquare == 16) {
                isCastling = true;
                builder.append("O-O");
            }
        }
        if (!isCastling) {
            // piece 6 only shows its file, and only when capturing
            if (piece != 6) {
                builder.append(Piece.SYMBOLS[piece]);
                builder.append(Squares.toName(fromSquare));
            } else if (capture)
                builder.append(FileNames.LETTERS[Squares.FILE_OF[fromSquare]]);
            // So a capturing piece 6 move reads file letter, 'x', target square, while a quiet one
            // is only the target square.
            if (capture)
                builder.append("x");
            builder.append(Squares.toName(toSquare));
            if (promotion > 0) {
                builder.append("=");
                builder.append(Piece.SYMBOLS[promotion]);
            }
        }
        if (check > 0) {
            builder.append("+");
        }
    }
}
