package ch.alnono.solver.core.model.graph.arcs;

import ch.alnono.commons.indexed.Copyable;
import ch.alnono.solver.graph.EdgeFlags;

/**
 * Arc as seen from its source vertex; from is the source: from happens at least cost half-moves
 * before to (target). Arc2 keeps them as Arc2.Arc (leaving) and InArc (entering).
 */
public class Link implements Copyable {

    public Arc2 from;

    /** The number of the arc in its ArcSet, -1 when it has none. */
    public int value = -1;

    public Arc2 to;
    public Arc2 target;

    /** The twin arc kept in the inArcs of to. */
    public InArc twin;

    /** Cause bits (1 by path, 2 by capture, 4/8 road blocks, 32 check, 64/128 pressure). */
    public int mask;

    /** Graphs (Tables.SIZES bits) in which the arc holds. */
    public int graphIds;

    /**
     * Per the class comment, the least number of half-moves from from to to; both toString methods
     * print it as mHM.
     */
    public int cost;

    public Link() {
    }

    // The flags are printed only when the graph ids are not 1911.
    @Override
    public String toString() {
        int arcFlags = this.graphIds;
        String flagSuffix = "";
        if (arcFlags != 1911) {
            final EdgeFlags flags = new EdgeFlags(arcFlags);
            flagSuffix = "[" + flags + "]";
        }
        // Mirrors InArc.toString but prints the target vertex, since this arc is seen from its
        // source.
        return "OutE" + flagSuffix + "(oV: " + this.to + ". mHM: " + this.cost + ")";
    }

    /**
     * Final, so no subclass can make copying work: every copyTo call on a Link throws.
     */
    @Override
    public final void copyTo(final Copyable target) {
        // Edges live in pools and are never copied.
        throw new UnsupportedOperationException();
    }
}
