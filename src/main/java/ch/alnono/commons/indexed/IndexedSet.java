package ch.alnono.commons.indexed;

import java.util.ArrayList;

/**
 * A list that holds each element at most once; elements keep the index they were added at.
 */
public final class IndexedSet extends ArrayList<Object> {

    public IndexedSet() {
        super();
    }

    public IndexedSet(IndexedSet other) {
        super(other);
    }

    public static IndexedSet empty() {
        return new IndexedSet();
    }

    /**
     * Appends element unless an equal one is held already; returns whether it was added.
     */
    @Override
    public boolean add(Object element) {
        // contains scans with equals, so each add costs time linear in size.
        if (contains(element)) {
            return false;
        }
        return super.add(element);
    }

    /**
     * Drops the element at index and all elements after it.
     */
    public void truncate(int index) {
        // An index at or past size drops nothing; a negative index makes subList throw
        // IndexOutOfBoundsException.
        if (index < size()) {
            subList(index, size()).clear();
        }
    }
}
