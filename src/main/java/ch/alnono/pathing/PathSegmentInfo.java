/*
 * Models one stretch of a path held as a linked list of Spp nodes, optionally ending at a fixed
 * square. The mode field decides which two squares bound the stretch, and getStartPos, getEndPos,
 * getBitMask, touchesLayer and toString all branch on it the same way. The flags bits are read
 * only through the is* predicates. The two measure finders walk the list from the cursor to the
 * nearest node that has a chain and is unbounded.
 */
package ch.alnono.pathing;

import ch.alnono.commons.bitboards.BetweenMasks;
import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.lists.Link;
import ch.alnono.search.graph.Spp;
import ch.alnono.b.a.b.search2.Line;

/**
 * A segment of a path, given by a link of the path and a mode:
 * 1: from the spp of the link to the next spp,
 * 2: from the spp of the link to the fixed square,
 * 3: from the fixed square to the next spp.
 *
 */
public final class PathSegmentInfo {
  public int mode;
  public int fixedIndex;
  public Line origin;
  public Link cursor;
  // Bit flags, read by the is* methods
  public int flags;
  public int bound;

  /**
   * Sets the two end squares plus the squares between them from BetweenMasks. For example, mode 2
   * with gIndex 0 and fixedIndex 3 gives bit 0, bit 3 and betweenMasks[0][3]. Any mode other than
   * 1 or 2 is handled as mode 3.
   */
  public final long getBitMask() {
    if (mode == 1) {
      int s0 = ((Spp) cursor.value).gIndex;
      int s1 = ((Spp) cursor.next().value).gIndex;
      return (1L << s0) | BetweenMasks.betweenMasks[s0][s1] | (1L << s1);
    } else if (mode == 2) {
      int s0 = ((Spp) cursor.value).gIndex;
      return (1L << s0) | BetweenMasks.betweenMasks[s0][fixedIndex] | (1L << fixedIndex);
    } else {
      int s0 = ((Spp) cursor.next().value).gIndex;
      return (1L << fixedIndex) | BetweenMasks.betweenMasks[fixedIndex][s0] | (1L << s0);
    }
  }

  /**
   * Checks the hIndex only of the Spp ends that the mode actually uses. A fixed square never
   * matches a layer.
   */
  public final boolean touchesLayer(int vtLayer) {
    if (mode == 1 && (
        ((Spp) cursor.value).hIndex == vtLayer
        || ((Spp) cursor.next().value).hIndex == vtLayer
        )) {
      return true;
    }
    if (mode == 3
     && ((Spp) cursor.next().value).hIndex == vtLayer) {
      return true;
    }
    if (mode == 2
     && ((Spp) cursor.value).hIndex == vtLayer) {
      return true;
    }
    return false;
  }

  public final boolean isBounded() {
    return (this.flags & 0x3) != 0;
  }

  public final boolean isAligned() {
    return (this.flags & 0x2) != 0;
  }

  public final boolean isAnchored() {
    return (this.flags & 0x20) != 0;
  }

  /**
   * Either bit 0x10 or bit 0x20 is enough, so every segment for which isAnchored is true is also
   * double bounded.
   */
  public final boolean isDoubleBounded() {
    return (this.flags & 0x30) != 0;
  }

  public final boolean isCornered() {
    return (this.flags & 0x8) != 0;
  }

  public final boolean isLeaning() {
    return (this.flags & 0x4) != 0;
  }

  public final boolean isSideFlagged() {
    return (this.flags & 0x40) != 0;
  }

  public final int getLayer() {
    return ((Spp) cursor.value).layer;
  }

  /**
   * The fixed square is the start only in mode 3; modes 1 and 2 start at the cursor's square.
   */
  public final int getStartPos() {
    if (mode == 3) {
      return fixedIndex;
    } else {
      return ((Spp) cursor.value).gIndex;
    }
  }

  /**
   * The fixed square is the end only in mode 2; otherwise the end is the next node's square.
   */
  public final int getEndPos() {
    if (mode == 2) {
      return fixedIndex;
    } else {
      return ((Spp) cursor.next().value).gIndex;
    }
  }

  /**
   * The cursor is kept if its Spp has a chain and is unbounded. Otherwise the walk goes backwards
   * until a node meets both tests. It returns null if the list runs out, and validateMeasure
   * rejects nodes with flag bit 2.
   */
  public final Spp findLeadingMeasure() {
    Link ins = cursor;
    if (((Spp) ins.value).chain == null || !((Spp) ins.value).isUnbounded()) {
      ins = cursor.previous();
      while (ins != null) {
        if (((Spp) ins.value).chain != null && ((Spp) ins.value).isUnbounded()) {
          break;
        }
        ins = ins.previous();
      }
    }
    if (ins == null) return null;
    return validateMeasure(ins);
  }

  /**
   * The search starts after the cursor. The first node with a chain must be unbounded or an
   * IllegalStateException is thrown; null means no node had a chain.
   */
  public final Spp findTrailingMeasure() {
    Link ins = cursor.next();
    if (((Spp) ins.value).chain != null) {
      if (((Spp) ins.value).isUnbounded()) {
        return (Spp) ins.value;
      }
      throw new IllegalStateException("");
    }
    ins = ins.next();
    while (ins != null) {
      if (((Spp) ins.value).chain != null) {
        if (((Spp) ins.value).isUnbounded()) {
          return (Spp) ins.value;
        }
        throw new IllegalStateException("");
      }
      ins = ins.next();
    }
    return null;
  }

  private static Spp validateMeasure(Link l) {
    if ((((Spp) l.value).flags & 2) != 0) {
      throw new IllegalStateException("special distances not allowed: " + l.value);
    }
    return (Spp) l.value;
  }

  @Override
  public final String toString() {
    // For a mode outside 1 to 3, only the "before spp" label is printed, with no squares.
    final String mString = mode == 1 ? "between spp"
      : mode == 2 ? "after spp"
      : "before spp";
    String base = "PathSegmentInfo{(" + mString + ") ";
    if (mode == 1) {
      base += BoardTables.squareName(((Spp) cursor.value).gIndex)
        + "->" + BoardTables.squareName(((Spp) cursor.next().value).gIndex);
    } else if (mode == 2) {
      base += BoardTables.squareName(((Spp) cursor.value).gIndex)
        + "->" + BoardTables.squareName(fixedIndex) + ", fmBound=" + bound;
    } else if (mode == 3) {
      base += BoardTables.squareName(fixedIndex)
        + "->" + BoardTables.squareName(((Spp) cursor.next().value).gIndex) + ", fmBound=" + bound;
    }
    return base;
  }
}
