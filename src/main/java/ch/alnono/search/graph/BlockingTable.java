package ch.alnono.search.graph;

/**
 * The SPP nodes that cannot be bypassed in each group of free moves: entries[a * 3 + b].mask has
 * the bit of each node (its number in its SppPool) that a piece can avoid only with more free
 * moves than its side has in the group of a free moves of white and b of black (a and b clamped
 * to 2). A node's spare is the number of extra moves a detour around it costs, less one
 * (TrellisSearch); a node without a detour keeps the default.
 */
public final class BlockingTable {

    /** One group's nodes. */
    public static final class Entry {
        public long mask;

        @Override
        public final String toString() {
            return "hurdles: " + Long.toBinaryString(mask);
        }
    }

    public final Entry[] entries = new Entry[Tables.SIZES.length];
    private final int[] bounds;

    public BlockingTable(int maxFirst, int maxSecond) {
        this.bounds = new int[] {Classifier.clampTwo(maxFirst), Classifier.clampTwo(maxSecond)};
        for (int i = 0; i < entries.length; i++) {
            entries[i] = new Entry();
        }
    }

    /** Collects, for each group the counts of free moves allow, the nodes that stay hurdles. */
    public final void accumulate(HurdlePool hurdles, int[] counts) {
        int maxA = Math.min(bounds[0], Classifier.clampTwo(counts[0]));
        int maxB = Math.min(bounds[1], Classifier.clampTwo(counts[1]));
        for (int i = 0; i < entries.length; i++) {
            entries[i].mask = 0L;
        }
        for (int a = 0; a <= maxA; a++) {
            for (int b = 0; b <= maxB; b++) {
                long mask = 0L;
                for (int side = 0; side <= 1; side++) {
                    SppPool pool = hurdles.pools[side];
                    if (pool == null) {
                        continue;
                    }
                    int free = side == 0 ? a : b;
                    for (int n = 0; n <= pool.index && n < 64; n++) {
                        Spp spp = pool.sppArray[n];
                        if (spp != null && spp.spare + 1 > free) {
                            mask |= 1L << n;
                        }
                    }
                }
                entries[a * 3 + b].mask = mask;
            }
        }
    }
}
