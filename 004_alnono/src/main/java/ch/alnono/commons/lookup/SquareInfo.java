/*
 * Maps a row index of 0 or 1 and a column index of 0 to 7 to a display symbol from SYMBOL_TABLE.
 * It also keeps the row 0 symbol and a list of move steps.
 */
package ch.alnono.commons.lookup;

import ch.alnono.commons.RowMap;

import java.io.Serializable;

public final class SquareInfo implements Serializable {
  public static final char[] PIECE_SYMBOLS = new char[]{'.', 'K', 'Q', 'R', 'B', 'S', 'P', 'Z'};
  public static final char[][] SYMBOL_TABLE = new char[][]{
      {'.', 'K', 'Q', 'R', 'B', 'S', 'P', 'Z'},
      {'.', 'k', 'q', 'r', 'b', 's', 'p', 'z'}};

  public final int rank;
  public final int file;
  public final char symbol;
  public final char whiteSymbol;
  public MoveDescriptor[] moves;

  public SquareInfo(int rank, int file, MoveDescriptor[] moves) {
    this.rank = rank;
    this.file = file;
    // Row 0 is upper case and row 1 lower case. A rank outside 0..1 or a file outside 0..7 throws.
    this.symbol = SYMBOL_TABLE[rank][file];
    this.whiteSymbol = SYMBOL_TABLE[0][file];
    this.moves = moves;
  }

  @Override
  public final String toString() {
    return RowMap.label(rank) + whiteSymbol;
  }
}
