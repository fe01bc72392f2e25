package ch.alnono.engine.proof.model.graph.bounds;

import ch.alnono.flow.graph.SubGraph;
import ch.alnono.search.graph.ArcSet;
import ch.alnono.search.graph.Classifier;
import ch.alnono.solver.core.model.graph.arcs.InArc;
import ch.alnono.solver.graph.PatternTables;

/**
 * Holds one arc set per block-size index, where index is a*3+b for left and right sizes of 0 to 2.
 */
public final class Bound {

    /**
     * Slots that the constructor does not build stay null, so each use of a slot beyond 0 depends
     * on the bounds it was built with.
     */
    public final SubGraph[] entries = new SubGraph[PatternTables.blockSizeCount];
    private final int[] bounds;

    public Bound(final int leftPattern, final int rightPattern) {
        final int maxLeft = Classifier.clampTwo(leftPattern);
        final int maxRight = Classifier.clampTwo(rightPattern);
        // Keeps the clamped left and right maxima; accumulate reads them only to return early when
        // both are zero.
        this.bounds = new int[]{maxLeft, maxRight};
        // Slot 0 (a=0, b=0) is the shared all-ones subgraph and is never cleared or refilled.
        this.entries[0] = SubGraph.EMPTY;
        for (int a = 0; a <= maxLeft; a++) {
            for (int b = 0; b <= maxRight; b++) {
                if (a > 0 || b > 0) {
                    // Example: a=2, b=1 goes to slot 7; the array must hold at least 9 slots for
                    // a=b=2.
                    this.entries[a * 3 + b] = new SubGraph();
                }
            }
        }
    }

    // For each block size within the given bounds, marks the arcs whose graph ids match it.
    public final void accumulate(final ArcSet levelTable, final int[] bounds) {
        // With both bounds zero only slot 0 exists, and later slots may be null.
        if (this.bounds[0] == 0 && this.bounds[1] == 0) {
            return;
        }
        // Every slot from 1 up that was built in the constructor is cleared.
        for (int i = 1; i < this.entries.length; i++) {
            if (this.entries[i] != null) {
                this.entries[i].mask.clear();
            }
        }
        // The caller's bounds, each capped at 2, choose which slots are filled, so idx stays at
        // most 2*3+2 = 8.
        final int maxA = Math.min(2, bounds[0]);
        final int maxB = Math.min(2, bounds[1]);
        for (int a = 0; a <= maxA; a++) {
            for (int b = 0; b <= maxB; b++) {
                if (a > 0 || b > 0) {
                    final int idx = a * 3 + b;
                    // A slot receives arc i when the arc's graphIds share at least one bit with
                    // that slot's block-size mask.
                    final int bitMask = PatternTables.blockSizes[idx];
                    final SubGraph sg = this.entries[idx];
                    // The loop includes size itself, the last arc number used.
                    for (int i = 0; i <= levelTable.size; i++) {
                        final InArc edge = levelTable.arcs[i];
                        if ((edge.graphIds & bitMask) != 0) {
                            sg.mask.add(i);
                        }
                    }
                }
            }
        }
    }
}
