/*
 * Wraps one 64-bit square mask; toString renders it through Tables.maskToString.
 */
package ch.alnono.board.solver;

import ch.alnono.commons.bitmask.Tables;

public final class BitBoard {

  public long bits;

  public BitBoard() {
    super();
  }

  public final String toString() {
    return Tables.maskToString(bits);
  }
}
