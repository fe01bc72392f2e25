/*
 * Fixed lookup constants in two rows. Each non-zero entry in row 1 is seven more than the entry
 * above it in row 0.
 */
package ch.alnono.commons.bitmask;

public interface Tables {
  static int[] bits = new int[]{1, 2, 4};

  static int[][][] rayTable = new int[][][]{
      {
          new int[]{},
          new int[]{},
          new int[]{40, 48},
          new int[]{},
          new int[]{8, 16, 24}},
      {new int[]{},
          new int[]{},
          new int[]{47, 55},
          new int[]{},
          new int[]{15, 23, 31}},
  };

  /**
   * Each non-zero entry equals 1L shifted by the matching shiftTable value.
   */
  static long[][] maskTable = new long[][]{
      {0L, 0L, 1L<<40, 0L, 1L<< 24},
      {0L, 0L, 1L<< 47, 0L, 1L<< 31},
  };

  static int[][] shiftTable = new int[][]{
      {0, 0, 40, 0, 24},
      {0, 0, 47, 0, 31},
  };

  static long[][] bitmaskTable = new long[][]{
      {0L, 0L, 1L<< 48, 0L, 1L<< 16 | 1L<< 8},
      {0L, 0L, 1L<< 55, 0L, 1L<< 23 | 1L<< 15},
  };

  static int[][] sideTable = new int[][]{
      {0, 0, 24, 40},
      {0, 0, 31, 47},
  };

  static int[][] offsetTable = new int[][]{
      {0, 32, 48, 0, 16},
      {0, 39, 55, 0, 23},
  };

  static int[]     countTable = new int[]{0, 0, 3, 0, 2};

  /**
   * labels[i] joins with '/' the names of the bits set in i: 1 is none, 2 is OO and 4 is OOO, so
   * labels[5] is none/OOO.
   */
  static String[] labels = new String[]{
      "",
      "none",
      "OO",
      "none/OO",
      "OOO",
      "none/OOO",
      "OO/OOO",
      "none/OO/OOO"
  };
}
