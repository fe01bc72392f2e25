/*
 * Holds sixteen ints, which clear() sets back to zero.
 */
package ch.alnono.search2;

public class ResetBuffer {
  public int[] values = new int[16];

  public void clear() {
    for (int i = 0; i < 16; i++) {
      values[i] = 0;
    }
  }
}
