/*
 * Builds one Symbol per color and index, 394 each, when the class loads.
 */
package ch.alnono.commons.moves;

public final class PieceTable {
  public static final Symbol[][] pieces = new Symbol[2][394];
  /**
   * PIECES refers to the same array, not a copy.
   */
  public static final Symbol[][] PIECES = pieces;
  static {
    for (int color = 0; color <= 1; color++)
      for (int i = 0; i <= 393; i++)
        pieces[color][i] = new Symbol(i, color);
  }
}
