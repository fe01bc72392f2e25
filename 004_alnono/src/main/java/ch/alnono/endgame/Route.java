/*
 * Pairs two Vertex endpoints with an int whose bits are printed through FlagSet, and accept copies
 * from, to and graphId out of this route into the Route it is handed.
 */
package ch.alnono.endgame;

import ch.alnono.commons.collections.Item;
import ch.alnono.search.model.FlagSet;
import ch.alnono.flow.network.Vertex;

public final class Route implements Item {

    public Vertex from;
    public Vertex to;
    public int graphId;

    protected Route() {
    }

    protected Route(Vertex from, Vertex to, int graphId) {
        this.from = from;
        this.to = to;
        this.graphId = graphId;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CES [");
        sb.append(from);
        sb.append(" hb ");
        sb.append(to);
        sb.append(", vGraphIds=");
        sb.append(new FlagSet(graphId));
        sb.append("]");
        return sb.toString();
    }

    @Override
    public final void accept(Item i) {
        // The cast throws ClassCastException for any non-Route item; data flows from this instance
        // into the argument, overwriting the target's fields.
        Route target = (Route) i;
        Route source = this;
        target.from = source.from;
        target.to = source.to;
        target.graphId = source.graphId;
    }

}
