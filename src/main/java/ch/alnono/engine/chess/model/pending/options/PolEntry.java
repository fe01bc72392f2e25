package ch.alnono.engine.chess.model.pending.options;

import ch.alnono.commons.board.Squares;
import ch.alnono.commons.indexed.Copyable;

import java.io.Serializable;

/**
 * A pending pair of opposing pawns of Position.pendingPol: the slot of the pawn (piece) and of the
 * opposing pawn (square), the pawn's square (castleMaskC) and the square it must reach (kind), the
 * opposing pawn's square (from) and the square it must reach (to). Ordered, hashed and compared by
 * all six.
 */
public final class PolEntry implements Copyable, Comparable, Serializable {

    public int piece;
    public int castleMaskC;
    public int kind;
    public int square;
    public int from;
    public int to;

    @Override
    public String toString() {
        return "PO[" + Squares.name(castleMaskC) + "-" + Squares.name(to) + "-" + Squares.name(kind) + "-" + Squares.name(from) + "]";
    }

    @Override
    public int hashCode() {
        int hash = 31 + kind;
        hash = 31 * hash + from;
        hash = 31 * hash + to;
        hash = 31 * hash + castleMaskC;
        hash = 31 * hash + square;
        return 31 * hash + piece;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        PolEntry that = (PolEntry) obj;
        return kind == that.kind && from == that.from && to == that.to && castleMaskC == that.castleMaskC && square == that.square
                && piece == that.piece;
    }

    @Override
    public int compareTo(Object obj) {
        PolEntry that = (PolEntry) obj;
        int order;
        if ((order = piece - that.piece) != 0) {
            return order;
        }
        if ((order = square - that.square) != 0) {
            return order;
        }
        if ((order = castleMaskC - that.castleMaskC) != 0) {
            return order;
        }
        if ((order = from - that.from) != 0) {
            return order;
        }
        if ((order = kind - that.kind) != 0) {
            return order;
        }
        return to - that.to;
    }

    @Override
    public void copyTo(Copyable payload) {
        PolEntry key = (PolEntry) payload;
        key.piece = piece;
        key.castleMaskC = castleMaskC;
        key.kind = kind;
        key.square = square;
        key.from = from;
        key.to = to;
    }
}
