package ch.alnono.flow.graph;

import ch.alnono.commons.indexed.Copyable;
import ch.alnono.solver.graph.EdgeFlags;

/**
 * Arc as seen from its target vertex; it shares index, mask, kind and mark with its OutEdge twin.
 */
public final class InEdge implements Copyable {

    public Vertex inVertex;

    public int mask;

    public int index;

    public Vertex outVertex;

    public int kind;

    // Path from the source vertex, null-terminated.
    public final Vertex[] vertices;

    public int matchMark;

    /**
     * Path holds at most 29 vertices plus the null end marker.
     */
    public InEdge() {
        this.vertices = new Vertex[30];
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
        return "InE" + flagSuffix + "(iV: " + this.inVertex + ". mHM: " + this.matchMark + ")";
    }

    @Override
    public final void copyTo(final Copyable target) {
        // Edges live in pools and are never copied.
        throw new UnsupportedOperationException();
    }
}
