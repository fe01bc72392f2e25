/*
 * Records one chain of steps as a reusable StepList plus its kind, target index, display position
 * and reversed flag, and renders it as text. init must run before each reuse: it clears the list,
 * zeroes position and drops the marker. The lookups and appendTo start at the node after the head,
 * while appendTo takes the side color from the head step and toString prints the head's square
 * too. Equality and hashing use index, kind and list contents only, so position, reversed and
 * marker can change without affecting them.
 */
package ch.alnono.search.builder;

import ch.alnono.engine.core.model.chain.Step;
import ch.alnono.engine.core.model.chain.StepList;
import ch.alnono.commons.Sides;
import ch.alnono.commons.piece.PieceInfo;
import ch.alnono.commons.piece.Pieces;
import ch.alnono.commons.text.Names;
import ch.alnono.commons.text.Symbols;

/**
 * Holds the linked steps that make up a chain.
 */
public final class Chain
    implements
    ch.alnono.engine.core.model.chain.MoveChain {
    
  /**
   * Created once in the constructor; init clears it instead of replacing it, so getList returns
   * the same StepList for the chain's whole life.
   */
  private final StepList list;
  private int kind;
  private int index;
  /**
   * Public and also reached through getPosition and setPosition; appendTo pads values below 10
   * with a leading space so one- and two-digit positions line up.
   */
  public int position;
  private boolean reversed;
  
  /**
   * Optional position in the list, used by {@link #countBefore()}.
   */
  public ch.alnono.commons.list.ListNode marker;
  
  public Chain() {
    list = new StepList(
        30);
  }
  
  @Override
  public final void init(final int newKind, final int newIndex,
      final boolean newReversed) {
    kind = newKind;
    index = newIndex;
    position = 0;
    reversed = newReversed;
    list.clear();
    marker = null;
  }
  
  /**
   * Counts the capturing steps before the marker; 0 when no marker is set or
   * it is not in the list.
   */
  public final int countBefore() {
    // Scans from the node after the head, so a marker on the head itself yields 0. Example: steps
    // with captured -1, 3, 5 and the marker on the third return 1, since only the second was
    // counted before the marker was hit.
    if (marker != null) {
      int nr = 0;
      for (ch.alnono.commons.list.ListNode scan = list.head.next();
          scan != null;
          scan = scan.next()) {
        if (scan == marker) {
          return nr;
        }
        if (((Step) scan.value).captured >= 0) {
          nr++;
        }
      }
    }
    return 0;
  }
  
  /**
   * Returns the first step after the head whose captured equals s, or null; a negative s matches a
   * step holding that same negative value.
   */
  public final Step findByIndex(final int s) {
    ch.alnono.commons.list.ListNode scan;
    for (scan = list.head.next(); scan != null; scan = scan.next()) {
      if (((Step) scan.value).captured == s) {
        return (Step) scan.value;
      }
    }
    return null;
  }
  
  /**
   * Same search as findByIndex but returns the node, which can serve as the marker or be used to
   * reach neighbouring steps.
   */
  public final ch.alnono.commons.list.ListNode findNodeByIndex(final int s) {
    ch.alnono.commons.list.ListNode scan;
    for (scan = list.head.next(); scan != null; scan = scan.next()) {
      if (((Step) scan.value).captured == s) {
        return scan;
      }
    }
    return null;
  }
  
  @Override
  public final boolean isReversed() {
    return reversed;
  }
  
  @Override
  public final int getPosition() {
    return position;
  }
  
  @Override
  public final void setPosition(final int p) {
    position = p;
  }
  
  @Override
  public final int getKind() {
    return kind;
  }
  
  @Override
  public final int getIndex() {
    return index;
  }
  
  @Override
  public final ch.alnono.commons.list.ListNode getHead() {
    return list.head;
  }
  
  @Override
  public final ch.alnono.commons.list.ListNode getTail() {
    return list.tail;
  }
  
  @Override
  public final StepList getList() {
    return list;
  }
  
  @Override
  public final int hashCode() {
    // Mixes the same three fields that equals compares; since the list is mutable, a chain whose
    // steps change while it sits in a hash-based collection will hash differently.
    final int prime = 31;
    int lres = 1;
    lres = prime * lres + index;
    lres = prime * lres + (list == null ? 0 : list.hashCode());
    lres = prime * lres + kind;
    return lres;
  }
  
  @Override
  public final boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final Chain other = (Chain) obj;
    if (index != other.index) {
      return false;
    }
    if (list == null) {
      if (other.list != null) {
        return false;
      }
    } else if (!list.equals(other.list)) {
      return false;
    }
    if (kind != other.kind) {
      return false;
    }
    return true;
  }
  
  /**
   * Appends a printable representation of the chain in its current state.
   *
   * @param buff  The buffer to write to.
   */
  @Override
  public final void appendTo(final StringBuilder buff) {
    
    // The head step's color fixes the side; captured pieces and the index target are named from
    // the opposite side's table.
    final int whose = ((Step) list.head.value).color;
    final PieceInfo mt = Pieces.byColor[whose][kind];
    
    if (position < 10) {
      buff.append(" ");
    }
    
    buff.append(position).append(" ");
    buff.append(mt.getName());
    
    final ch.alnono.commons.list.ListNode first = list.head.next();
    final ch.alnono.commons.list.ListNode last = list.tail;
    int old;
    
    // For these four kinds old starts at -1, which no square matches, so the first step cannot
    // print as -??-; other kinds start from the piece's home square.
    if (kind == 24
        || kind == 25
        || kind == 30
        || kind == 31) {
      old = -1;
    } else {
      old = mt.homeSquare;
    }
    ch.alnono.commons.list.ListNode mlset;
    
    // Each step prints as a capture, as -??- when it repeats the last printed square, or as a
    // plain move when it is the tail, has moveType 2, or, for kinds 16 to 33, is the step whose
    // predecessor has no predecessor; any other step is skipped by continue, so old keeps the last
    // printed square.
    for (mlset = first; mlset != null; mlset = mlset.next()) {
      
      if (((Step) mlset.value).captured >= 0) {
        buff.append('x');
        buff.append(Pieces.byColor[Sides.opposite[
            whose]][((Step) mlset.value).captured].getName());
        buff.append('|');
      } else if (old == ((Step) mlset.value).square) {
        buff.append("-??-");
      } else if (mlset == last
          || ((Step) mlset.value).moveType == 2
          || (kind > 15
          && kind < 34
          && mlset.prev().prev() == null)) {
        buff.append('-');
      } else {
        continue;
      }
      
      buff.append(ch.alnono.commons.board.Squares.name(
          ((Step) mlset.value).square));
      
      // moveType 2 adds '=' and the letter for PieceInfo.type[kind].
      if (((Step) mlset.value).moveType == 2) {
        final int kx = PieceInfo.type[kind];
        buff.append('=').append(Symbols.pieceLetters[0][kx]);
      }
      
      // Stops at the tail, so nodes past it are never printed and old is not updated for it.
      if (mlset == last) {
        break;
      }
      
      old = ((Step) mlset.value).square;
      
    }
    
    // -1 means the chain has no target piece to name.
    if (index != -1) {
      buff.append(" (").append(
          Pieces.byColor[Sides.opposite[whose]][index].getName()).append(")");
    }
  }
  
  /**
   * Returns basic information of a chain, for general debugging purposes.
   */
  @Override
  public final String toString() {
    final StringBuilder b = new StringBuilder();
    // Unlike the other walks this starts at the head, so the head's square opens the string; each
    // later square is preceded by x if that step captures, else by -. Example: head on A, then B
    // capturing, gives the label followed by AxB.
    b.append(Names.entries[0][PieceInfo.category[kind]].label);
    final ch.alnono.commons.list.ListNode first = list.head;
    ch.alnono.commons.list.ListNode mlset = first;
    while (true) {
      b.append(ch.alnono.commons.board.Squares.name(
          ((Step) mlset.value).square));
      mlset = mlset.next();
      if (mlset == null) {
        break;
      }
      b.append(((Step) mlset.value).captured >= 0 ? "x" : "-");
    }
    return b.toString();
  }
  
}
