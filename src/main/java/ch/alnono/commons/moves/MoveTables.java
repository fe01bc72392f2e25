package ch.alnono.commons.moves;

import ch.alnono.commons.board.Squares;
import ch.alnono.commons.collections.IntArrays;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class MoveTables {
  public static final int[][][] castlingRookMoves;

  public static final int[][][] singleSquarePaths;

  /**
   * For each origin and target square, all paths between them.
   * Each path holds one encoded square per rank step.
   */
  public static final int[][][][] paths;

  private static int[][][][] pawnDoublePaths;

  /**
   * Index is [color][square]; an entry has two squares, or one on rank 0 or 7 where one neighbour
   * rank is off the board.
   */
  public static final int[][][] At = new int[2][64][]; // pawn attack squares per color and square

  static {
    for (int color = 0; color <= 1; color++) {
      // Color 0 moves towards lower files and color 1 towards higher files; the file is the
      // forward axis in these tables.
      final int forward = color == 0 ? -1 : +1;
      for (int i = 0; i <= 63; i++) {
        // Pawns on the last two files in their direction get no attack squares
        final int file = Squares.rank[i];
        // These files would make file + forward leave the board or reach the edge file, so no
        // squares are computed there.
        if (color == 0 && (file == 0 || file == 1) || color == 1 && (file == 6 || file == 7))
          At[color][i] = IntArrays.EMPTY;
        else {
          final int rank;
          if ((rank = Squares.file[i]) == 0) {
            final int attack = Squares.squareAt[file + forward][rank + 1];
            At[color][i] = new int[] { attack };
          } else if (rank == 7) {
            final int attack = Squares.squareAt[file + forward][rank - 1];
            At[color][i] = new int[] { attack };
          } else {
            final int attackUp = Squares.squareAt[file + forward][rank + 1];
            final int attackDown = Squares.squareAt[file + forward][rank - 1];
            At[color][i] = new int[] { attackUp, attackDown } ;
          }
        }
      }
    }

    // One shared empty array serves every missing path; writing into it would change every entry
    // that holds it.
    final int[][] noPath = new int[0][];
    // Shared by every origin on file 0 or 7, so all those origins alias the same target row.
    final int[][][] emptyTarget = new int[64][][];
    for (int i = 0; i <= 63; i++)
      emptyTarget[i] = noPath;

    // Per origin and target square: for a castling move [rook square, target square],
    // otherwise the path itself when there is exactly one.
    castlingRookMoves = new int[64][64][];
    singleSquarePaths = new int[64][64][];
    paths = new int[64][64][][]; 
    pawnDoublePaths = new int[64][64][][];
    final List<int[]> allPaths = new ArrayList<>(256);

    // Initialize paths and castling rook moves
    for (int origin = 0; origin <= 63; origin++) {
      final int originFile;
      // Edge files get no paths; the rows stay shared with emptyTarget.
      if ((originFile = Squares.rank[origin]) == 0 || originFile == 7) {
        paths[origin] = emptyTarget;
        pawnDoublePaths[origin] = emptyTarget;
        continue;
      }
      final int originRank = Squares.file[origin];
      for (int target = 0; target <= 63; target++) { // for every target
        final int targetFile;
        final int deltaFile = (targetFile = Squares.rank[target]) - originFile;
        final int targetRank;
        final int deltaRank;
        final int absDeltaRank = Math.abs(deltaRank = (targetRank = Squares.file[target]) - originRank);
        final int absDeltaFile = Math.abs(deltaFile);
        // A path advances one rank per step and at least one file per step, so it needs at least
        // as many file steps as rank steps.
        if (absDeltaRank > absDeltaFile) {
          // Rank distance is larger than file distance, no path
          paths[origin][target] = noPath;
          pawnDoublePaths[origin][target] = noPath;
        } else if (absDeltaRank == 0) {
          // Same rank: only a castling king move gets an entry
          if ((originRank == 0 || originRank == 7) && Math.abs(originFile - targetFile) == 2) {
            // Example: origin file 4 and target file 6 on rank 0 give the rook square at file 5,
            // rank 1.
            final int castlingRookColumn = (originFile + targetFile) / 2;
            final int castlingRookRank = originRank == 0 ? 1 : 6;
            castlingRookMoves[origin][target] = new int[] { 
                Squares.squareAt[castlingRookColumn][castlingRookRank],
                target};
          }
          paths[origin][target] = noPath;
          pawnDoublePaths[origin][target] = noPath;
        } else {
          // One slot per rank step; the buffer is reused by every recursive call and copied only
          // when a path is complete.
          int[] encodedSquares = new int[absDeltaRank];
          collectPaths(originFile, originRank, targetFile, targetRank, 0, encodedSquares, allPaths);
          paths[origin][target] = allPaths.toArray(new int[0][]);
          if (paths[origin][target].length == 1) {
            // With a single path this array also serves as the castling entry, and both tables
            // hold the same instance.
            castlingRookMoves[origin][target] = paths[origin][target][0];
            singleSquarePaths[origin][target] = castlingRookMoves[origin][target];
          }
          // allPaths is reused for every target and must be empty before the next collectPaths
          // call.
          allPaths.clear();
          
          // From files 1 and 6 also collect the paths starting two files further
          if (absDeltaFile - 2 >= absDeltaRank) {
            if (originFile == 1) {
              collectPaths(originFile + 2, originRank, targetFile, targetRank, 0, encodedSquares, allPaths);
              pawnDoublePaths[origin][target] = allPaths.toArray(new int[0][]);
              allPaths.clear();
            } else {
              if (originFile == 6) {
                collectPaths(originFile - 2, originRank, targetFile, targetRank, 0, encodedSquares, allPaths);
                pawnDoublePaths[origin][target] = allPaths.toArray(new int[0][]);
                allPaths.clear();
              } else
                pawnDoublePaths[origin][target] = noPath;
            }
          } else {
            pawnDoublePaths[origin][target] = noPath;
          }
        }
      }
    }    
  }

  // Fills encodedSquares one rank step at a time and adds every complete path to allPaths
  private static void collectPaths(int originFile, int originRank, int targetFile, int targetRank, int index, int[] encodedSquares, List<int[]> allPaths) {
    final int deltaFileSign = targetFile > originFile ? 1 : -1;
    final int deltaRankSign = targetRank > originRank ? 1 : -1;
    // Each step may move 1 to rangeSize files. Example: 4 files and 2 ranks away give rangeSize 3.
    final int rangeSize = Math.abs(targetFile - originFile) - Math.abs(targetRank - originRank) + 1;
    for (int i = 1; i <= rangeSize; i++) {
      // Always one rank per step, towards the target rank.
      final int nextSquare = Squares.squareAt[originFile + deltaFileSign * i][originRank + deltaRankSign];
      encodedSquares[index] = nextSquare;
      final int nextFile = Squares.rank[nextSquare];
      final int nextRank = Squares.file[nextSquare];
      if (index == encodedSquares.length - 1)
        allPaths.add(Arrays.copyOf(encodedSquares, encodedSquares.length));
      else 
        collectPaths(nextFile, nextRank, targetFile, targetRank, index + 1, encodedSquares, allPaths);
    } // iteration over all squares between origin square (origin) and target square (target)
  }

}
