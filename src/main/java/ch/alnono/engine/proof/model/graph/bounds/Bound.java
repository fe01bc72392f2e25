package ch.alnono.engine.proof.model.graph.bounds;

import ch.alnono.search.graph.ArcMask;
import ch.alnono.search.graph.ArcSet;
import ch.alnono.search.graph.Classifier;
import ch.alnono.search.graph.Tables;

/**
 * The arcs of the SPP graph that hold in each group of free moves: entries[a * 3 + b].mask is the
 * set of arcs (by ArcSet number) whose graphs include the group of a free moves of white and b of
 * black (a and b clamped to 2, Tables.SIZES). Group 0 (no free move at all) holds every arc.
 */
public final class Bound {

    /** One group's arcs. */
    public static final class Entry {
        public final ArcMask mask;

        Entry(ArcMask mask) {
            this.mask = mask;
        }

        @Override
        public final String toString() {
            return "arcs: " + mask;
        }
    }

    public final Entry[] entries = new Entry[Tables.SIZES.length];
    private final int[] bounds;

    public Bound(int maxFirst, int maxSecond) {
        this.bounds = new int[] {Classifier.clampTwo(maxFirst), Classifier.clampTwo(maxSecond)};
        entries[0] = new Entry(ArcMask.full());
        for (int a = 0; a <= 2; a++) {
            for (int b = 0; b <= 2; b++) {
                if (a > 0 || b > 0) {
                    entries[a * 3 + b] = new Entry(new ArcMask());
                }
            }
        }
    }

    /** Collects, for each group the counts of free moves allow, the arcs holding in it. */
    public final void accumulate(ArcSet arcs, int[] counts) {
        if (bounds[0] == 0 && bounds[1] == 0) {
            return;
        }
        for (int i = 1; i < entries.length; i++) {
            entries[i].mask.clear();
        }
        int maxA = Math.min(bounds[0], Classifier.clampTwo(counts[0]));
        int maxB = Math.min(bounds[1], Classifier.clampTwo(counts[1]));
        for (int a = 0; a <= maxA; a++) {
            for (int b = 0; b <= maxB; b++) {
                if (a > 0 || b > 0) {
                    int group = a * 3 + b;
                    ArcMask mask = entries[group].mask;
                    for (int i = 0; i <= arcs.size; i++) {
                        if ((arcs.arcs[i].graphIds & Tables.SIZES[group]) != 0) {
                            mask.add(i);
                        }
                    }
                }
            }
        }
    }
}
