package ch.alnono.solver.core.model.graph.arcs;

import ch.alnono.solver.graph.EdgeFlags;

/**
 * Arc as seen from its target vertex: source (from) happens before to; it shares value, mask,
 * graphIds and cost with its Arc twin.
 */
public final class InArc extends Arc2.Arc {

    /**
     * Never assigned or read in this class; it is separate from the from field inherited through
     * Arc2.Arc.
     */
    public Arc2 source;

    // Path from the source vertex, null-terminated.
    public final Arc2[] entries;

    /**
     * Path holds at most 29 vertices plus the null end marker.
     */
    public InArc() {
        this.entries = new Arc2[30];
    }

    // The flags are printed only when the graph ids are not 1911.
    @Override
    public final String toString() {
        int arcFlags = this.graphIds;
        String flagSuffix = "";
        if (arcFlags != 1911) {
            final EdgeFlags flags = new EdgeFlags(arcFlags);
            flagSuffix = "[" + flags + "]";
        }
        // Prints from, the source, because this arc is seen from its target; Link prints to
        // instead.
        return "InE" + flagSuffix + "(iV: " + this.from + ". mHM: " + this.cost + ")";
    }
}
