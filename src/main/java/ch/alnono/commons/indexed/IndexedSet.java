package ch.alnono.commons.indexed;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A list that holds each element at most once; elements keep the index they were added at.
 */
public final class IndexedSet implements Serializable {

    private final ArrayList<Object> elements;

    public IndexedSet() {
        this.elements = new ArrayList<>();
    }

    public IndexedSet(IndexedSet other) {
        this.elements = new ArrayList<>(other.elements);
    }

    public static IndexedSet empty() {
        return new IndexedSet();
    }

    public final int size() {
        return elements.size();
    }

    public final Object get(int index) {
        return elements.get(index);
    }

    public final Object set(int index, Object element) {
        return elements.set(index, element);
    }

    /**
     * Appends element unless an equal one is held already; returns whether it was added.
     */
    public final boolean add(Object element) {
        if (elements.contains(element)) {
            return false;
        }
        return elements.add(element);
    }

    public final Object remove(int index) {
        return elements.remove(index);
    }

    public final void clear() {
        elements.clear();
    }

    /**
     * Drops the element at index and all elements after it.
     */
    public final void truncate(int index) {
        if (index < elements.size()) {
            elements.subList(index, elements.size()).clear();
        }
    }

    @Override
    public int hashCode() {
        return elements.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return elements.equals(((IndexedSet) obj).elements);
    }

    @Override
    public String toString() {
        return elements.toString();
    }
}
