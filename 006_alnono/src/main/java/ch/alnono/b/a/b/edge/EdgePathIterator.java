/*
 * Reusable iterator over the active EdgeInfo entries of an EdgePaths. It walks the owner's squares
 * array in order, skipping squares whose bit is clear in activeMask. restart must precede each
 * pass, which EdgePaths.iterator does.
 */
package ch.alnono.b.a.b.edge;

import java.util.Iterator;

final class EdgePathIterator implements Iterator {

  private EdgePaths owner;
  private int index;
  private long remainingMask;

  EdgePathIterator(EdgePaths owner) {
    this.owner = owner;
  }

  final void restart() {
    this.remainingMask = owner.activeMask;
    this.index = 0;
  }

  public final boolean hasNext() {
    return remainingMask != 0L;
  }

  public final Object next() {
    int sq;
    do {
      // Terminates because each remaining bit belongs to a square in squares; hasNext must be true
      // before calling.
      sq = owner.squares[index++];
    } while ((owner.activeMask & (1L << sq)) == 0L);
    remainingMask &= ~(1L << sq);
    return owner.infos[sq];
  }
}
