/*
 * Holds ints in a fixed-size array, with top marking the last used slot. push, append, add and
 * pushAll write at ++top, and pop and removeLast read from top. None of them grows the array, so
 * going past capacity throws ArrayIndexOutOfBoundsException. contains, sort, copy, toArray,
 * toString and equals look only at slots 0 through top.
 */
package ch.alnono.commons.collections;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("serial")
public class IntStack implements Serializable {

  private int[] items;
  /**
   * Index of the last used slot, so -1 means empty and size is top + 1.
   */
  private int top;

  public IntStack() {
    this(10);
  }

  /**
   * Adopts the given array as is and counts every slot as used, so a length-3 array gives size 3.
   */
  private IntStack(int[] itemz) {
    items = itemz;
    this.top = items.length - 1;
  }

public static IntStack of(int[] itemz) {
	  return new IntStack(itemz);
  }

  public IntStack(int capacity) {
    items = new int[capacity];
    top = -1;
  }

  /**
   * Moves top directly and does not check it against capacity; slots that come back into use keep
   * whatever values they held.
   */
  public final void setSize(int size) {
    top = size - 1;
  }

  public final boolean isEmpty() {
    return top == -1;
  }

  /** Other name of isEmpty: nothing is pending on the stack. */
  public final boolean isComplete() {
    return isEmpty();
  }

  public final int size() {
    return top + 1;
  }

  public final void push(int item) {
    items[++top] = item;
  }

  /**
   * Checks with a linear scan. A duplicate returns false and leaves the stack unchanged.
   */
  public final boolean addIfAbsent(int val) {
    if (!this.contains(val)) {
      push(val);
      return true;
    } else {
      return false;
    }
  }

  public final void pushAll(int[] itemz) {
    for (int item : itemz) {
      items[++top] = item;
    }
  }

  public final int pop() {
    return items[top--];
  }

  public final void append(int item) {
    items[++top] = item;
  }

  public final void add(int item) {
    push(item);
  }

  public final int removeLast() {
    return pop();
  }

  /**
   * The copy has the same capacity but its own array, so later pushes on one do not show in the
   * other.
   */
  public final IntStack copy() {
    IntStack c = new IntStack(items.length);
    for (int i = 0; i <= top; i++) {
      c.push(items[i]);
    }
    return c;
  }

  /**
   * No check against size, so slots above top can be read.
   */
  public final int get(int index) {
    return items[index];
  }

  public final void clear() {
    top = -1;
  }

  public final void sort() {
    if (this.size() > 1) {
      List<Integer> l = new ArrayList<Integer>(top + 1);
      for (int i = 0; i <= top; i++) {
        l.add(items[i]);
      }
      Collections.sort(l);
      for (int i = 0; i <= top; i++) {
        items[i] = l.get(i);
      }
    }
  }

  public final int[] toArray() {
    return Arrays.copyOf(items, top + 1);
  }

  public final boolean contains(int item) {
    for (int i = 0; i <= top; i++) {
      if (items[i] == item) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("IntL[");
    for (int i = 0; i <= top; i++) {
      if (i > 0) {
        sb.append(",");
      }
      sb.append(items[i]);
    }
    sb.append("]");
    return sb.toString();
  }

  /**
   * Only top is hashed, so stacks of equal size share a hash; equals also requires equal top.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + top;
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    IntStack other = (IntStack) obj;
    if (top != other.top) {
      return false;
    }
    for (int i = 0; i <= top; i++) {
      if (items[i] != other.items[i]) {
        return false;
      }
    }
    return true;
  }

}
