package ch.alnono.flow.graph;

import ch.alnono.solver.graph.AttackLookup;
import ch.alnono.solver.graph.LevelTable;
import ch.alnono.solver.graph.PatternTables;

/**
 * Holds one arc set per block-size index, where index is a*3+b for left and right sizes of 0 to 2.
 */
public final class SubGraphTable {

    public final SubGraph[] subGraphs = new SubGraph[PatternTables.blockSizeCount];
    private final int[] bounds;

    public SubGraphTable(final int leftPattern, final int rightPattern) {
        // Both bounds come from the same lookup, so the left and right bounds are always equal.
        final int maxLeft = AttackLookup.lookup(Integer.MAX_VALUE);
        final int maxRight = AttackLookup.lookup(Integer.MAX_VALUE);
        this.bounds = new int[]{maxLeft, maxRight};
        // Slot 0 (a=0, b=0) is the shared all-ones subgraph and is never cleared or refilled.
        this.subGraphs[0] = SubGraph.EMPTY;
        for (int a = 0; a <= maxLeft; a++) {
            for (int b = 0; b <= maxRight; b++) {
                if (a > 0 || b > 0) {
                    // Example: a=2, b=1 goes to slot 7; the array must hold at least 9 slots for
                    // a=b=2.
                    this.subGraphs[a * 3 + b] = new SubGraph();
                }
            }
        }
    }

    // For each block size within the given bounds, marks the arcs whose mask matches it.
    public final void collectMatches(final LevelTable levelTable, final int[] bounds) {
        // With both bounds zero only slot 0 exists, and later slots may be null.
        if (this.bounds[0] == 0 && this.bounds[1] == 0) {
            return;
        }
        // Every slot from 1 up is cleared, so all of them must have been built in the constructor.
        for (int i = 1; i < this.subGraphs.length; i++) {
            this.subGraphs[i].arcs.clear();
        }
        final int maxA = Math.min(2, bounds[0]);
        final int maxB = Math.min(2, bounds[1]);
        for (int a = 0; a <= maxA; a++) {
            for (int b = 0; b <= maxB; b++) {
                if (a > 0 || b > 0) {
                    final int idx = a * 3 + b;
                    final int bitMask = PatternTables.blockSizes[idx];
                    final SubGraph sg = this.subGraphs[idx];
                    // The loop includes count itself, since arc indices start at 1 and count is
                    // the last one used.
                    for (int i = 0; i <= levelTable.count; i++) {
                        final InEdge edge = levelTable.forwardEdges[i];
                        if ((edge.mask & bitMask) != 0) {
                            sg.arcs.set(i);
                        }
                    }
                }
            }
        }
    }
}
