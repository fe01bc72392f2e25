package ch.alnono.search.graph;

import ch.alnono.search.model.LookupTable;

/**
 * The group masks of LookupTable under the names the encoder uses.
 */
public final class Tables {
    /**
     * These alias LookupTable's arrays, so a write through either name is seen by both.
     */
    public final static int[] SIZES = LookupTable.SIZES;

    public final static int[][] TABLE_LOW = LookupTable.TABLE_A;

    public final static int[][] TABLE_HIGH = LookupTable.TABLE_B;
}
