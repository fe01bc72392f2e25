/*
 * Raw HashMap with an initial capacity of 8, one per cache slot.
 */
package ch.alnono.cache;

import java.util.HashMap;

final class SlotMap extends HashMap {

    // constructor

    public SlotMap() {
        super(8);
    }

}
