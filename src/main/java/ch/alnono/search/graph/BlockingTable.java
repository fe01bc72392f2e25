package ch.alnono.search.graph;

/**
 * The hurdles (HurdlePool's queued moves, by number) that apply in each group of free moves:
 * entries[a * 3 + b].mask has the bit of each hurdle queued for a graph of the group of a free moves
 * of white and b of black (a and b clamped to 2), as Bound holds the arcs of each group.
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

    /**
     * One entry per group, at index a * 3 + b, with the same layout as Tables.SIZES.
     */
    public final Entry[] entries = new Entry[Tables.SIZES.length];
    private final int[] bounds;

    public BlockingTable(int maxFirst, int maxSecond) {
        // Clamped once here, so accumulate can compare them directly with the clamped counts.
        this.bounds = new int[] {Classifier.clampTwo(maxFirst), Classifier.clampTwo(maxSecond)};
        for (int i = 0; i < entries.length; i++) {
            entries[i] = new Entry();
        }
    }

    /** Collects, for each group the counts of free moves allow, the hurdles queued for its graph. */
    public final void accumulate(HurdlePool hurdles, int[] counts) {
        // Only groups up to both the built bound and the current count are filled. Bounds of 2
        // with counts {1, 5} fill a = 0..1 and b = 0..2.
        int maxA = Math.min(bounds[0], Classifier.clampTwo(counts[0]));
        int maxB = Math.min(bounds[1], Classifier.clampTwo(counts[1]));
        for (int i = 0; i < entries.length; i++) {
            // Every entry is zeroed first, so groups outside the range read as having no hurdles
            // instead of keeping the previous call's bits.
            entries[i].mask = 0L;
        }
        for (int a = 0; a <= maxA; a++) {
            for (int b = 0; b <= maxB; b++) {
                int group = Tables.SIZES[a * 3 + b];
                long mask = 0L;
                for (HurdlePool.Hurdle hurdle : hurdles.queued) {
                    // A hurdle counts for a group when its graph ids share a bit with the group's
                    // mask.
                    if ((hurdle.mask & group) != 0) {
                        mask |= hurdle.bit;
                    }
                }
                entries[a * 3 + b].mask = mask;
            }
        }
    }
}
