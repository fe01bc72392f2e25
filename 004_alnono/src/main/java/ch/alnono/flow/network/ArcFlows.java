/*
 * Holds four 64-bit sets of parent indices linked to a vertex by flow, split into own versus
 * opposite block and arrival versus departure side. Vertex.updateEdge sets their bits, and clear
 * and accept work on the bits inside the existing LongBits holders, so those holders are never
 * replaced after construction.
 */
package ch.alnono.flow.network;

import ch.alnono.commons.collections.Item;
import ch.alnono.commons.bitset.LongBits;

public final class ArcFlows
implements Item {
    
    public LongBits oppArrivals;
    public LongBits oppDepartures;
    public LongBits ownArrivals;
    public LongBits ownDepartures;

    /**
     * Starts every set empty, which is how Vertex builds its flow records; the public constructor
     * instead starts with every bit set.
     */
    public static ArcFlows newEmpty () {
        return new ArcFlows(LongBits.ofZero(), LongBits.ofZero(), LongBits.ofZero(), LongBits.ofZero());
    }

    public ArcFlows () {
        this.ownArrivals = LongBits.ofAllOnes();
        this.ownDepartures = LongBits.ofAllOnes();
        this.oppArrivals = LongBits.ofAllOnes();
        this.oppDepartures = LongBits.ofAllOnes();
    }

    private ArcFlows (LongBits own_Arrivals, LongBits own_Departures, LongBits opp_Arrivals, LongBits opp_Departures) {
        this.ownArrivals = own_Arrivals;
        this.ownDepartures = own_Departures;
        this.oppArrivals = opp_Arrivals;
        this.oppDepartures = opp_Departures;
    }

    public final void clear () {
        this.ownArrivals.bits = 0L;
        this.ownDepartures.bits = 0L;
        this.oppArrivals.bits = 0L;
        this.oppDepartures.bits = 0L;
    }

    @Override
    public final String toString () {
        return "own.arr: " + this.ownArrivals.toString() + '\n'
            + "own.dep: " + this.ownDepartures.toString() + '\n'
            + "opp.arr: " + this.oppArrivals.toString() + '\n'
            + "opp.dep: " + this.oppDepartures.toString();
    }

    /**
     * Copies this object's four bit values into the argument's own holders; any argument that is
     * not an ArcFlows fails the cast.
     */
    @Override
    public final void accept (Item i) {
        ArcFlows i_Cast = (ArcFlows) i;
        ArcFlows this_Tail = this;

        i_Cast.ownArrivals.bits = this_Tail.ownArrivals.bits;
        i_Cast.ownDepartures.bits = this_Tail.ownDepartures.bits;
        i_Cast.oppArrivals.bits = this_Tail.oppArrivals.bits;
        i_Cast.oppDepartures.bits = this_Tail.oppDepartures.bits;
    }

}
