package ch.alnono.flow.graph;

/**
 * A set of arcs, stored as bits indexed by arc number.
 */
public final class SubGraph {

    /**
     * EMPTY shares one all-ones bit set; writing to it changes it for every user.
     */
    public static final SubGraph EMPTY = new SubGraph(BitSet192.createEmpty());

    public final BitSet192 arcs;

    public SubGraph() {
        this.arcs = BitSet192.create();
    }

    private SubGraph(BitSet192 arcs) {
        this.arcs = arcs;
    }

    @Override
    public final String toString() {
        return "SubG: \n" + this.arcs;
    }
}
