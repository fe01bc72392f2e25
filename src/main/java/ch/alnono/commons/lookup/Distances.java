/*
 * Holds one shared array of the four consecutive values two through five.
 */
package ch.alnono.commons.lookup;

public interface Distances {
  static int[] values = new int[]{2, 3, 4, 5};
}
