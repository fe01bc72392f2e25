package ch.alnono.engine.chess.model.pending.moves;

import ch.alnono.commons.board.Squares;
import ch.alnono.commons.indexed.Copyable;
import ch.alnono.commons.paths.NameTable;

import java.io.Serializable;

/**
 * A pending pawn capture of Position.pendingPmtWicpl: the code of the pawn (castleMaskA), the
 * square it captures from (second) and to (third), and a square in between (castleMaskC, -1 if
 * none). Ordered, hashed and compared by these four.
 */
public final class PmtWicplEntry implements Copyable, Comparable, Serializable {

    public int castleMaskA;
    public int second;
    public int castleMaskC = -1;
    public int third;

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(NameTable.encodings[0][castleMaskA].shortName());
        b.append('[').append(Squares.name(second));
        if (castleMaskC >= 0) {
            b.append("-(").append(Squares.name(castleMaskC)).append(")-");
        }
        return b.append(Squares.name(third)).append(']').toString();
    }

    @Override
    public int hashCode() {
        int result = 31 + third;
        result = 31 * result + second;
        result = 31 * result + castleMaskA;
        return 31 * result + castleMaskC;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        PmtWicplEntry other = (PmtWicplEntry) obj;
        return third == other.third && second == other.second && castleMaskA == other.castleMaskA && castleMaskC == other.castleMaskC;
    }

    @Override
    public int compareTo(Object object) {
        PmtWicplEntry other = (PmtWicplEntry) object;
        if (castleMaskA != other.castleMaskA) {
            return castleMaskA < other.castleMaskA ? -1 : 1;
        }
        if (second != other.second) {
            return second < other.second ? -1 : 1;
        }
        if (castleMaskC != other.castleMaskC) {
            return castleMaskC < other.castleMaskC ? -1 : 1;
        }
        return third - other.third;
    }

    @Override
    public void copyTo(Copyable copyable) {
        PmtWicplEntry other = (PmtWicplEntry) copyable;
        other.castleMaskA = castleMaskA;
        other.third = third;
        other.second = second;
        other.castleMaskC = castleMaskC;
    }
}
