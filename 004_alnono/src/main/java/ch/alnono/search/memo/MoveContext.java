/*
 * Reusable state for SapTable.search. attackedA, attackedB and pinnedC hold each square's
 * current-layer masks, and checksD, checksE and pinsF hold the next layer's, which copyMasks moves
 * over between layers. The constructor reads the owner's generator lists once. reset prepares a
 * new search by zeroing all masks and both flags and setting strict.
 */
package ch.alnono.search.memo;

import java.util.List;

final class MoveContext {
    private SapTable owner;
    final long[] attackedA;
    final long[] attackedB;
    long[] pinnedC;
    final long[] checksD;
    final long[] checksE;
    long[] pinsF;
    long activeMask;
    long changedMask;
    private List fingerprint;
    long[] moveLists;
    long[] blockMasks;
    long[] guardMasks;
    boolean strict;
    
    MoveContext(SapTable matrix) {
        super();
        this.owner = matrix;
        this.attackedA = new long[64];
        this.attackedB = new long[64];
        this.checksD = new long[64];
        this.checksE = new long[64];
        this.pinsF = new long[64];
        this.pinnedC = new long[64];
        this.fingerprint = matrix.generator.getMoves();
        this.moveLists = matrix.generator.getFileMasks();
        this.blockMasks = matrix.generator.getRankMasks();
        this.guardMasks = matrix.generator.getAntiDiagonalMasks();
    }
    
    final void copyMasks() {
        // checksD feeds attackedA, checksE feeds attackedB, and pinsF feeds pinnedC, matching the
        // roles search gives them.
        System.arraycopy(this.checksD, 0, this.attackedA, 0, 64);
        System.arraycopy(this.checksE, 0, this.attackedB, 0, 64);
        System.arraycopy(this.pinsF, 0, this.pinnedC, 0, 64);
    }
    
    /**
     * strict switches on the stricter target test in search.
     */
    final void reset(boolean p) {
        this.strict = p;
        this.changedMask = 0L;
        this.activeMask = 0L;
        for (int i = 0; i < 64; ++i) {
            this.attackedA[i] = 0L;
            this.attackedB[i] = 0L;
            this.checksD[i] = 0L;
            this.checksE[i] = 0L;
            this.pinsF[i] = 0L;
            this.pinnedC[i] = 0L;
        }
    }
    
    @Override
    public final String toString() {
        return "MDRC [fp=" + this.fingerprint +"]";
    }
}
