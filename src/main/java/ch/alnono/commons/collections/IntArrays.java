package ch.alnono.commons.collections;

import java.util.ArrayList;

public final class IntArrays {

  /**
   * These arrays are public and mutable, so shared callers see any change.
   */
  public static int[] EMPTY_INTS = {};
  public static int[][] EMPTY_INT_2D = {};
  public static int[] EMPTY = EMPTY_INTS;

  /**
   * Concatenates two int arrays.
   */
  public static int[] concat(final int[] f, final int[] s) {
	    final int[] result = new int[f.length + s.length];
	    for (int i = 0; i < f.length; i++) {
	        result[i] = f[i];
	    }
	    for (int i = 0; i < s.length; i++) {
	        result[i + f.length] = s[i];
	    }
	    return result;
	}
  
  /**
   * Every element must be a non-null Integer, or unboxing throws.
   */
  public static int[] toIntArray(ArrayList a) {
	    int result[]=new int[a.size()];
	    for (int i=0; i<a.size();i++) {
	    	result[i]=(Integer) a.get(i);
	    }
	    return result;
	}

  /** Other name of toIntArray. */
  public static int[] toArray(ArrayList a) {
	    return toIntArray(a);
	}

  /**
   * 
   * @param x the value to inspect
   * @return index of the least significant set bit, or -1 if x is 0
   */
  public static int trailingZeroIndex(long x) {
	  int i=Long.numberOfTrailingZeros(x);
	  // Long.numberOfTrailingZeros returns 64 only for zero; for 8 it returns 3.
	  return i==Long.SIZE?-1:i;
  }

}
