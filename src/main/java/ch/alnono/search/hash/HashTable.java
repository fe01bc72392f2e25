/*
 * A 256-slot table whose low and high key arrays start at -1, and whose slots each get their own
 * TimeWindow with all four arrival and departure fields set to 0.
 */
package ch.alnono.search.hash;

import ch.alnono.flow.network.TimeWindow;

public final class HashTable {
    private int[] lowKeys;
    private int[] highKeys;
    private TimeWindow[] slots;

    public HashTable() {
        this.lowKeys = new int[256];
        this.highKeys = new int[256];
        this.slots = new TimeWindow[256];
        for (int i = 0; i < 256; i++) this.slots[i] = new TimeWindow();
        for (int i = 0; i < 256; i++) { lowKeys[i] = -1; highKeys[i] = -1;
            slots[i].wArrival = 0; slots[i].wDeparture = 0; slots[i].bArrival = 0; slots[i].bDeparture = 0; }
    }
}
