package ch.alnono.search.graph;

/**
 * Shared by the two SppPools of an engine: the moves each side has spent on its lines, and the
 * hurdles (queued) that BlockingTable groups.
 */
public final class HurdlePool {

    /**
     * Indexed by side, 0 and 1.
     */
    public final int[] spent = new int[2];

    /** The pools of the two sides (each registers itself), whose nodes BlockingTable reads. */
    public final SppPool[] pools = new SppPool[2];

    /**
     * The moves queued by ChannelRouter (through SppPool.queue): a mover's one move onto its node's
     * square that passes a target node's square, so the target's arrival waits for it; path holds the
     * squares past the target's square on the way (and beyond), mask the graph ids it is queued for.
     * Each hurdle has a number (its bit): the target's blockers and the mover's mask0 hold it, the
     * mover's achSq its path. The queue is emptied when the pools are reset for a new graph.
     */
    public final java.util.List<Hurdle> queued = new java.util.ArrayList<>();

    public static final class Hurdle {
        public final Spp target;
        public final Spp mover;
        public final long path;
        public final long bit;
        public int mask;

        Hurdle(Spp target, Spp mover, long path, long bit, int mask) {
            this.target = target;
            this.mover = mover;
            this.path = path;
            this.bit = bit;
            this.mask = mask;
        }
    }

    /** A move queued again for the same nodes keeps its number and adds the graph ids. */
    public final void add(Spp target, Spp mover, long path, int mask) {
        // A (target, mover) pair is queued at most once. A repeat only widens mask and does not
        // add its path to the mover's achSq.
        for (Hurdle hurdle : queued) {
            if (hurdle.target == target && hurdle.mover == mover) {
                hurdle.mask |= mask;
                return;
            }
        }
        // The number is the hurdle's position in the queue. The third hurdle gets 1L << 2, which
        // is 4.
        long bit = 1L << queued.size();
        target.blockers.bits |= bit;
        mover.mask0 |= bit;
        mover.achSq.squares |= path;
        queued.add(new Hurdle(target, mover, path, bit, mask));
    }

    public final void clear() {
        // Only the spent counts are reset here; queued is left as it is.
        spent[0] = 0;
        spent[1] = 0;
    }
}
