/*
 * Scratch state for one propagation run. It holds three per-square mask arrays for the current
 * pass, copies of them from the previous pass, bitmasks accumulated over the run, and masks taken
 * from a MoveGenerator. reset must be called before a run, because it clears every array and
 * bitmask and loads the generator's masks; saveState then copies the current arrays over the saved
 * ones before each later pass.
 */
package ch.alnono.search;

import ch.alnono.chess.rules.moves.MoveGenerator;
import ch.alnono.search.memo.SapTable;

import java.util.List;

final class PropagationState {

    final long[] savedZeros = new long[64];
    final long[] savedOnes = new long[64];
    final long[] savedUnknown = new long[64];
    final long[] zeros = new long[64];
    final long[] ones = new long[64];
    final long[] unknown = new long[64];

    long doneMask;
    long hintMask;
    long changedMask;
    private List fixedPaths;
    long[] linkMasks;
    long[] lowMasks;
    long[] highMasks;
    SapTable layer;
    int minDepth;
    int maxDepth;



    /**
     * Copies all 64 entries of each current array into its saved counterpart, so the next pass can
     * intersect with and compare against them.
     */
    final void saveState() {
        System.arraycopy(this.zeros, 0, this.savedZeros, 0, 64);
        System.arraycopy(this.ones, 0, this.savedOnes, 0, 64);
        System.arraycopy(this.unknown, 0, this.savedUnknown, 0, 64);
    }

    @Override
    public final String toString() {
        return "MinMoveRecContext [fixedPaths=" + this.fixedPaths + "]";
    }


    boolean reversed;

    /**
     * minDepth and maxDepth receive square numbers from the caller and are compared with move
     * endpoints, not with pass counts.
     */
    public final void reset(
            int minDepth,
            int maxDepth,
            MoveGenerator zobristLayer,
            SapTable zobristTbl,
            boolean reversed
            ) {

        this.reversed = reversed;

        this.doneMask = 0x00L;
        this.hintMask = 0x00L;
        this.changedMask = 0x00L;

        this.fixedPaths = zobristLayer.getMoves();
        this.linkMasks = zobristLayer.getFileMasks();
        this.lowMasks = zobristLayer.getRankMasks();
        this.highMasks = zobristLayer.getAntiDiagonalMasks();

        this.minDepth = minDepth;
        this.maxDepth = maxDepth;

        this.layer = zobristTbl;

        for (int index = 0; index < 64; index++) {
            savedZeros[index] = 0x00L;
            savedOnes[index] = 0x00L;
            zeros[index] = 0x00L;
            ones[index] = 0x00L;
            savedUnknown[index] = 0x00L;
            unknown[index] = 0x00L;
        }
    }

}
