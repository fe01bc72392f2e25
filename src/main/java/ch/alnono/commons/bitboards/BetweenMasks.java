/*
 * Precomputes, at class load, tables for every pair of squares 0..63 that share a line: the
 * bitboard of squares strictly between them, the same squares as an ordered array, and the
 * between-square nearest to each end. Each pair is computed once with from < to and written under
 * both [from][to] and [to][from], so both orders share one array and swap first and last. Pairs
 * not on a line keep bitboards of 0, firstBetween of 0 and a null betweenSquares entry.
 */
package ch.alnono.commons.bitboards;

import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.collections.IntArrays;
import ch.alnono.commons.collections.IntStack;

public final class BetweenMasks {

  public static final long[][] betweenMasks;
  public static final int[][][] betweenSquares;
  public static final int[][] firstBetween;
  public static final long[][] firstBitMasks;
  public static final long[][] lastBitMasks;

  static {
    betweenMasks = new long[64][64];
    betweenSquares = new int[64][64][];
    firstBetween = new int[64][64];
    firstBitMasks = new long[64][64];
    lastBitMasks = new long[64][64];
    // Six is the most squares that fit strictly between two squares of an eight-square line; the
    // stack is cleared before each line walk.
    final IntStack stack = new IntStack(6);
    for (int i = 0; i <= 63; ++i) {
      betweenSquares[i][i] = IntArrays.EMPTY;
    }
    for (int from = 0; from < 63; ++from) {
      for (int to = from + 1; to <= 63; ++to) {
        final int diffFile = BoardTables.files[to] - BoardTables.files[from];
        final int diffRank = BoardTables.sideAPieces[to] - BoardTables.sideAPieces[from];
        final int absDiffFile = Math.abs(diffFile);
        final int absDiffRank = Math.abs(diffRank);
        // Equal or touching squares have nothing between them, so they get empty arrays and leave
        // every mask at 0.
        if (absDiffFile <= 1 && absDiffRank <= 1) {
          betweenSquares[from][to] = IntArrays.EMPTY;
          betweenSquares[to][from] = IntArrays.EMPTY;
          continue;
        }
        if (absDiffRank == 0) {
          long betweenMask = 0;
          stack.clear();
          // The walk starts one step past from and stops before to; since from < to, the squares
          // are pushed in order moving away from from.
          for (int step = from + 8; step < to; step += 8) {
            betweenMask |= 1L << step;
            stack.push(step);
          }
          betweenMasks[from][to] = betweenMask;
          betweenMasks[to][from] = betweenMask;
          betweenSquares[from][to] = stack.toArray();
          betweenSquares[to][from] = betweenSquares[from][to];
          // From the from end the nearest between-square is the first pushed, and from the to end
          // it is the last. For example, if this branch handles 0 and 24, then 8 and 16 lie
          // between them, so firstBetween[0][24] is 8 and firstBetween[24][0] is 16.
          if (stack.size() > 0) {
            final int first = stack.get(0);
            final int last = stack.get(stack.size() - 1);
            firstBetween[from][to] = first;
            firstBitMasks[from][to] = 1L << first;
            lastBitMasks[from][to] = 1L << last;
            firstBetween[to][from] = last;
            firstBitMasks[to][from] = 1L << last;
            lastBitMasks[to][from] = 1L << first;
          }
        } else if (absDiffFile == 0) {
          long betweenMask = 0;
          stack.clear();
          for (int i = from + 1; i < to; ++i) {
            betweenMask |= 1L << i;
            stack.push(i);
          }
          betweenMasks[from][to] = betweenMask;
          betweenMasks[to][from] = betweenMask;
          betweenSquares[from][to] = stack.toArray();
          betweenSquares[to][from] = betweenSquares[from][to];
          if (stack.size() > 0) {
            final int first = stack.get(0);
            final int last = stack.get(stack.size() - 1);
            firstBetween[from][to] = first;
            firstBitMasks[from][to] = 1L << first;
            lastBitMasks[from][to] = 1L << last;
            firstBetween[to][from] = last;
            firstBitMasks[to][from] = 1L << last;
            lastBitMasks[to][from] = 1L << first;
          }
        } else if (absDiffRank == absDiffFile) {
          // Since from < to, a positive diffRank selects steps of 9 and a negative one steps of 7;
          // diffRank is never ±1 here because touching pairs were skipped.
          final int incrementor = (diffRank > 1 ? 9 : 7);
          long betweenMask = 0;
          stack.clear();
          for (int step = from + incrementor; step < to; step += incrementor) {
            betweenMask |= 1L << step;
            stack.push(step);
          }
          betweenMasks[from][to] = betweenMask;
          betweenMasks[to][from] = betweenMask;
          betweenSquares[from][to] = stack.toArray();
          betweenSquares[to][from] = betweenSquares[from][to];
          if (stack.size() > 0) {
            final int first = stack.get(0);
            final int last = stack.get(stack.size() - 1);
            firstBetween[from][to] = first;
            firstBitMasks[from][to] = 1L << first;
            lastBitMasks[from][to] = 1L << last;
            firstBetween[to][from] = last;
            firstBitMasks[to][from] = 1L << last;
            lastBitMasks[to][from] = 1L << first;
          }
        }
      }
    }
  }


  /** The squares strictly between two squares, under the name the pattern finder reads. */
  public static final long[][] between = betweenMasks;
  /**
   * These names refer to the same array object as betweenMasks, so a write through one is seen
   * through all. Static initialisers run in source order, so betweenMasks is already filled when
   * they are assigned.
   */
  public static final long[][] BETWEEN = betweenMasks;
  public static final long[][] masks = betweenMasks;
}
