package ch.alnono.search;

import java.util.ArrayList;

public final class RouteList extends ArrayList {

    /** Aggregate flags across contained routes. */
    public long flags;

    public RouteList() {
        super(20);
    }

    /** Add route & merge its flags. */
    public final boolean addRoute(Route route) {
        // Flags are ORed in and only cleared by clear, so removing a route leaves its bits set.
        flags |= route.flags;

        return super.add(route);
    }

    /** Clear underlying list & reset flags. */
    @Override
    public final void clear() {
        flags = 0;

        super.clear();
    }

    /** Adds a route; the element must be a Route. */
    @Override
    public final boolean add(Object route) {
        // Every generic add goes through addRoute, so flags stay merged; a non-Route element
        // throws ClassCastException.
        return addRoute((Route)route);
    }
}
