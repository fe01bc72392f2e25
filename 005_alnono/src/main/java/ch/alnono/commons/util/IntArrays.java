package ch.alnono.commons.util;

import java.util.ArrayList;

/**
 * Contains functions to empower arrays of <code>int</code>s.
 */
public final class IntArrays {

  public static int[] emptyInts = new int[] {};
  public static short[][] emptyTables = new short[][] {};

  /**
   * Either argument may be empty; the result is always a new array, never one of the inputs.
   */
  public static int[] concat(int[] first, int[] second) {
    int[] c = new int[first.length + second.length];
    for (int i = 0; i < first.length; i++) {
      c[i] = first[i];
    }
    for (int i = 0; i < second.length; i++) {
      c[i + first.length] = second[i];
    }
    return c;
  }

  /**
   * Transforms a list of <code>Integer</code>s to their respective array of <code>int</code>s.
   *
   * @param l <code>ArrayList</code> of <code>Integers</code> to be transformed, may not be
   *          <code>null</code>.
   * @return array containing those <code>int</code> values originally contained in <code>l</code>.
   * @throws <code>NullPointerException</code> if list contains <code>null</code> values.
   */
  public static int[] toIntArray(ArrayList l) {
    // A non-Integer element throws ClassCastException.
    int[] ints = new int[l.size()];
    for (int i = 0; i < l.size(); i++) {
      ints[i] = ((Integer) l.get(i)).intValue();
    }
    return ints;
  }

  /**
   * Returns -1 for zero instead of 64, so callers can test for "no bit set"; 8 (binary 1000) gives
   * 3.
   */
  public static int trailingZeros(long v) {
    int r = Long.numberOfTrailingZeros(v);
    return r == 64 ? -1 : r;
  }

}
