/*
 * Precomputes, for one side and one square, which squares stay reachable for each piece index from
 * every square on the step paths between that square and a home-rank target per channel type. The
 * constructor collects the path squares with reachWithin and narrows a full mask with
 * ReachTable.canReach. It stores the result in reach by channel type, extra moves and piece index,
 * and Searcher reads one row of it by phase and free-move count.
 */
package ch.alnono.board.solver;

import ch.alnono.commons.RowMap;
import ch.alnono.commons.bitmask.Offsets;
import ch.alnono.commons.bitmask.Tables;
import ch.alnono.commons.lookup.SquareInfo;
import ch.alnono.commons.reach.ReachTable;
import ch.alnono.commons.types.ChannelType;

public class OppositeAttacks {

  private final int side;
  private final int square;
  public static final long[] masks = new long[2];

  public final long[][][] reach;

  static {
    masks[0] = 4674983669660663808L;
    masks[1] = 146093239676895744L;
  }

  public OppositeAttacks(int side, int square) {
    this.side = side;
    this.square = square;

    long[][][] rc = new long[8][4][7];

    // Only squares in masks[side] fill the table; for any other square every reach entry stays
    // zero.
    if ((masks[this.side] & (1L << this.square)) != 0L) {

      int index = RowMap.opposite[this.side];
      final int for_square = index == 0 ? 32 : 39;

      for( int pType : ChannelType.singles ) {
        
        final int target = Tables.squareAt[Offsets.homeRank[index]][Tables.typeFiles[pType]];
  
        final long occupiedMask = (1L << for_square) | (1L << target);

        // This is the distance in single steps. For example, rank 2 file 3 to rank 0 file 5 gives
        // max(2, 2) = 2, and each fMoves value allows that many extra steps.
        final int shortDistance =
            Math.max(Math.abs(Tables.rankOf[this.square] - Tables.rankOf[target]),
                Math.abs(Tables.fileOf[this.square] - Tables.fileOf[target]));

        for (int fMoves = 0; fMoves <= 3; fMoves++) {

          long openTo = reachWithin(occupiedMask, target, shortDistance + fMoves);

          for (int pIndex = 1; pIndex <= 6; pIndex++) {

            long pmask = 0xFFFFFFFFFFFFFFFFL;
            if (pIndex == 6)
              pmask = Tables.areaMasks[0] & Tables.areaMasks[1];

            for (int sq = 0; sq <= 63; sq++) {
              if ((openTo & (1L << sq)) != 0) {
                for (int targetSquare = 0; targetSquare <= 63; targetSquare++) {
                  // pmask ends as the squares that every square in openTo can reach, or is equal
                  // to. If openTo is zero, nothing is cleared and pmask keeps its start value.
                  if ((pmask & (1L << targetSquare)) != 0 && sq != targetSquare
                      && !ReachTable.canReach[sq][this.side][pIndex][targetSquare]) {
  
                    pmask &= ~(1L << targetSquare);
                  }
                }
              }
            }
  
            rc[pType][fMoves][pIndex] = pmask;
          }
        }
      }

      for (int fMoves = 0; fMoves <= 3; fMoves++) {
        for (int pIndex = 1; pIndex <= 6; pIndex++) {
          // Combined channel indices are intersections of the single ones: entry 3 holds the
          // squares allowed by both 1 and 2, and entry 7 those allowed by all of 1, 2 and 4.
          rc[3][fMoves][pIndex] = rc[1][fMoves][pIndex] & rc[2][fMoves][pIndex];
          rc[5][fMoves][pIndex] = rc[1][fMoves][pIndex] & rc[4][fMoves][pIndex];
          rc[6][fMoves][pIndex] = rc[2][fMoves][pIndex] & rc[4][fMoves][pIndex];
          rc[7][fMoves][pIndex] = rc[1][fMoves][pIndex] & rc[2][fMoves][pIndex] & rc[4][fMoves][pIndex];
        }
      }
    }

    this.reach = rc;
  }

  /**
   * Unions every square on step paths of exactly depth moves from from to the stored square. A
   * path never enters a square already in mask and only steps where the remaining distance still
   * fits. The incoming mask bits, for_square included, appear in any non-empty result, and a depth
   * with no path yields zero.
   */
  private long reachWithin(long mask, int from, int depth) {
    if (depth == 0) {
      return mask;
    }

    final int fR = Tables.rankOf[this.square];
    final int fS = Tables.fileOf[this.square];

    int r = Tables.rankOf[from];
    int s = Tables.fileOf[from];

    if (depth == 1) {
      assert (Math.abs(fS - s) <= 1) && (Math.abs(fR - r) <= 1);
      return mask | (1L << this.square);
    } else {

      long result = 0;

      for (int ds = -1; ds <= 1; ds++) {
        int sn = s + ds;
        if ((sn >= 0) && (sn <= 7) && (Math.abs(fS - sn) <= depth - 1)) {
          for (int dr = -1; dr <= 1; dr++) {
            int rn = r + dr;

            if ((rn >= 0) && (rn <= 7) && (Math.abs(fR - rn) <= depth - 1)) {
              int idx = Tables.squareAt[rn][sn];

              if ((mask & (1L << idx)) == 0) {
                result |= reachWithin(mask | (1L << idx), idx, depth - 1);
              }
            }
          }
        }
      }

      return result;
    }
  }

  public String toString() {
    StringBuilder appBuilder =
        new StringBuilder("OppositeKS: " + Tables.squareName(this.square));

    for( int ct : ChannelType.singles ) {
      appBuilder.append("\ncType: " + ChannelType.names[ct]);
      for (int fM = 0; fM <= 3; fM++) {
        appBuilder.append("\n  fM: " + fM);
        for (int p = 1; p <= 6; p++) {
          if (this.reach[ct][fM][p] != 0)
            appBuilder.append("\n    " + SquareInfo.SYMBOL_TABLE[this.side][p] + ":"
                + Tables.maskToString(this.reach[ct][fM][p]));
        }
      }
    }

    return appBuilder.toString();
  }
}
