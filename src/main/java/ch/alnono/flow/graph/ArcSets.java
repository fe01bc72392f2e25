/*
 * Holds four 64-bit masks: arrivals and departures for an own side and for an opposite side. Each
 * mask sits in its own LongHolder2, and callers read and write its bits field directly. The public
 * constructor fills every holder from LongHolder2.allOnes(), while create() uses
 * LongHolder2.zero(). clear() sets all four masks to 0L in place, and copyTo overwrites a target's
 * four masks with this instance's, so an existing instance can be reused instead of a new one
 * being allocated.
 */
package ch.alnono.flow.graph;

import ch.alnono.commons.indexed.Copyable;
import ch.alnono.commons.indexed.bits.LongHolder2;

public final class ArcSets implements Copyable {

    public LongHolder2 ownArrivals;
    public LongHolder2 ownDepartures;
    public LongHolder2 oppArrivals;
    public LongHolder2 oppDepartures;

    public static ArcSets create() {
        return new ArcSets(LongHolder2.zero(), LongHolder2.zero(),
                LongHolder2.zero(), LongHolder2.zero());
    }

    public ArcSets() {
        this.ownArrivals = LongHolder2.allOnes();
        this.ownDepartures = LongHolder2.allOnes();
        this.oppArrivals = LongHolder2.allOnes();
        this.oppDepartures = LongHolder2.allOnes();
    }

    private ArcSets(LongHolder2 ownArrivals, LongHolder2 ownDepartures,
                    LongHolder2 oppArrivals, LongHolder2 oppDepartures) {
        this.ownArrivals = ownArrivals;
        this.ownDepartures = ownDepartures;
        this.oppArrivals = oppArrivals;
        this.oppDepartures = oppDepartures;
    }

    public final void clear() {
        // Overwrites the bits inside the existing holders rather than replacing the holders, so
        // any other reference to these holder objects also sees the cleared value.
        this.ownArrivals.bits = 0L;
        this.ownDepartures.bits = 0L;
        this.oppArrivals.bits = 0L;
        this.oppDepartures.bits = 0L;
    }

    @Override
    public final String toString() {
        return "own.arr: " + this.ownArrivals.toString() + "\n" +
                "own.dep: " + this.ownDepartures.toString() + "\n" +
                "opp.arr: " + this.oppArrivals.toString() + "\n" +
                "opp.dep: " + this.oppDepartures.toString();
    }

    @Override
    public final void copyTo(final Copyable target) {
        // A target that is not an ArcSets throws ClassCastException here, and a null target fails
        // with NullPointerException on the first field write below.
        final ArcSets t = (ArcSets) target;
        final ArcSets s = this;
        // Copies the values into the target's own holders, so the two stay independent.
        t.ownArrivals.bits = s.ownArrivals.bits;
        t.ownDepartures.bits = s.ownDepartures.bits;
        t.oppArrivals.bits = s.oppArrivals.bits;
        t.oppDepartures.bits = s.oppDepartures.bits;
    }
}
