/*
 * A poolable pair of an mt index and a state code. StateCheckpoint.addVmtInfo creates these
 * entries in PendingState's Vmt list.
 */
package ch.alnono.pending;

import ch.alnono.commons.board.Squares;
import ch.alnono.commons.indexed.Copyable;
import ch.alnono.commons.moves.PieceTable;

public final class VmtInfo implements Copyable {
    public int mtIndex;
    
    public int stateCode;
    
    @Override
    public final int hashCode() {
        final int l = 31;
        int h = 1;
        
        h = l * h + mtIndex;
        h = l * h + stateCode;
        return h;
    }
    
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        VmtInfo other = (VmtInfo) obj;
        if (mtIndex != other.mtIndex) {
            return false;
        }
        if (stateCode != other.stateCode) {
            return false;
        }
        return true;
    }
    
    @Override
    public final String toString() {
        // Always looks the piece up in row 0 of PieceTable.pieces, and drops the first and last
        // characters of its text. That text must be at least two characters long.
        String m = PieceTable.pieces[0][mtIndex].toString();
        m = m.substring(1, m.length() - 1);
        return "VMtI [mt=" + m + ", s=" + Squares.format(stateCode) + "]";
    }
    
    @Override
    public final void copyTo(Copyable out) {
        // out must be a VmtInfo or the cast throws; both ints are copied.
        VmtInfo i = (VmtInfo) out;
        i.mtIndex = mtIndex;
        i.stateCode = stateCode;
    }
}
