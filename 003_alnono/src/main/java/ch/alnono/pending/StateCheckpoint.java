/*
 * Lets a caller mark a point in a PendingState, add entries through this class, and later undo
 * everything added since the mark. save records the VmtUsl size and the scalar fields, and clears
 * the four recorded list heads. Each add method remembers the first node it acquires after that,
 * and restore truncates each list at that node and writes the saved scalars back. Additions must
 * go through these methods for restore to see them.
 */
package ch.alnono.pending;

import ch.alnono.chess.tactics.pawncapture.Move;
import ch.alnono.chess.tactics.pawnopposition.OppositionKey;
import ch.alnono.chess.moves.PlacementRef;
import ch.alnono.commons.indexed.Node;

/**
 * Records the state of a {@link PendingState} so that later additions can be rolled back.
 */
public class StateCheckpoint {
    private final PendingState owner;
    
    /**
     * Size of pendingVmtUsl at the last save; restore cuts the list back to it.
     */
    private int vmtMark;
    
    /**
     * First node acquired in its list since the last save, or null if nothing was added. The same
     * holds for the next three fields.
     */
    private Node pmtWicplHead;
    
    private Node polHead;
    
    private Node vmtHead;
    
    private Node pcplHead;
    
    private int savedCs;
    
    private int savedMask;
    
    private int savedBits;
    
    private boolean savedFlag;
    
    /**
     * Only pendingCs and pendingMask are captured here. Calling restore before any save resets
     * pendingVmtUsl to size 0, and pendingBits and pendingFlag to 0 and false.
     */
    public StateCheckpoint(PendingState owner) {
        this.owner = owner;
        savedCs = owner.pendingCs;
        savedMask = owner.pendingMask;
    }
    
    public final void save() {
        vmtMark = owner.pendingVmtUsl.size();
        pmtWicplHead = null;
        polHead = null;
        vmtHead = null;
        pcplHead = null;
        savedCs = owner.pendingCs;
        savedMask = owner.pendingMask;
        savedBits = owner.pendingBits;
        savedFlag = owner.pendingFlag;
    }
    
    public final void restore() {
        // Lists whose head is still null had nothing added since the save and are left as they
        // are. Each head is cleared after use, so a second restore does not truncate again.
        owner.pendingVmtUsl.setSize(vmtMark);
        
        if (pmtWicplHead != null) {
            owner.pendingPmtWicpl.truncate(pmtWicplHead);
            pmtWicplHead = null;
        }
        if (polHead != null) {
            owner.pendingPol.truncate(polHead);
            polHead = null;
        }
        if (vmtHead != null) {
            owner.pendingVmtl.truncate(vmtHead);
            vmtHead = null;
        }
        if (pcplHead != null) {
            owner.pendingPcpl.truncate(pcplHead);
            pcplHead = null;
        }
        owner.pendingCs = savedCs;
        owner.pendingMask = savedMask;
        owner.pendingBits = savedBits;
        owner.pendingFlag = savedFlag;
    }
    
    public final Node addVmtInfo(int mtIndex, int stateCode) {
        // -1 is not a valid stateCode here, so callers must pass a real code.
        assert (stateCode != -1);
        Node result = owner.pendingVmtl.acquire();
        ((VmtInfo) result.value).mtIndex = mtIndex;
        ((VmtInfo) result.value).stateCode = stateCode;
        if (vmtHead == null) {
            vmtHead = result;
        }
        return result;
    }
    
    /**
     * Pushes onto pendingVmtUsl, which restore cuts back to the saved size, so these pushes are
     * undone too.
     */
    public final void removeVmtIndex(int i) {
        owner.pendingVmtUsl.push(i);
    }
    
    public final void addPmtWicpl(int s, int f, int t) {
        Node n = owner.pendingPmtWicpl.acquire();
        ((Move) n.value).square = s;
        ((Move) n.value).fromSquare = f;
        ((Move) n.value).toSquare = t;
        ((Move) n.value).viaSquare = -1;
        if (pmtWicplHead == null) {
            pmtWicplHead = n;
        }
    }
    
    public final void addPol(int type, int pos, int opp, int r, int oppSq, int kingSq) {
        // skip entries that are already pending
        for (Node acc = owner.pendingPol.head; acc != null; acc = acc.getNext()) {
            OppositionKey po = (OppositionKey) acc.value;
            if ((po.side == type) && (po.pawnSquare == pos) && (po.rivalSquare == opp)
                    && (po.rank == r) && (po.oppSquare == oppSq) && (po.kingSquare == kingSq)) {
                return;
            }
        }
        Node el = owner.pendingPol.acquire();
        ((OppositionKey) el.value).side = type;
        ((OppositionKey) el.value).pawnSquare = pos;
        ((OppositionKey) el.value).rivalSquare = opp;
        ((OppositionKey) el.value).rank = r;
        ((OppositionKey) el.value).oppSquare = oppSq;
        ((OppositionKey) el.value).kingSquare = kingSq;
        if (polHead == null) {
            polHead = el;
        }
    }
    
    public final void addPcpl(int t, int[] c) {
        Node n = owner.pendingPcpl.acquire();
        ((PlacementRef) n.value).pieceType = t;
        ((PlacementRef) n.value).coordinates = c;
        if (pcplHead == null) {
            pcplHead = n;
        }
    }
    
    public final void setPendingCs(int v) {
        // Assumes the value is still unset since the last save, which restores it.
        assert (owner.pendingCs == -1);
        owner.pendingCs = v;
    }
    
    public final void setBit(int i) {
        // For i = 3 this ORs in 8; i must stay in 0 to 31 to hit a distinct int bit.
        owner.pendingBits |= (1 << i);
    }
    
    public final void markPendingFlag() {
        owner.pendingFlag = true;
    }
}
