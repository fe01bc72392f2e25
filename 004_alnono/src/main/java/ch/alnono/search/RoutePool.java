package ch.alnono.search;

/** Pool of 100 reusable routes; new ones are allocated once it is used up. */
public final class RoutePool {

    /**
     * Routes in the pool are reused; acquire returns fresh objects only after all 100 have been
     * handed out.
     */
    private final Route[] pool = new Route[100];

    private int top;

    protected RoutePool() {

        for (int i = 0; i < pool.length; i++) {
            pool[i] = new Route();
        }
    }

    protected final void reset() {
        // Top starts at -1 so the next acquire returns pool[0]; reset must run before first use,
        // because a new pool starts at 0.
        top = -1;
    }

    /**
     * Retrieve (or allocate) a Route with its first hops cleared.
     *
     * @param count      number of hops to clear
     * @return           reused or newly allocated route
     */
    protected final Route acquire(final int count) {
        Route item;

        // Allocated routes beyond the pool are cleared the same way as pooled ones.
        if (top == pool.length - 1) {
            item = new Route();
        } else {
            item = pool[++top];
        }

        // Only the first count hops are cleared; later ones keep values from earlier use.
        for (int i = 0, len = count; i < len; i++) {
            item.hops[i] = -1;
        }

        item.cost = 0;
        item.flags = 0;

        return item;
    }
}
