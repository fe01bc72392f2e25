/*
 * Holds 256 SearchUtils slots, two cursors and a history list; the constructor leaves every slot
 * null, the history empty and both cursors at -1.
 */
package ch.alnono.search.hash;

import ch.alnono.commons.bitset.SearchUtils;

import java.util.ArrayList;
import java.util.List;

public final class SearchBuffer {
    private SearchUtils[] slots;
    private int cursorA;
    private int cursorB;
    private List history;

    public SearchBuffer() {
        this.history = new ArrayList();
        this.slots = new SearchUtils[256];
        this.cursorA = -1; this.cursorB = -1; history.clear();
        for (int i = 0; i < slots.length; i++) slots[i] = null;
    }
}
