/*
 * Builds the single opening position START in the static initializer: it parses the standard
 * opening FEN into fresh arrays and passes them to the private constructor. Besides the inherited
 * board data it carries two fixed tables. One is adjacency. The other is neighbours, a per-color
 * array of 394 squares filled partly by hand and partly by loops over rank indices 1 and 6.
 */
package ch.alnono.commons.board;

import ch.alnono.commons.core.Tables;

public final class StartPosition extends Position {
  /**
   * Index 393 is the last slot, filled by the final loop in the constructor.
   */
  public final int[][] neighbours = new int[2][393 + 1];
  /**
   * Eight groups of eight values. In each group the four middle entries are -1, and the group
   * reads the same backwards.
   */
  public final int[]   adjacency  = {
      2, 8, -1, -1, -1, -1, 8, 2,
      6, 9, -1, -1, -1, -1, 9, 6,
      4, 10, -1, -1, -1, -1, 10, 4,
      1, 11, -1, -1, -1, -1, 11, 1,
      0, 12, -1, -1, -1, -1, 12, 0,
      5, 13, -1, -1, -1, -1, 13, 5,
      7, 14, -1, -1, -1, -1, 14, 7,
      3, 15, -1, -1, -1, -1, 15, 3
  };

  public static final StartPosition START;

  static {
    int[] pieceTypes = new int[64];
    int[] colors = new int[64];
    int[][][] squaresByType = new int[2][7][];
    int[][] typeCounts = new int[2][7];
    int[] colorCounts = new int[2];
    int[] kingSquares = new int[2];
    long[] colorBitboards = new long[2];
    // The occupancy this returns is not kept, because the constructor supplies its own.
    parseInto("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR", pieceTypes, colors,
        squaresByType, typeCounts, colorCounts, kingSquares, colorBitboards);
    START = new StartPosition("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR", pieceTypes, colors,
        squaresByType, typeCounts, colorCounts, kingSquares, colorBitboards);
  }

  private StartPosition(
      final String string,
      final int[] pieceTypes,
      final int[] colors,
      final int[][][] squaresByType,
      final int[][] typeCounts,
      final int[] colorCounts,
      final int[] kingSquares,
      final long[] colorBitboards
  ) {
    // Occupancy is the union of both colors' back rank and pawn rank masks from the core tables,
    // not the parsed value.
    super(string,//
        pieceTypes, colors,//
        squaresByType,//
        typeCounts,//
        colorCounts, kingSquares,
        Tables.backRank[0] | Tables.pawnRank[0] | Tables.pawnRank[1] | Tables.backRank[1], colorBitboards);

    // row 0 holds the white squares, row 1 the black ones
    this.neighbours[0][0] = 32;
    this.neighbours[0][1] = 24;
    this.neighbours[0][2] = 0;
    this.neighbours[0][3] = 56;
    this.neighbours[0][4] = 16;
    this.neighbours[0][5] = 40;
    this.neighbours[0][6] = 8;
    this.neighbours[0][7] = 48;
    this.neighbours[0][8] = 1;
    this.neighbours[0][9] = 9;
    this.neighbours[0][10] = 17;
    this.neighbours[0][11] = 25;
    this.neighbours[0][12] = 33;
    this.neighbours[0][13] = 41;
    this.neighbours[0][14] = 49;
    this.neighbours[0][15] = 57;
    this.neighbours[0][16] = 1;
    this.neighbours[0][17] = 9;
    this.neighbours[0][18] = 17;
    this.neighbours[0][19] = 25;
    this.neighbours[0][20] = 33;
    this.neighbours[0][21] = 41;
    this.neighbours[0][22] = 49;
    this.neighbours[0][23] = 57;
    this.neighbours[0][24] = 16;
    this.neighbours[0][25] = 48;
    this.neighbours[0][26] = 32;
    this.neighbours[0][27] = 32;
    this.neighbours[0][28] = 16;
    this.neighbours[0][29] = 32;
    this.neighbours[0][30] = 24;
    this.neighbours[0][31] = 40;
    this.neighbours[0][32] = 0;
    this.neighbours[0][33] = 56;

    this.neighbours[1][0] = 39;
    this.neighbours[1][1] = 31;
    this.neighbours[1][2] = 7;
    this.neighbours[1][3] = 63;
    this.neighbours[1][4] = 23;
    this.neighbours[1][5] = 47;
    this.neighbours[1][6] = 15;
    this.neighbours[1][7] = 55;
    this.neighbours[1][8] = 6;
    this.neighbours[1][9] = 14;
    this.neighbours[1][10] = 22;
    this.neighbours[1][11] = 30;
    this.neighbours[1][12] = 38;
    this.neighbours[1][13] = 46;
    this.neighbours[1][14] = 54;
    this.neighbours[1][15] = 62;
    this.neighbours[1][16] = 6;
    this.neighbours[1][17] = 14;
    this.neighbours[1][18] = 22;
    this.neighbours[1][19] = 30;
    this.neighbours[1][20] = 38;
    this.neighbours[1][21] = 46;
    this.neighbours[1][22] = 54;
    this.neighbours[1][23] = 62;
    this.neighbours[1][24] = 23;
    this.neighbours[1][25] = 55;
    this.neighbours[1][26] = 39;
    this.neighbours[1][27] = 39;
    this.neighbours[1][28] = 23;
    this.neighbours[1][29] = 39;
    this.neighbours[1][30] = 31;
    this.neighbours[1][31] = 47;
    this.neighbours[1][32] = 7;
    this.neighbours[1][33] = 63;

    // Slots 34 to 289 cycle through the eight files. For i = 34, (34-2) % 8 gives file 0; i = 41
    // gives file 7; i = 42 wraps back to file 0. Row 0 uses rank index 1 and row 1 uses rank index
    // 6.
    for(int i = 34; i <= 289; i++) {
      int file = (i - 2) % 8;
      this.neighbours[0][i] = Tables.squareAt[1][file];
      this.neighbours[1][i] = Tables.squareAt[6][file];
    }

    // each file repeated five times
    int c_i = 0, i_4 = 0;
    // Forty slots. i_4 counts from 0, and the file steps up at each multiple of five after zero,
    // so slots 290 to 294 take file 0 and slots 325 to 329 take file 7.
    for(int i = 290; i <= 329; i++, i_4++) {
      if(i_4 % 5 == 0 && i_4 != 0) c_i++;
      this.neighbours[0][i] = Tables.squareAt[1][c_i];
      this.neighbours[1][i] = Tables.squareAt[6][c_i];
    }

    // each file repeated eight times
    for(int i = 330, i_8 = 0, c_8 = 0;
        i <= 393;
        i++, i_8++) {
      // Sixty-four slots: 330 to 337 hold file 0, on up to 386 to 393 holding file 7, so c_8 never
      // passes 7.
      if(i_8 % 8 == 0 && i_8 != 0) c_8++;
      this.neighbours[0][i] = Tables.squareAt[1][c_8];
      this.neighbours[1][i] = Tables.squareAt[6][c_8];
    }
  }
}
