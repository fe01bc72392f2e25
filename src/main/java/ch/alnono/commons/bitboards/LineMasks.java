/*
 * Builds, at class load, line tables by comparing every ordered pair of squares through
 * BoardTables.files and BoardTables.sideAPieces. For each pair on a common line it sets a bit in
 * rankAndFileMasks or diagonalMasks and stores, in directionCodes, an index into directionDeltas.
 * It also stores, in pathMasks[to][from] and rayPaths[to][from], the squares lying beyond from
 * when seen from to, up to the board edge. rayPathsAlias is the same array object as rayPaths.
 */
package ch.alnono.commons.bitboards;

import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.collections.IntArrays;
import ch.alnono.commons.collections.IntStack;

public final class LineMasks {

  public static final long[] diagonalMasks;

  public static final long[] rankAndFileMasks;

  public static final long[] fileMasks;

  public static final long[][] pathMasks;

  /**
   * Index 0 stays 0, and indices 1 to 8 give the index step for each code stored in
   * directionCodes. For example, code 3 is +8 and its opposite code 7 is -8.
   */
  public static final int[] directionDeltas;

  public static final int[][][] rayPaths;

  public static final int[][][] rayPathsAlias;

  /**
   * directionCodes[a][b] holds the directionDeltas index of one step from a toward b, or 0 where
   * nothing was stored.
   */
  public static final byte[][] directionCodes;

  static {
    directionDeltas = new int[9];
    directionDeltas[1] = 1;
    directionDeltas[2] = 9;
    directionDeltas[3] = 8;
    directionDeltas[4] = 7;
    directionDeltas[5] = -1;
    directionDeltas[6] = -9;
    directionDeltas[7] = -8;
    directionDeltas[8] = -7;
    directionCodes = new byte[64][64];
    diagonalMasks = new long[64];
    rankAndFileMasks = new long[64];
    fileMasks = new long[64];
    pathMasks = new long[64][64];
    rayPaths = new int[64][64][];
    rayPathsAlias = rayPaths;
    final IntStack stack = new IntStack(8);
    for (int from = 0; from <= 63; ++from) {
      for (int to = 0; to <= 63; ++to) {
        // Every pair starts with an empty ray, and the branches below replace it only where
        // squares can lie beyond from.
        LineMasks.rayPaths[to][from] = IntArrays.EMPTY;
        stack.clear();
        final int diffFile = BoardTables.files[to] - BoardTables.files[from];
        final int diffRank = BoardTables.sideAPieces[to] - BoardTables.sideAPieces[from];
        if (Math.abs(diffRank) == 0) {
          if (to != from) {
            LineMasks.rankAndFileMasks[to] |= 1L << from;
            LineMasks.rankAndFileMasks[from] |= 1L << to;
          }
          // fileMasks[to] gets the from bit, and a ray is built, only when from is not on either
          // edge of the line's direction. When to is below from, the ray runs upward in steps of
          // 8; otherwise it runs downward. Either way it starts next to from and ends at the board
          // edge.
          if (BoardTables.files[from] != 0 && BoardTables.files[from] != 7) {
            LineMasks.fileMasks[to] |= 1L << from;
            if (to < from) {
              for (int i = from + 8; i < 64; i += 8) {
                LineMasks.pathMasks[to][from] |= 1L << i;
                stack.push(i);
              }
            } else {
              for (int i = from - 8; i >= 0; i -= 8) {
                LineMasks.pathMasks[to][from] |= 1L << i;
                stack.push(i);
              }
            }
            LineMasks.rayPaths[to][from] = stack.toArray();
          }
          if (from != to)
            LineMasks.directionCodes[from][to] = (from > to) ? (byte) 7 : (byte) 3;
        } else if (Math.abs(diffFile) == 0) {
          if (to != from) {
            LineMasks.rankAndFileMasks[to] |= 1L << from;
            LineMasks.rankAndFileMasks[from] |= 1L << to;
          }
          if (BoardTables.sideAPieces[from] != 0 && BoardTables.sideAPieces[from] != 7) {
            LineMasks.fileMasks[to] |= 1L << from;
          }
          // The break fires when the index crosses into the next block of eight, which keeps the
          // ray inside one files value; for from at either end of its block the ray is empty.
          if (to < from) {
            for (int i = from + 1; i < 64; ++i) {
              if (i % 8 == 0) {
                break;
              }
              LineMasks.pathMasks[to][from] |= 1L << i;
              stack.push(i);
            }
          } else {
            for (int i = from - 1; i >= 0; --i) {
              if (i % 8 == 7) {
                break;
              }
              LineMasks.pathMasks[to][from] |= 1L << i;
              stack.push(i);
            }
          }
          LineMasks.rayPaths[to][from] = stack.toArray();
          if (from != to) {
            LineMasks.directionCodes[from][to] = (from > to) ? (byte) 5 : (byte) 1;
          }
        } else if (Math.abs(diffRank) == Math.abs(diffFile)) {
          if (to != from) {
            LineMasks.diagonalMasks[to] |= 1L << from;
            LineMasks.diagonalMasks[from] |= 1L << to;
          }
          // Diagonal rays, codes and fileMasks bits are stored only when from lies on neither an
          // edge file nor an edge sideAPieces value.
          if (BoardTables.sideAPieces[from] != 0 && BoardTables.sideAPieces[from] != 7 &&
              BoardTables.files[from] != 0 && BoardTables.files[from] != 7) {
            LineMasks.fileMasks[to] |= 1L << from;
            // directionX and directionY point from to toward from, so the walk continues past from
            // and away from to. The four sign pairs give codes 2, 4, 8 and 6, which map to deltas
            // 9, 7, -7 and -9.
            final int directionX = (BoardTables.files[from] > BoardTables.files[to] ? 1 : -1);
            final int directionY = (BoardTables.sideAPieces[from] > BoardTables.sideAPieces[to] ? 1 : -1);
            if (directionX == 1 && directionY == 1) {
              LineMasks.directionCodes[to][from] = (byte) 2;
            } else if (directionX == 1) {
              LineMasks.directionCodes[to][from] = (byte) 4;
            } else if (directionY == 1) {
              LineMasks.directionCodes[to][from] = (byte) 8;
            } else
              LineMasks.directionCodes[to][from] = (byte) 6;
            int row = BoardTables.sideAPieces[from] + directionY;
            int column = BoardTables.files[from] + directionX;
            while (row <= 7 && row >= 0 &&
                   column >= 0 && column <= 7) {
              // BoardTables.squares is indexed by the sideAPieces value first, then the file.
              final int next = BoardTables.squares[row][column];
              LineMasks.pathMasks[to][from] |= 1L << next;
              stack.push(next);
              column += directionX;
              row += directionY;
            }
            LineMasks.rayPaths[to][from] = stack.toArray();
          }
        }
      }
    }
  }

}
