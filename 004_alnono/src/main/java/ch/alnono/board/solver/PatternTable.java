/*
 * Lists the side's squares whose piece type equals the stateCount entry for their start-position
 * piece, then matches runs of those squares against the channel pattern rows. The constructor
 * turns each of the eight rows into a sorted set of local indices and builds every consecutive run
 * per run length, reusing a row's array when it is equal. findPattern then tests a run against
 * those rows.
 */
package ch.alnono.board.solver;

import ch.alnono.a.a.pattern.ChannelPattern;
import ch.alnono.game.state.pattern.channel.ChannelPatternTable;
import ch.alnono.commons.bitmask.Tables;
import ch.alnono.commons.board.StartPosition;
import ch.alnono.commons.code.SymbolInfo;
import ch.alnono.commons.result.Result;
import ch.alnono.commons.collections.IntArrays;
import ch.alnono.commons.collections.IntStack;

import java.util.Arrays;

public class PatternTable {

  public final int[] squares;
  public final int[] squareIndex;

  public final int[][][] patterns;
  public final int[] sizes;

  private final int[][] patternSets;

  public PatternTable(Result board, int colorId, ChannelPatternTable ptn) {
    var stack = new IntStack(8);

    for (int sq : Tables.sideSquares[colorId])
      if (board.deal.pieceTypes[sq] == SymbolInfo.stateCount[StartPosition.pieceAt[sq]])
        stack.push(sq);

    this.squares = stack.toArray();

    // Maps a board square to its position in squares, or to -1 when it is not listed.
    int[] ai = new int[64];
    Arrays.fill(ai, -1);
    for (int i = 0; i < this.squares.length; i++)
      ai[this.squares[i]] = i;

    this.squareIndex = ai;

    int numberOfSquares = this.squares.length;
    this.sizes = new int[numberOfSquares + 1];

    this.patterns = new int[numberOfSquares + 1][][];
    stack.clear();

    this.patternSets = new int[8][];

    for (int i = 0; i < 8; i++) {
      ChannelPattern[] ps = ptn.rows[i];
      for (int j = 0; j < ps.length; j++) {
        int target = this.squareIndex[ps[j].targetIndex];
        // Every pattern target must be one of the listed squares; otherwise its index here is -1.
        assert (target >= 0);
        stack.push(target);
      }

      if (stack.size() > 0) {
        stack.sort();
        this.patternSets[i] = stack.toArray();
        stack.clear();
      } else {
        this.patternSets[i] = IntArrays.EMPTY_INTS;
      }
    }

    for (int s = 1; s <= numberOfSquares; s++) {
      int currentCount = numberOfSquares - s + 1;
      this.patterns[s] = new int[currentCount][];

      // With 4 squares and s = 2, the runs are {0,1}, {1,2} and {2,3}; patterns[0] is left null.
      for (int i = 0; i < currentCount; i++) {
        int[] combination = new int[s];
        for (int j = 0; j < s; j++)
          combination[j] = i + j;

        boolean found = false;
        for (int i2 = 0; i2 < this.patternSets.length; i2++) {
          if (Arrays.equals(this.patternSets[i2], combination)) {
            // Sharing the row's own array lets findPattern match it by identity.
            this.patterns[s][i] = this.patternSets[i2];
            found = true;
            break;
          }
        }
        if (!found)
          this.patterns[s][i] = combination;
      }
    }
  }

  /**
   * Returns the first non-empty row for which every entry of squares, read as local indices, is
   * either set in mask or present in the row. At most one miss is allowed, and only at an interior
   * position; the result is -1 if no row fits. Example: squares {0,1,2}, row {0,2} and an empty
   * mask miss only at index 1 in the middle, so the row matches.
   */
  public final int findPattern(int[] squares, long mask) {
    int size = squares.length;

    outer: for (int i = 0; i < this.patternSets.length; i++) {
      int[] pSet = this.patternSets[i];
      if (pSet.length == 0)
        continue;

      if (pSet == squares)
        return i;

      int noMatchCount = 0;
      inner: for (int j = 0; j < size; j++) {
        int sq = squares[j];
        if ((mask & (1L << this.squares[sq])) == 0L) {
          for (int sByte : pSet)
            if (sByte == sq)
              continue inner;

          if (noMatchCount++ == 1 || j == 0 || j == size - 1) {
            continue outer;
          }
        }
      }

      return i;
    }
    return -1;
  }

  public String toString() {
    String squareList = "";
    for (int i : this.squares) {
      if (squareList.length() > 0)
        squareList += ", ";
      squareList += "" + Tables.squareName(i);
    }
    return "BA [hSq={" + squareList + "}]";
  }
}
