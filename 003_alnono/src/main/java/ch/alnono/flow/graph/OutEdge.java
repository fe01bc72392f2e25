package ch.alnono.flow.graph;

import ch.alnono.commons.indexed.Copyable;
import ch.alnono.solver.graph.EdgeFlags;

/**
 * Arc as seen from its source vertex; owner is the source.
 */
public final class OutEdge implements Copyable {

    public Vertex owner;

    public int index;

    public Vertex outVertex;

    public int kind;

    public int mask;

    public int matchMark;

    public OutEdge() {
    }

    // The flags are printed only when the mask is not 1911.
    @Override
    public final String toString() {
        int arcFlags = this.mask;
        String flagSuffix = "";
        if (arcFlags != 1911) {
            final EdgeFlags flags = new EdgeFlags(arcFlags);
            flagSuffix = "[" + flags + "]";
        }
        return "OutE" + flagSuffix + "(oV: " + this.outVertex + ". mHM: " + this.matchMark + ")";
    }

    @Override
    public final void copyTo(final Copyable target) {
        // Edges live in pools and are never copied.
        throw new UnsupportedOperationException();
    }
}
