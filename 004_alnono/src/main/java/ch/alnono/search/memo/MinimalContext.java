/*
 * Scratch state for SapTable's per-square flood. maskC, maskD and maskE hold each square's
 * current-layer masks, and maskF, maskG and maskH hold the next layer's. activeMask marks settled
 * squares and changedMask marks squares reached in an earlier layer. The caller points depthA and
 * depthB at rows of the owner's tables.
 */
package ch.alnono.search.memo;

import java.util.List;

final class MinimalContext {
    private SapTable owner;
    long[] maskC;
    long[] maskD;
    long[] maskE;
    long[] maskF;
    long[] maskG;
    long[] maskH;
    int[] depthA;
    int[] depthB;
    long activeMask;
    long changedMask;
    private List fingerprint;
    long[] moveLists;
    long[] blockMasks;
    long[] guardMasks;
    
    MinimalContext(SapTable matrix) {
        super();
        this.owner = matrix;
        this.maskC = new long[64];
        this.maskD = new long[64];
        this.maskF = new long[64];
        this.maskG = new long[64];
        this.maskE = new long[64];
        this.maskH = new long[64];
    }
    
    /**
     * Promotes the next-layer masks F, G and H to the current C, D and E; propagate calls it at
     * the start of every layer after the first.
     */
    final void copyMasks() {
        System.arraycopy(this.maskF, 0, this.maskC, 0, 64);
        System.arraycopy(this.maskG, 0, this.maskD, 0, 64);
        System.arraycopy(this.maskH, 0, this.maskE, 0, 64);
    }
    
    /**
     * Must run before any flood, because the constructor leaves these lists null.
     */
    final void loadLists() {
        this.fingerprint = owner.generator.getMoves();
        this.moveLists = owner.generator.getFileMasks();
        this.blockMasks = owner.generator.getRankMasks();
        this.guardMasks = owner.generator.getAntiDiagonalMasks();
    }
    
    /**
     * Zeroes both flags and all six mask arrays but keeps the loaded lists and the depth rows.
     */
    final void clear() {
        this.changedMask = 0L;
        this.activeMask = 0L;
        for (int i = 0; i < 64; ++i) {
            this.maskC[i] = 0L;
            this.maskD[i] = 0L;
            this.maskF[i] = 0L;
            this.maskG[i] = 0L;
            this.maskH[i] = 0L;
            this.maskE[i] = 0L;
        }
    }
    
    @Override
    public final String toString() {
        return "MMRC [fp=" + this.fingerprint +"]";
    }
}
