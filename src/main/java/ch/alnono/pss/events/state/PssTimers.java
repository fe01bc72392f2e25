/*
 * Timer counters, a bitboard clock and flag bits; advanceBy and setPair change first and second
 * and both set FLAG_B.
 */
package ch.alnono.pss.events.state;

import ch.alnono.commons.bitset.BitBoard;

public final class PssTimers {
  public static int FLAG_A = 1, FLAG_B = 2;
  public BitBoard clock = new BitBoard(0L);

  public int first, second, third;

  public int flags;

  public void advanceBy(int v) {
    first += v;
    second += v;

    flags |= FLAG_B;
  }

  public void setPair(int a, int b) {
    first = a;
    second = b;

    flags |= FLAG_B;
  }
}
