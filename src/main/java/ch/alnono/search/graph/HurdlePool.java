package ch.alnono.search.graph;

/**
 * Shared by the two SppPools of an engine: the moves each side has spent on its lines.
 */
public final class HurdlePool {

    public final int[] spent = new int[2];

    /** The pools of the two sides (each registers itself), whose nodes BlockingTable reads. */
    public final SppPool[] pools = new SppPool[2];

    /**
     * The moves queued by ChannelRouter (through SppPool.queue): a mover's move onto a target
     * node's square, the squares the move passes and the graph ids it is queued for. The queue is
     * emptied when the pools are reset for a new graph.
     */
    public final java.util.List<Hurdle> queued = new java.util.ArrayList<>();

    public static final class Hurdle {
        public final Spp target;
        public final Spp mover;
        public final long path;
        public final int mask;

        Hurdle(Spp target, Spp mover, long path, int mask) {
            this.target = target;
            this.mover = mover;
            this.path = path;
            this.mask = mask;
        }
    }

    public final void add(Spp target, Spp mover, long path, int mask) {
        queued.add(new Hurdle(target, mover, path, mask));
    }

    public final void clear() {
        spent[0] = 0;
        spent[1] = 0;
    }
}
