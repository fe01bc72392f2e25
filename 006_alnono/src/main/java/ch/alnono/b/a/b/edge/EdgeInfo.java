/*
 * Records, for one destination square of one color, which of three step directions have reached
 * it, as bits 0 to 2 of flags. markFromSquare turns toSquare - fromSquare into a direction index
 * and reports whether that direction is new. deltaTable lists the same per-color differences in
 * index order, and reset clears all three bits.
 */
package ch.alnono.b.a.b.edge;

import ch.alnono.commons.board.BoardException;
import ch.alnono.commons.geometry.SquareNames;

/**
 * Represents the information for a single toSquare.
 */
public final class EdgeInfo {

  /**
   * Row is the color, column the direction index used by markFromSquare: color 0 uses 9, 1, -7 and
   * color 1 uses 7, -1, -9.
   */
  public static final int[][] deltaTable = new int[2][3];

  static {
    deltaTable[0][0] = 9;
    deltaTable[0][1] = 1;
    deltaTable[0][2] = -7;
    deltaTable[1][0] = 7;
    deltaTable[1][1] = -1;
    deltaTable[1][2] = -9;
  }

  public final int color;
  public final int toSquare;
  private int flags;

  public EdgeInfo(int color, int toSquare) {
    this.color = color;
    this.toSquare = toSquare;
  }

  public final void reset() {
    flags = 0;
  }

  public final boolean isFirstSet() {
    return (flags & 0x01) != 0;
  }

  public final boolean isSecondSet() {
    return (flags & 0x02) != 0;
  }

  public final boolean isThirdSet() {
    return (flags & 0x04) != 0;
  }

  /**
   * Example for color 0: toSquare 20 and fromSquare 11 give delta 9 and index 0, so bit 0x1 is set
   * and true returned. Repeating the call returns false. A difference outside the color's three
   * throws BoardException.
   */
  public final boolean markFromSquare(int fromSquare) {
    int delta = toSquare - fromSquare;
    int idx;
    if (color == 0) {
      switch (delta) {
        case 9: idx = 0; break;
        case 1: idx = 1; break;
        case -7: idx = 2; break;
        default: throw new BoardException("Wrong delta: " + delta + " toSquare: " + toSquare + ". FromSquare: " + fromSquare);
      }
    } else {
      switch (delta) {
        case 7: idx = 0; break;
        case -1: idx = 1; break;
        case -9: idx = 2; break;
        default: throw new BoardException("Wrong delta: " + delta + " toSquare: " + toSquare + ". FromSquare: " + fromSquare);
      }
    }
    if ((flags & (1 << idx)) == 0) {
      flags |= (1 << idx);
      return true;
    }
    return false;
  }

  public final String toString() {
    return "EdgeBasedFixedPathInfo{" +
      "color=" + color +
        ", toSquare=" + SquareNames.name(toSquare) + ". " +
        "(" + isFirstSet() + "/" + isSecondSet() + "/" + isThirdSet() +
      ')' + '}';
  }
}
