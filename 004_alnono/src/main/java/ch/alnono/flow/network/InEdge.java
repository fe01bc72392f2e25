/*
 * Incoming half of a directed edge, stored in the target vertex's in-edge list and sharing its
 * index with the matching OutEdge.
 */
package ch.alnono.flow.network;

import ch.alnono.commons.collections.Item;
import ch.alnono.search.model.FlagSet;

public final class InEdge
implements Item {

    /**
     * Vertex chain written by updateEdge: slot 0 is the source, then the vertices from the ideal
     * vertex along next, ending with null.
     */
    public Vertex [] children = new Vertex[30];

    public Vertex inVertex;
    public Vertex outVertex;
    public int heightMark;
    public int direction;
    public int flags;
    public int index;

    @Override
    public final String toString () {
        String flags_String = "";
        FlagSet f;
        if (this.flags != 1911) {
            f = new FlagSet(this.flags);
            flags_String = "[" + f.toString() + "]";
        }
        return "InE" + flags_String + "(iV: " + this.inVertex + ". mHM: " + this.heightMark + ")";
    }

    @Override
    public final void accept (Item i) {
        InEdge i_Cast = (InEdge) i;
        throw new UnsupportedOperationException();
    }
}
