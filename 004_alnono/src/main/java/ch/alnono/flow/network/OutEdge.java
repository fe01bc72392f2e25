/*
 * Outgoing half of a directed edge, kept in the source vertex's out-edge list and sharing its
 * index with the matching InEdge.
 */
package ch.alnono.flow.network;

import ch.alnono.commons.collections.Item;
import ch.alnono.search.model.FlagSet;

public final class OutEdge
implements Item {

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
        // Flags of 1911, the value linkSource assigns, print no flag list; any other value is
        // rendered through FlagSet.
        if (this.flags != 1911) {
            f = new FlagSet(this.flags);
            flags_String = "[" + f.toString() + "]";
        }
        return "OutE" + flags_String + "(oV: " + this.outVertex + ". mHM: " + this.heightMark + ")";
    }

    @Override
    public final void accept (Item i) {
        OutEdge i_Cast = (OutEdge) i;
        throw new UnsupportedOperationException();
    }
}
