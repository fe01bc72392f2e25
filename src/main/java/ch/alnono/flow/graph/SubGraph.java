package ch.alnono.flow.graph;

import ch.alnono.search.graph.ArcMask;

/**
 * A set of arcs, stored as bits indexed by arc number (one entry of Bound).
 */
public final class SubGraph {

    /**
     * EMPTY shares one all-ones bit set; writing to it changes it for every user.
     */
    public static final SubGraph EMPTY = new SubGraph(ArcMask.full());

    public final ArcMask mask;

    public SubGraph() {
        this.mask = ArcMask.create();
    }

    private SubGraph(ArcMask mask) {
        this.mask = mask;
    }

    @Override
    public final String toString() {
        return "SubG: \n" + this.mask;
    }
}
