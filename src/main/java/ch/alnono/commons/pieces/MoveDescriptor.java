/*
 * Describes one step as a square delta with a side filter, plus the deltas that may follow it. The
 * constructor finds a filter for each following delta in two static tables, chosen by the delta's
 * sign and indexed by its size.
 */
package ch.alnono.commons.pieces;

import ch.alnono.commons.board.Squares;
import ch.alnono.commons.indexed.bits.Bitboard;

import java.io.Serializable;
import java.util.Arrays;

/** A square step with its side filter and the steps that may follow it. */
public final class MoveDescriptor implements Serializable {
  /**
   * Indexed by delta size; only slots 1, 7, 8 and 9 are filled, so other sizes up to 9 yield null,
   * and 10 or more throws ArrayIndexOutOfBoundsException.
   */
  private static Bitboard[] forwardFilters = new Bitboard[10];
  private static Bitboard[] backwardFilters = new Bitboard[10];
  static {
    forwardFilters[1] = new Bitboard(Squares.cR);
    forwardFilters[7] = new Bitboard(71775015237779198L);
    forwardFilters[8] = new Bitboard(72057594037927935L);
    forwardFilters[9] = new Bitboard(35887507618889599L);
    backwardFilters[1] = new Bitboard(Squares.cA);
    backwardFilters[7] = new Bitboard(9187201950435737344L);
    backwardFilters[8] = new Bitboard(-256L);
    backwardFilters[9] = new Bitboard(-72340172838076928L);
  }

  /**
   * A positive delta reads forwardFilters, and zero or a negative delta reads backwardFilters at
   * its size, e.g. -8 reads backwardFilters[8].
   */
  public static Bitboard filterFor(int squareDelta) {
    if (squareDelta > 0) {
      return forwardFilters[squareDelta];
    } else
      return backwardFilters[-squareDelta];

  }

  public int squareDelta;
  public Bitboard sideFilter;
  private int[] nextDeltas;
  private Bitboard[] nextFilters;

  public MoveDescriptor(int squareDelta, Bitboard sideFilter,
      int[] nextDeltas) {
    this.squareDelta = squareDelta;
    this.sideFilter = sideFilter;
    this.nextDeltas = nextDeltas;
    // nextFilters lines up index for index with nextDeltas and uses the same lookup as filterFor.
    nextFilters = new Bitboard[nextDeltas.length];
    for (int i = 0; i < nextDeltas.length; i++) {
      int delta = nextDeltas[i];
      if (delta > 0) {
        nextFilters[i] = forwardFilters[delta];
      } else
        nextFilters[i] = backwardFilters[-delta];

    }

  }

  public String toString() {
    return "MD{sqD=" + squareDelta + ", sSFilter=" + sideFilter + ", nextDs="
        + Arrays.toString(nextDeltas) + "}";
  }
}
