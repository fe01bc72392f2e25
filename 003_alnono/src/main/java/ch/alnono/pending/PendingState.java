/*
 * Holds, for one side, the work-in-progress state built from a StrategyAnalysis. This is a
 * compacted array of that side's placements, several pooled lists, and scalar markers and bit
 * masks. The constructor seeds everything from the analysis. StateCheckpoint then appends to the
 * lists and sets the scalars, and it can roll them back to an earlier save. Equality and hashing
 * cover only some fields, so mutating a list changes the hash of an instance already stored in a
 * hash-based collection.
 */
package ch.alnono.pending;

import ch.alnono.chess.moves.PafcColor;
import ch.alnono.chess.moves.PlacementRef;
import ch.alnono.chess.moves.StrategyAnalysis;
import ch.alnono.chess.tactics.pawncapture.Move;
import ch.alnono.chess.tactics.pawnopposition.OppositionKey;
import ch.alnono.commons.BoardConstants;
import ch.alnono.commons.indexed.IntList;
import ch.alnono.commons.indexed.RecyclingList;
import ch.alnono.commons.moves.PieceTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

public final class PendingState implements Serializable {
    private int slotIndex;
    
    public boolean pendingPpm;
    
    public boolean pendingApsmtPs;
    
    /**
     * Cursor into pendingFpcp. It is set to -1 when there are no placements, and otherwise starts
     * at 0. toString prints placements from this index to the end.
     */
    public int pendingFpcpi;
    
    public int startIndex;
    
    public int pendingBits;
    
    public boolean pendingFlag;
    
    public final PlacementRef[] pendingFpcp;
    
    public final EbToBeCahFlags ebFlags;
    
    public final RecyclingList pendingVmtl;
    
    public final IntList pendingVmtUsl;
    
    public final RecyclingList pendingPmtWicpl;
    
    public final RecyclingList pendingPcpl;
    
    public final RecyclingList pendingPol;
    
    /**
     * -1 means not yet set; StateCheckpoint.setPendingCs asserts this before assigning.
     */
    public int pendingCs;
    
    /**
     * Bit i is set when slot entry i of this side's slot table is non-empty.
     */
    public int pendingMask;
    
    public boolean ready;
    
    public PendingState(int sideI, StrategyAnalysis analysis) {
        slotIndex = sideI;
        
        PafcColor col;
        // Null placements are dropped, so pendingFpcp is dense and may be shorter than the source
        // array. For example, [a, null, b] becomes [a, b].
        PlacementRef[] src = (col = analysis.sides[sideI]).placements;
        List<PlacementRef> dst = new ArrayList<PlacementRef>();
        for (PlacementRef pcp : src) {
            if (pcp != null) {
                dst.add(pcp);
            }
        }
        pendingFpcp = dst.toArray(new PlacementRef[0]);
        // An empty array leaves no valid index, so the cursor is set to -1 instead of the default
        // 0.
        if (pendingFpcp.length == 0) {
            pendingFpcpi = -1;
        }
        startIndex = col.limits.start;
        ebFlags = new EbToBeCahFlags(sideI, analysis);
        // The intersection cast makes each lambda serializable, so the suppliers can be serialized
        // along with this Serializable object. Every list creates its elements through its
        // supplier, with an initial size of 16 or 18.
        pendingVmtl = new RecyclingList(16, (Supplier<VmtInfo> & Serializable) () -> new VmtInfo());
        pendingVmtUsl = new IntList(16);
        pendingPmtWicpl = new RecyclingList(18, (Supplier<Move> & Serializable) () -> new Move());
        pendingPcpl = new RecyclingList(18, (Supplier<PlacementRef> & Serializable) () -> new PlacementRef());
        pendingPol = new RecyclingList(18, (Supplier<OppositionKey> & Serializable) () -> new OppositionKey());
        pendingPpm = true;
        pendingApsmtPs = true;
        pendingCs = -1;
        
        // one bit per non-empty slot entry
        for (int i = 0; i < 8; i++) {
            // Reads exactly entries 0 to 7, so the slot table must have at least eight entries.
            // For example, if only entries 0 and 3 are non-empty, the mask is 1 | 8 = 9.
            if (col.slotTable.entries[i].length > 0) {
                pendingMask |= 1 << i;
            }
        }
        ready = true;
    }
    
    @Override
    public final int hashCode() {
        // Uses a subset of the fields compared in equals; pendingCs and pendingMask are left out.
        // Equal objects therefore still get equal hashes.
        final int l = 31;
        int h = 1;
        
        h = l * h + (ebFlags == null ? 0 : ebFlags.hashCode());
        h = l * h + Arrays.hashCode(pendingFpcp);
        h = l * h + pendingFpcpi;
        h = l * h + (pendingPcpl == null ? 0 : pendingPcpl.hashCode());
        h = l * h + (pendingPmtWicpl == null ? 0 : pendingPmtWicpl.hashCode());
        h = l * h + (pendingPpm ? 1231 : 1237);
        h = l * h + (pendingVmtl == null ? 0 : pendingVmtl.hashCode());
        h = l * h + (pendingVmtUsl == null ? 0 : pendingVmtUsl.hashCode());
        return h;
    }
    
