/*
 * Holds mutable working state: three 64-entry arrays of current values, a saved copy of each,
 * three tables taken from a ForbiddenPawnSet, a block assignment with its index, a position, an
 * offset and first/last flags. reset binds the tables and zeroes everything, and saveState then
 * snapshots the current values. The fields are public, so the using code reads and writes them
 * directly.
 */
package ch.alnono.cache;

import ch.alnono.pawns.forbidden.Assignment;
import ch.alnono.pawns.forbidden.ForbiddenPawnSet;

public final class MdrcState {

    public final long[] previousValuesA = new long[64];
    public final long[] previousValuesB = new long[64];
    public final long[] previousValuesC = new long[64];

    public final long[] valuesA = new long[64];
    public final long[] valuesB = new long[64];

    public final long[] valuesC = new long[64];

    public long[] tableA;
    public long[] tableB;
    public long[] tableC;

    public Assignment block;
    public int blockIndex;

    public long position;
    public long offset;

    public boolean firstBlock;
    public boolean lastBlock;

    // copies the current values into the previous ones

    public final void saveState() {
        // Each copy covers all 64 entries, which is the fixed length of every array here.
        System.arraycopy(valuesA, 0, previousValuesA, 0, 64);
        System.arraycopy(valuesB, 0, previousValuesB, 0, 64);
        System.arraycopy(valuesC, 0, previousValuesC, 0, 64);
    }

    // resets the state for the given pawn set

    public final void reset(ForbiddenPawnSet fps, boolean firstBlock, boolean lastBlock) {
        tableA = fps.getOccupancy();
        tableB = fps.getFileMasks();
        tableC = fps.getEdgeMasks();
        this.firstBlock = firstBlock;
        this.lastBlock = lastBlock;
        position = 0;
        offset = 0;
        // Clears both the current and the saved arrays, so nothing left over from the previous
        // pawn set carries into the new one.
        for (int i = 0; i < 64; i++) {
            previousValuesA[i] = 0;
            previousValuesB[i] = 0;
            valuesA[i] = 0;
            valuesB[i] = 0;
            valuesC[i] = 0;
            previousValuesC[i] = 0;
        }
        Assignment b;
        // With no temporary pawn the index is -1; otherwise it points at the last pawn in the set,
        // so three pawns give index 2.
        if ((b = fps.getTempPawn()) == null) {
            block = null;
            blockIndex = -1;
        } else {
            block = b;
            blockIndex = fps.getPawns().size() - 1;
        }
    }

    // to string

    @Override
    public final String toString() {
        return "MDRC";
    }

}
