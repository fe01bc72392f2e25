/*
 * Holds an edge from one vertex to another plus an int bitmask of graph ids; toString prints the
 * mask through GraphIdSet, and copyTo lets another instance take over all three fields.
 */
package ch.alnono.graph.solver;

import ch.alnono.commons.util.Copyable;
import ch.alnono.engine.graph.model.structure.GraphIdSet;
import ch.alnono.engine.graph.model.structure.elements.Vertex;

// Edge between two vertices, restricted to a set of graph ids.
public final class CesEdge implements Copyable {

    // Graph ids this edge belongs to.
    public int graphIds;

    public Vertex from;
    public Vertex to;

    /**
     * Leaves from and to null and graphIds 0 until copyTo or direct field writes fill them.
     */
    protected CesEdge() {
    }

    protected CesEdge(Vertex from, Vertex to, int graphIds) {
        this.from = from;
        this.to = to;
        this.graphIds = graphIds;
    }

    @Override
    public final String toString() {
        return "CES [" + this.from + " hb " + this.to + ", vGraphIds=" + new GraphIdSet(this.graphIds) + "]";
    }

    @Override
    public final void copyTo(Copyable to) {
        // A target that is not a CesEdge throws ClassCastException; the vertex references are
        // shared, not cloned.
        CesEdge target = (CesEdge) to;

        target.from = this.from;
        target.to = this.to;
        target.graphIds = this.graphIds;

    }
}
