/*
 * A fixed-capacity stack of ints backed by an array and a top index, where top is the index of the
 * last element and -1 means empty. The array never grows, so any store past capacity throws
 * ArrayIndexOutOfBoundsException; push, append, add and mark all store the same way. Equality
 * compares only the used prefix, and hashing uses only the size.
 */
package ch.alnono.commons.indexed;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class IntList implements Serializable {

    private int[] data;
    private int top;

    public IntList() {
        this(10);
    }

    /**
     * Adopts the given array as a full list without copying, so later writes are shared with the
     * caller.
     */
    private IntList(int[] data) {
        this.data = data;
        this.top = this.data.length - 1;
    }

    public static IntList wrap(int[] data) {
        return new IntList(data);
    }

    public IntList(int initialSize) {
        data = new int[initialSize];
        top = -1;
    }

    /**
     * Copies the whole backing array, slots above top included.
     */
    public final IntList copy() {
        IntList result = new IntList(data.length);
        result.data = Arrays.copyOf(data, data.length);
        result.top = top;
        return result;
    }

    /**
     * Moves top only, with no bounds check and no clearing, so growing the size exposes whatever
     * values remain in the array.
     */
    public final void setSize(int i) {
        top = i - 1;
    }

    public final boolean isEmpty() {
        return top == -1;
    }

    public final int size() {
        return top + 1;
    }

    public final void push(int value) {
        data[++top] = value;
    }

    /*** @return true if value was not part of the list */
    public final boolean addUnique(int value) {

        // A linear scan through contains, so each call costs time proportional to the size.
        if (!contains(value)) {
            push(value);
            return true;
        }
        return false;
    }

    public final void pushAll(int[] values) {
        for (int i : values) {
            data[++top] = i;
        }
    }

    /**
     * Popping an empty list reads data[-1] and throws.
     */
    public final int pop() {
        return data[top--];
    }

    public final void append(int value) {
        data[++top] = value;
    }

    public final boolean add(int value) {
        data[++top] = value;
        return true;
    }

    public final boolean mark(int value) {
        return add(value);
    }

    public final int get(int i) {
        return data[i];
    }

    public final void clear() {
        top = -1;
    }

    public final void sort() {
        // Boxes the used elements into a list, sorts them ascending and writes them back; slots
        // above top are untouched.
        if (size() > 1) {
            final List list = new ArrayList<>(top - 0 + 1);
            for (int i = 0; i <= top; i++) {
                list.add(data[i]);
            }
            Collections.sort(list);
            for (int i = 0; i <= top; i++) {
                data[i] = (int) list.get(i);
            }
        }

    }

    public final int[] toArray() {
        // A new array of exactly size() elements.
        return Arrays.copyOf(data, top + 1);
    }

    public final boolean contains(int value) {
        for (int i = 0; i <= top; i++) {
            if (data[i] == value) return true;
        }
        return false;
    }

    public String toString() {
        final StringBuilder builder = new StringBuilder("IntL[");
        for (int i = 0; i <= top; i++) {
            if (i > 0) builder.append(",");
            builder.append(data[i]);
        }
        builder.append("]");
        return builder.toString();
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Depends only on top, which stays consistent with equals because equal lists have equal
        // top.
        result = prime * result + top;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        IntList other = (IntList) obj;
        if (top != other.top)
            return false;
        for (int i = 0; i <= top; i++) {
            if (data[i] != other.data[i])
                return false;
        }
        return true;
    }
    

}
