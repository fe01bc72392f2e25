/*
 * Holds four 64-bit bit masks, an arrival and a departure for each of the w and b pairs, with
 * value equality over all four and an accept that copies them into another TimeWindow.
 */
package ch.alnono.flow.network;

import ch.alnono.commons.collections.Item;
import ch.alnono.commons.bitset.LongBits;

public class TimeWindow
implements Item {

    public long wArrival;
    public long wDeparture;
    public long bArrival;
    public long bDeparture;

    @Override
    public String toString() {
        // Prints departure before arrival for each pair, unlike the field order.
        return "w.dep: " + new LongBits(this.wDeparture).toString() + '\n'
        + "w.arr: " + new LongBits(this.wArrival).toString() + '\n'
        + "b.dep: " + new LongBits(this.bDeparture).toString() + '\n'
        + "b.arr: " + new LongBits(this.bArrival).toString();
    }

    @Override
    public int hashCode () {
        final int prime = 31;
        int result = 1;
        result = prime*result + (int) (this.bArrival ^ (this.bArrival >>> 32));
        result = prime*result + (int) (this.bDeparture ^ (this.bDeparture >>> 32));
        result = prime*result + (int) (this.wArrival ^ (this.wArrival >>> 32));
        result = prime*result + (int) (this.wDeparture ^ (this.wDeparture >>> 32));
        return result;
    }

    @Override
    public boolean equals (Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing classes rather than using instanceof keeps a subclass instance unequal to a
        // plain TimeWindow, so equals stays symmetric.
        if (getClass() != obj.getClass()) {
            return false;
        }
        TimeWindow other = (TimeWindow) obj;
        if (this.bArrival != other.bArrival) {
            return false;
        }
        if (this.bDeparture != other.bDeparture) {
            return false;
        }
        if (this.wArrival != other.wArrival) {
            return false;
        }
        if (this.wDeparture != other.wDeparture) {
            return false;
        }
        return true;
    }

    @Override
    public final void accept (Item i) {
        TimeWindow i_Cast = (TimeWindow) i;
        TimeWindow this_Tail = this;

        i_Cast.wArrival = this_Tail.wArrival;
        i_Cast.wDeparture = this_Tail.wDeparture;
        i_Cast.bArrival = this_Tail.bArrival;
        i_Cast.bDeparture = this_Tail.bDeparture;
    }
}
