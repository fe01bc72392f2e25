/*
 * Precomputes square lists for pawn-style movement. pawnAttacks holds the one or two diagonal
 * targets for each color and square. The second static block uses the recursive collectPaths to
 * list, for each pair, every sequence that moves one file and at least one sideAPieces value per
 * step. The results fill allPaths, shortPaths and castlingPaths, while extendedPaths restarts the
 * search two values ahead for starts on 1 or 6.
 */
package ch.alnono.commons.paths;

import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.collections.IntArrays;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Rays {

  public static final int[][][] shortPaths;

  public static final int[][][] castlingPaths;

  public static final int[][][][] allPaths;

  private static int[][][][] extendedPaths;

  public static final int[][][] pawnAttacks;

  static {
    pawnAttacks = new int[2][64][];
    for (int color = 0; color <= 1; ++color) {
      // Color 0 moves toward lower sideAPieces values and color 1 toward higher, and the last two
      // values in each direction get no targets. For example, color 0 on value 3, file 4 attacks
      // squares[2][5] and squares[2][3].
      final int direction = (color == 0) ? -1 : 1;
      for (int from = 0; from <= 63; ++from) {
        final int rank = BoardTables.sideAPieces[from];
        if ((color == 0 && (rank == 0 || rank == 1))
            || (color == 1 && (rank == 6 || rank == 7))) {
          pawnAttacks[color][from] = IntArrays.EMPTY;
          continue;
        }
        final int file;
        if ((file = BoardTables.files[from]) == 0) {
          final int to = BoardTables.squares[rank + direction][file + 1];
          pawnAttacks[color][from] = new int[]{to};
        } else if (file == 7) {
          final int to = BoardTables.squares[rank + direction][file - 1];
          pawnAttacks[color][from] = new int[]{to};
        } else {
          final int nextRank = rank + direction;
          final int lastSq = BoardTables.squares[nextRank][file + 1];
          final int lastDiag = BoardTables.squares[nextRank][file - 1];
          pawnAttacks[color][from] = new int[]{lastSq, lastDiag};
        }
      }
    }
  }

  static {
    // none and emptyX are shared by every entry that has no paths, so one array serves all of
    // them.
    final int[][] none = new int[0][];
    final int[][][] emptyX = new int[64][][];
    for (int from = 0; from <= 63; from++) {
      emptyX[from] = none;
    }
    castlingPaths = new int[64][64][];
    shortPaths = new int[64][64][];
    allPaths = new int[64][64][][];
    extendedPaths = new int[64][64][][];
    final List<int[]> paths = new ArrayList<>(256);
    for (int from = 0; from <= 63; ++from) {
      final int fromRank;
      if ((fromRank = BoardTables.sideAPieces[from]) == 0
          || (fromRank == 7)) {
        allPaths[from] = emptyX;
        extendedPaths[from] = emptyX;
        continue;
      }
      final int fromFile = BoardTables.files[from];
      for (int to = 0; to <= 63; ++to) {
        final int toRank, rankDiff = (toRank = BoardTables.sideAPieces[to]) -
                                         fromRank;
        final int toFile, fileDiff = (toFile = BoardTables.files[to]) - fromFile;
        // A target more files away than ranks cannot be reached when each step changes both. A
        // same-file target gets no paths, only the two-square castlingPaths entry for edge files.
        if ((Math.abs(fileDiff) > Math.abs(rankDiff))) {
          allPaths[from][to] = none;
          extendedPaths[from][to] = none;
          continue;
        }
        if (Math.abs(fileDiff) == 0) {
          if ((fromFile == 0 || fromFile == 7) &&
              Math.abs(fromRank - toRank) == 2) {
            final int squareBetweenRank = (fromRank + toRank) / 2;
            final int castlingFile = (fromFile == 0) ? 1 : 6;
            castlingPaths[from][to] = new int[]{BoardTables.squares[squareBetweenRank][castlingFile], to};
          }
          allPaths[from][to] = none;
          extendedPaths[from][to] = none;
          continue;
        }
        // current holds one square per file step, and collectPaths copies it once a sequence is
        // complete, so it is reused for the extended search.
        final int[] current = new int[Math.abs(fileDiff)];
        Rays.collectPaths(fromRank, fromFile, toRank, toFile, 0, current, paths);
        allPaths[from][to] = paths.toArray(new int[0][]);
        // Exactly one sequence exists when the rank and file distances are equal; that array is
        // shared by castlingPaths and shortPaths.
        if (allPaths[from][to].length == 1) {
          castlingPaths[from][to] = allPaths[from][to][0];
          shortPaths[from][to] = castlingPaths[from][to];
        }
        paths.clear();
        // The search restarts two values ahead of from, toward the middle, only when the two extra
        // steps still leave at least one rank per file step.
        if (Math.abs(rankDiff) - 2 >= Math.abs(fileDiff)) {
          if (fromRank == 1) {
            Rays.collectPaths(
                    fromRank + 2, fromFile, toRank, toFile, 0, current, paths);
            extendedPaths[from][to] = paths.toArray(new int[0][]);
            paths.clear();
            continue;
          } else if (fromRank == 6) {
            Rays.collectPaths(
                    fromRank - 2, fromFile, toRank, toFile, 0, current, paths);
            extendedPaths[from][to] = paths.toArray(new int[0][]);
            paths.clear();
            continue;
          }
        }
        extendedPaths[from][to] = none;
      }
    }
  }

  /*
   * Recursively enumerates every square sequence from the start towards the
   * target, moving one file per step; each complete sequence is added to the result.
   */
  private static void collectPaths(
          int fromRank, int fromFile, int toRank, int toFile,
          int currentFrom, int[] current, List<int[]> result) {
    // difference is the largest rank step this move may take while still leaving one rank for each
    // remaining file step. For example, going from (1,2) to (4,4), difference is 2, and the three
    // sequences found end on (3,4), (4,4) and (4,4), because the last step accepts every square on
    // the target file up to the target's rank.
    final int directionX = (toFile > fromFile) ? 1 : -1;
    final int directionY = (toRank > fromRank) ? 1 : -1;
    final int difference = (Math.abs(toRank - fromRank) - Math.abs(
            toFile - fromFile) + 1);
    for (int diff = 1; diff <= difference; ++diff) {
      final int next = BoardTables.squares[fromRank + diff * directionY][fromFile + directionX];
      current[currentFrom] = next;
      // A full sequence is copied because later iterations overwrite current.
      if (currentFrom == current.length - 1) {
        result.add(Arrays.copyOf(current, current.length));
        continue;
      }
      Rays.collectPaths(
              BoardTables.sideAPieces[next], BoardTables.files[next],
              toRank, toFile, currentFrom + 1,
              current, result);
    }
  }

}
