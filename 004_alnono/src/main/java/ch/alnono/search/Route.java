package ch.alnono.search;

import ch.alnono.commons.board.Tables;
import ch.alnono.commons.collections.Item;

/** Route of up to 30 hops, ended by -1. */
public final class Route implements Item {

    /** Hop list (terminated by -1). */
    int[] hops = new int[30];

    long cost;

    /** Flags merged into a RouteList when the route is added. */
    long flags;

    protected Route() { }

    /** Hop labels joined by dashes. */
    @Override
    public final String toString() {
        String sig = "";

        // Stops at -1 or after 30 hops, so a full route needs no terminator.
        for (int i = 0; i < 30 && hops[i] != -1; i++) {
            if (sig.length() > 0) {
                sig += "-";
            }

            sig += Tables.label(hops[i]);
        }

        return sig;
    }

    @Override
    public final void accept(Item item) {
        Route src = (Route)item;

        // Merging routes is not supported; this call always throws.
        throw new UnsupportedOperationException();
    }
}