    @Override
    public final boolean equals(Object obj) {
        // Compares ebFlags, pendingFpcp, pendingFpcpi, the Pcpl, PmtWicpl and Vmtl lists, VmtUsl,
        // pendingPpm, pendingCs and pendingMask. pendingPol, startIndex, pendingBits, pendingFlag,
        // pendingApsmtPs, ready and slotIndex play no part.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        PendingState other = (PendingState) obj;
        if (ebFlags == null) {
            if (other.ebFlags != null) {
                return false;
            }
        } else if (!ebFlags.equals(other.ebFlags)) {
            return false;
        }
        if (!Arrays.equals(pendingFpcp, other.pendingFpcp)) {
            return false;
        }
        if (pendingFpcpi != other.pendingFpcpi) {
            return false;
        }
        if (pendingPcpl == null) {
            if (other.pendingPcpl != null) {
                return false;
            }
        } else if (!pendingPcpl.equals(other.pendingPcpl)) {
            return false;
        }
        if (pendingPmtWicpl == null) {
            if (other.pendingPmtWicpl != null) {
                return false;
            }
        } else if (!pendingPmtWicpl.equals(other.pendingPmtWicpl)) {
            return false;
        }
        if (pendingPpm != other.pendingPpm) {
            return false;
        }
        if (pendingVmtl == null) {
            if (other.pendingVmtl != null) {
                return false;
            }
        } else if (!pendingVmtl.equals(other.pendingVmtl)) {
            return false;
        }
        if (pendingVmtUsl == null) {
            if (other.pendingVmtUsl != null) {
                return false;
            }
        } else if (!pendingVmtUsl.equals(other.pendingVmtUsl)) {
            return false;
        }
        if (pendingCs != other.pendingCs) {
            return false;
        }
        if (pendingMask != other.pendingMask) {
            return false;
        }
        return true;
    }
    
    @Override
    public final String toString() {
        StringBuilder b = new StringBuilder();
        b.append(BoardConstants.sideLabel(slotIndex))
                .append("PQ [pendingPPM=") //$NON-NLS-1$
                .append(pendingPpm)
                .append(", pendingAPSmtPS=") //$NON-NLS-1$
                .append(pendingApsmtPs)
                .append(", pendingFPCPI=") //$NON-NLS-1$
                .append(pendingFpcpi)
                .append(", pendingCS=") //$NON-NLS-1$
                .append(pendingCs);
        // Prints only the placements not yet passed by the cursor. The -1 case and a cursor
        // already at the end both print nothing.
        if ((pendingFpcpi != -1) && (pendingFpcpi < pendingFpcp.length)) {
            b.append("\n  pendingFPCP: "); //$NON-NLS-1$
            for (int i = pendingFpcpi; i < pendingFpcp.length; i++) {
                if (i > pendingFpcpi) {
                    b.append(", "); //$NON-NLS-1$
                }
                b.append(pendingFpcp[i]);
            }
        }
        
        if (ebFlags.cFlag || ebFlags.fFlag) {
            b.append("\n").append(ebFlags); //$NON-NLS-1$
        }
        if (pendingVmtl.size() > 0) {
            b.append("\nPendingVMTL: ").append(pendingVmtl); //$NON-NLS-1$
        }
        if (pendingPcpl.size() > 0) {
            b.append("\nPendingPCPL: "); //$NON-NLS-1$
            for (int i = 0; i < pendingPcpl.size(); i++) {
                if (i > 0) {
                    b.append(", "); //$NON-NLS-1$
                }
                b.append(pendingPcpl.get(i).toString());
            }
        }
        if (pendingPol.size() > 0) {
            b.append("\nPendingPOL: "); //$NON-NLS-1$
            for (int i = 0; i < pendingPol.size(); i++) {
                if (i > 0) {
                    b.append(", "); //$NON-NLS-1$
                }
                b.append(pendingPol.get(i).toString());
            }
        }
        if (pendingPmtWicpl.size() > 0) {
            b.append("\nPendingPmtWICPL: "); //$NON-NLS-1$
            for (int i = 0; i < pendingPmtWicpl.size(); i++) {
                if (i > 0) {
                    b.append(", "); //$NON-NLS-1$
                }
                b.append(pendingPmtWicpl.get(i).toString());
            }
        }
        if (pendingVmtUsl.size() > 0) {
            b.append("\nPendingVmtUSL: "); //$NON-NLS-1$
            for (int i = 0; i < pendingVmtUsl.size(); i++) {
                if (i > 0) {
                    b.append(", "); //$NON-NLS-1$
                }
                // Each stored value is an index into this side's row of PieceTable.pieces, and the
                // piece's text is printed in its place.
                b.append(PieceTable.pieces[slotIndex][pendingVmtUsl.get(i)].toString());
            }
        }
        b.append("\n]"); //$NON-NLS-1$
        return b.toString();
    }
}
