package ch.alnono.chess.state;

import ch.alnono.commons.board.Squares;
import ch.alnono.commons.indexed.Copyable;
import ch.alnono.commons.paths.NameTable;

import java.io.Serializable;

/**
 * A pending entry of Position.pendingVmtl: the code of a man (first) and the square (second) a
 * piece of the other side must be attacked on.
 */
public final class VmtlEntry implements Copyable, Serializable {

    public int first;
    public int second;

    @Override
    public int hashCode() {
        int h = 31 + first;
        return 31 * h + second;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        VmtlEntry other = (VmtlEntry) obj;
        return first == other.first && second == other.second;
    }

    @Override
    public String toString() {
        return "VMtI [mt=" + NameTable.encodings[0][first].shortName() + ", s=" + Squares.name(second) + "]";
    }

    @Override
    public void copyTo(Copyable out) {
        VmtlEntry e = (VmtlEntry) out;
        e.first = first;
        e.second = second;
    }
}
