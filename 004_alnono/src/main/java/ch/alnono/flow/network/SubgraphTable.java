/*
 * Keeps one Subgraph per mode, indexed m0 * 3 + m1, and refresh rebuilds each from a LevelTable by
 * setting the bit of every edge whose flags meet that mode's LookupTable.SIZES mask. Slot 0 holds
 * Subgraph.EMPTY and is never cleared or rebuilt.
 */
package ch.alnono.flow.network;

import ch.alnono.search.model.LevelTable;
import ch.alnono.search.model.LookupTable;
import ch.alnono.search.model.ModeTable;

public final class SubgraphTable {

    public Subgraph [] nodes = new Subgraph[LookupTable.SIZE_COUNT];
    private int [] bounds;

    public SubgraphTable (int h0, int h1) {
        h0 = ModeTable.clamp(Integer.MAX_VALUE);
        h1 = ModeTable.clamp(Integer.MAX_VALUE);
        this.bounds = new int[] {h0, h1};
        nodes[0] = Subgraph.EMPTY;
        for (int m0 = 0; m0 <= h0; m0++) {
            for (int m1 = 0; m1 <= h1; m1++) {
                if (m0 > 0 || m1 > 0)
                    nodes[m0 * 3 + m1] = new Subgraph();
            }
        }
    }

    public final void refresh (LevelTable graph, int [] bounds) {
        // Nothing is rebuilt when both bounds stored at construction are zero; otherwise every
        // slot from 1 up is cleared first, so no bits from an earlier table remain.
        if (this.bounds[0] == 0 && this.bounds[1] == 0) {
            return;
        }
        else {
            for (int mode = 1; mode < this.nodes.length; mode++) {
                this.nodes[mode].bits.clear();
            }
        }

        InEdge edge;
        Subgraph nextGraph;

        // The argument bounds cap each coordinate at 2, so modes stay within 0..8; bounds {1, 2}
        // fill modes 1, 2, 3, 4 and 5.
        int h0 = Math.min(2, bounds[0]);
        int h1 = Math.min(2, bounds[1]);
        for (int m0 = 0; m0 <= h0; m0++) {
            for (int m1 = 0; m1 <= h1; m1++) {
                if (m0 > 0 || m1 > 0) {
                    final int mode = m0 * 3 + m1;
                    final int mask = LookupTable.SIZES[mode];
                    nextGraph = this.nodes[mode];

                    // mark every edge whose flags fall within this mode
                    for (int edge_Index = 0; edge_Index <= graph.count; edge_Index++) {

                        if ( ( ( edge = graph.edges[edge_Index] ).flags & mask) != 0) {
                            nextGraph.bits.setBit(edge_Index);
                        }
                    }
                }
            }
        }
    }
}
