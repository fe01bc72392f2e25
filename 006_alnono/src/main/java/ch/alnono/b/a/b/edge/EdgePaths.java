/*
 * Per-color EdgeInfo objects indexed by square, plus a 64-bit mask of the squares that received an
 * edge in the current branch. addEdge sets the mask bit and forwards to EdgeInfo.markFromSquare.
 * iterator always returns the one shared EdgePathIterator, so only one pass can be in progress at
 * a time.
 */
package ch.alnono.b.a.b.edge;

import java.util.Iterator;

/**
 * Fixed edge paths of one color, keyed by toSquare.
 */
public final class EdgePaths implements Iterable {

  // Immutable state.
  private final int color;
  final int[] squares;

  // Per branch state.
  final EdgeInfo[] infos;
  long activeMask;

  // Temporary state during iteration.
  private final EdgePathIterator iteratorState;

  public EdgePaths(int color, int[] squares) {
    this.color = color;
    this.squares = squares;
    // Only squares listed in squares get an entry, so addEdge needs int2 to be one of them.
    this.infos = new EdgeInfo[64];
    for (int i = 0; i < squares.length; i++) {
      int sq = squares[i];
      infos[sq] = new EdgeInfo(color, sq);
    }
    this.iteratorState = new EdgePathIterator(this);
  }

  public final void reset() {
    // Skips the per-square resets when nothing was activated since the last reset.
    if (activeMask != 0L) {
      activeMask = 0L;
      for (int i = 0; i < squares.length; i++) {
        int sq = squares[i];
        infos[sq].reset();
      }
    }
  }

  public final boolean isEmpty() {
    return activeMask == 0L;
  }

  public final boolean addEdge(int int1, int int2) {
    EdgeInfo toSqInfo = infos[int2];
    activeMask |= (1L << int2);
    return toSqInfo.markFromSquare(int1);
  }

  public final Iterator iterator() {
    iteratorState.restart();
    return iteratorState;
  }

  public final String toString() {
    return "EdgeBasedFixedPaths{color=" + color + ". Active toSquares: " + Long.bitCount(activeMask) + "}";
  }
}
