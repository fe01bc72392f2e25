package ch.alnono.search.graph;

import ch.alnono.search.model.ModeTable;

/**
 * The groups by number of free moves ({@link ModeTable}) under the names the engine uses.
 */
public final class Classifier extends ModeTable {

    /** The group mask (a bit of Tables.SIZES) of the two counts. */
    public static int lookupIndex(int xn, int xp) {
        // Gives the same result as classify; both forward to ModeTable.lookup.
        return lookup(xn, xp);
    }

    /** The bucket 0..2 of a count. */
    public static int lookupIndex(int x) {
        return clamp(x);
    }

    public static int clampTwo(int x) {
        return clamp(x);
    }

    public static int classify(int xn, int xp) {
        return lookup(xn, xp);
    }

    public int pickBucket(int side, int count) {
        // pickBucket and indexOf make the same call and return the same value.
        return computeFor(side, count);
    }

    public int indexOf(int side, int count) {
        return computeFor(side, count);
    }

    public int lookupMin(int side, int a, int b) {
        return evaluate(side, a, b);
    }

    /** The group index 0..8 of the two counts under the thresholds. */
    public int bucketIndex(int xn, int xp) {
        return computeValue(xn, xp);
    }
}
