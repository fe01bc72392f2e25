package ch.alnono.commons.board;

public interface Geometry {

  /**
   * Maps '1'..'8' to 0..7 and anything else to null, so callers must check before unboxing.
   */
  static Integer parseRank(char rank) {
    final int index;
    if ((index = rank - '1') >= 0 && index <= 7) {
      return index;
    }
    return null;
  }

  int[] offset70 = {7, 0};
  int[] offset07 = {0, 7};
  int[] offset16 = {1, 6};
  int[] offset25 = {2, 5};
  int[] offset52 = {5, 2};
  int[] offset34 = {3, 4};
  int[] offset1m1 = {1, -1};

  // Other names of the tables above, and square tables, as callers read them.
  /** The rank a side's pawns promote on (Pafc.markSquares: the square of a promotion file, as 003 PafcColor reads Layout.homeRanks). */
  int[] BASE_RANK = offset70;
  int[] baseRank = offset07;
  int[] homeRank = offset07;
  int[] backFiles = offset70;
  int[] lowBound = offset07;
  int[] PAWN_RANK = offset16;
  int[] frontRank = offset16;
  int[] startRank = offset16;
  int[] highBound = offset16;
  int[] midBound = offset25;
  int[] edgeRank = offset70;
  int[] endRank = offset70;
  int[] offset = offset1m1;
  int[] forward = offset1m1;
  int[] forwardStep = offset1m1;
  int[] pawnSteps = offset1m1;
  int[] sideOffsets = offset1m1;
  /** Rank on which a side's pawn stands when it can be taken en passant. */
  int[] enPassantFiles = {3, 4};
  /** File of the king at the start, for each side. */
  int[] offsetBase = {4, 4};
  /** Squares of each side's back rank (rank 1 for white, rank 8 for black). */
  long[] edgeFiles = {0x0101010101010101L, 0x8080808080808080L};
  /** Bit of each side's board half, as in BoardTables.sideMasks. */
  long[] sideBits = {1L, 2L};
  int[] fileOf = BoardTables.fileOf;
  int[] rankOf = BoardTables.rankOf;
  int[][] squareAt = BoardTables.squareAt;

}
