/*
 * Keeps the path of one piece as a linked list of PssData entries (square, vmt mark, polarity,
 * timers) in a PssSnapshot, with two running counters, countA and countB. The path-editing methods
 * change those counters only by the deltas their callers pass in. Each editing method also sets
 * stamp back to 1. Subclasses supply costs and placement counts, and selectIndex rebuilds both
 * counters from them. The PssState getters expose side, index, kind and tag under other names, and
 * toString renders the path as text through the direction and square tables.
 */
package ch.alnono.cache.paging;

import ch.alnono.commons.RowMap;
import ch.alnono.commons.bitmask.FlagSymbols;
import ch.alnono.commons.code.DirectionTable;
import ch.alnono.commons.code.SymbolInfo;
import ch.alnono.commons.collections.Node;
import ch.alnono.commons.lookup.DirectionTables;
import ch.alnono.commons.lookup.SquareInfo;
import ch.alnono.commons.board.StartPosition;
import ch.alnono.commons.squares.Offsets;
import ch.alnono.commons.squares.Tables;
import ch.alnono.pss.events.state.PssData;
import ch.alnono.pss.events.state.PssSnapshot;
import ch.alnono.pss.events.state.PssState;
import ch.alnono.engine.core.search.moves.PathTable;

/**
 * Abstract base class of the search nodes that describe the path of one piece.
 */
public abstract class SearchNode implements PssState
  {
  /**
   * Row index into StartPosition.initialSquares and DirectionTable.entries; 0 makes countSideBits
   * use Tables.whiteCount.
   */
  public final int side;
  public final int kind;
  public final int limit;
  /**
   * Piece index; toString falls back to kind when this is negative.
   */
  public int index;
  public final PssSnapshot graph;
  public boolean closed;
  public final boolean marked;
  /**
   * toString reads values of 0 and above as an opposing entry index, and reads -1, -2 and -3 as
   * the suffixes ".a", ".d" and ".u".
   */
  public int tag;
  public boolean done;
  public boolean ready;
  public boolean dirty;
  /**
   * Running counters kept only by caller deltas or by selectIndex; equals and hashCode both
   * include them.
   */
  public int countA;
  public int countB;
  /**
   * Set to 1 by every path edit; takeStamp hands back the value that was there before.
   */
  protected transient long stamp;

  /**
   * Creates a node whose path starts on the initial square of the piece.
   *
   * @param side side of the piece
   * @param kind piece kind
   */
  protected SearchNode(int side, final int kind)
    {
    // kind indexes the SymbolInfo and StartPosition tables, so it must stay within 0..15.
    assert kind <= 15;

    this.kind = kind;
    assert (this.getClass() == SearchNode.class && kind >= 8) != true;

    this.side = side;
    this.closed = false;
    this.marked = false;
    this.limit = SymbolInfo.stateCount[kind];

    this.index = SymbolInfo.punctured[kind];
    this.graph = new PssSnapshot(17);
    final PssData s;
    (s = this.graph.append().item).sq = StartPosition.initialSquares[side][kind];
    s.vmt = -1;
    s.polarity = 0;
    // For kind 0 the tag is -1, which toString renders with no suffix; for any other kind it is
    // -3, rendered ".u".
    tag = (kind == 0) ? -1 : -3;
    this.stamp = 1;
    }

  /**
   * Creates a node from existing state. The given path is used as it is, not copied.
   */
  protected SearchNode(final int side, final int kind, final int index, final int tag, final boolean marked, final boolean closed,
                       final PssSnapshot graph, final int countA, final int countB)
    {
    assert (this.getClass() == SearchNode.class && kind >= 8) != true;

    this.side = side;
    this.kind = kind;
    this.limit = SymbolInfo.stateCount[kind];
    this.index = index;

    this.tag = tag;
    this.marked = marked;
    this.closed = closed;
    this.graph = graph;
    this.countA = countA;
    this.countB = countB;
    this.stamp = 1;
    }

  /**
   * Inserts a new entry before token with square sq and mark vmt, and clears its history mask. The
   * stored polarity is always 0; only countA grows, by polarity.
   */
  public final Node<PssData> substitute(final Node<PssData> token, final int sq, final int vmt, final int polarity, final int clock)
    {
    final Node<PssData> r;
    (r = this.graph.insertBefore(token)).item.sq = sq;
    r.item.vmt = vmt;
    r.item.polarity = 0;
    r.item.timers.history.mask = 0;
    this.countA += polarity;
    this.countB = this.countB;
    this.stamp = 1;
    return r;
    }

  /**
   * Inserts after token; the new entry's stored polarity comes from the countB parameter, while
   * polarity and clock are added to countA and countB.
   */
  public final Node<PssData> placeNode(final Node<PssData> token, final int sq, final int vmt, final int polarity, final int clock,
                              final int countB)
    {
    final Node<PssData> r;
    (r = this.graph.insertAfter(token)).item.sq = sq;
    r.item.vmt = vmt;
    r.item.polarity = countB;
    r.item.timers.history.mask = 0;
    this.countA += polarity;
    this.countB += clock;
    this.stamp = 1;
    return r;
    }

  @Override
  public final void reset()
    {
    // Puts an entry with the head's square and vmt -1 before the head, adding 2 to countA. It then
    // stores 2 as the head's timer total, which is the amount finish later subtracts.
    substitute(this.graph.head, this.graph.head.item.sq, -1, 2, 0);
    this.graph.head.item.timers.setBounds(2, 0);
    this.graph.head.item.timers.total = 2;
    }

  @Override
  public final void finish()
    {
    // The head's timer total becomes the countA delta for the removal, so after reset the 2 added
    // there is taken back off.
    final int clock = this.graph.head.item.timers.total;
    this.graph.head.item.timers.total = 0;
    releaseNode(this.graph.head, clock, 0);
    }

  @Override
  public final void setSq(final int s)
    {
    // For example, s = 5 sets the tail's bounds to (5, 3) and its total to 5, then appends a vmt
    // -1 entry on the tail's square, adding 5 to countA.
    this.graph.tail.item.timers.setBounds(s, s - 2);
    this.graph.tail.item.timers.total = s;
    allocateDefault(this.graph.tail.item.sq, -1, s, 0);
    }

  @Override
  public final void advance()
    {
    // The total stored on the entry before the tail is the countA delta for detaching the tail;
    // afterwards the timer fields reached through graph.tail are zeroed.
    final int clock = this.graph.tail.getPrev().item.timers.total;
    discardNode(this.graph.tail, clock, 0);
    this.graph.tail.item.timers.lower = 0;
    this.graph.tail.item.timers.upper = 0;
    this.graph.tail.item.timers.total = 0;
    }

  /**
   * Same as placeNode except that the stored polarity is always 0.
   */
  public final Node<PssData> insertNode(final Node<PssData> token, final int sq, final int vmt, final int polarity, final int clock)
    {
    final Node<PssData> r;
    (r = this.graph.insertAfter(token)).item.sq = sq;
    r.item.vmt = vmt;
    r.item.polarity = 0;
    r.item.timers.history.mask = 0;
    this.countA += polarity;
    this.countB += clock;
    this.stamp = 1;
    return r;
    }

  /**
   * Appends at the end of the path, storing polarityValue as the entry's polarity.
   */
  public final Node<PssData> allocate(final int sq, final int vmt, final int polarity, final int clock, final int polarityValue)
    {
    final Node<PssData> r;
    (r = this.graph.append()).item.sq = sq;
    r.item.vmt = vmt;
    r.item.polarity = polarityValue;
    r.item.timers.history.mask = 0;
    this.countA += polarity;
    this.countB += clock;
    this.stamp = 1;
    return r;
    }

  /**
   * Appends at the end with a stored polarity of 0.
   */
  public final Node<PssData> allocateDefault(final int sq, final int vmt, final int polarity, final int clock)
    {
    final Node<PssData> r;
    (r = this.graph.append()).item.sq = sq;
    r.item.vmt = vmt;
    r.item.polarity = 0;
    r.item.timers.history.mask = 0;
    this.countA += polarity;
    this.countB += clock;
    this.stamp = 1;
    return r;
    }

  public final void releaseNode(final Node<PssData> k, final int polarity, final int clock)
    {
    this.countA -= polarity;
    this.countB -= clock;
    this.graph.remove(k);
    this.stamp = 1;
    }

  /**
   * Like releaseNode, but the entry is detached from the snapshot instead of removed.
   */
  public final void discardNode(final Node<PssData> k, final int polarity, final int clock)
    {
    this.countA -= polarity;
    this.countB -= clock;
    this.graph.detach(k);
    this.stamp = 1;
    }

  /**
   * Removes the entries from k1 to k2 and subtracts the given totals from both counters.
   */
  public final void exchangeNodes(final Node<PssData> k1, final Node<PssData> k2, final int countA, final int countB)
    {
    this.countA -= countA;
    this.countB -= countB;
    this.graph.removeRange(k1, k2);
    this.stamp = 1;
    }

  /**
   * countB is left unchanged.
   */
  public final void releaseOne(final Node<PssData> k, final int polarity)
    {
    this.countA -= polarity;
    this.graph.remove(k);
    this.stamp = 1;
    }

  /**
   * Changes the counters without touching stamp.
   */
  public final void addCounts(final int delta_a, final int delta_b)
    {
    this.countA += delta_a;
    this.countB += delta_b;
    }

  public final long takeStamp()
    {
    long previous = this.stamp;
    this.stamp = 1;
    return previous;
    }

  public final void resetStamp()
    {
    this.stamp = 1;
    }

  /**
   * Resets only when the stamp is exactly 256.
   */
  public final void resetStampAtMax()
    {
    if (this.stamp == 256)
      this.stamp = 1;
    }

  public final void setStamp(final long ex)
    {
    this.stamp = ex;
    }

  /**
   * selectIndex stores this as countB.
   */
  public abstract int countPlaced();

  public abstract int countPlacedAt(int index);

  /**
   * selectIndex stores this as countA, after index has been set.
   */
  public abstract int computeCost();

  public abstract int costAt(int index);

  /**
   * Returns a copy of this node.
   */
  public abstract SearchNode copy();

  @Override
  public final int getCounterE()
    {
    return countA;
    }

  @Override
  public final int getCounterF()
    {
    return countB;
    }

  /**
   * Turns the temporary marks (-3) on the path back into -1.
   */
  public final void clearMarks()
    {
    for (Node<PssData> x = graph.head; x != null; x = x.getNext())
      if (x.item.vmt == -3)
        x.item.vmt = -1;
    }

  /**
   * Sets the piece index and recomputes both counters.
   *
   * @return always null
   */
  public Node<PssData> selectIndex(final int p)
    {
    // p must belong to this piece's group. index is set before computeCost, because TableNode's
    // cost is looked up by index.
    assert SymbolInfo.groupTable[p] == kind;
    index = p;
    countA = computeCost();
    countB = countPlaced();
    return null;
    }

  public long estimate(final boolean my_turn)
    {
    return -1;
    }

  public final int countSideBits()
    {
    // ~0x01010101 is the int 0xFEFEFEFE, which is sign-extended to a long, so only bits 0, 8, 16
    // and 24 are cleared and the upper 32 bits are kept for counting.
    final long z = stamp & ~0x01010101;
    return (side == 0) ? Tables.whiteCount(z) : Tables.blackCount(z);
    }

  public final int countOtherBits()
    {
    final long z = stamp & ~0x01010101;
    return (side == 0) ? Tables.blackCount(z) : Tables.whiteCount(z);
    }

  /**
   * The base version throws, so a subclass used for move generation must override it.
   */
  public int generateMoves(final PathTable pb, final int lastPS, final int L)
    {
    throw new IllegalStateException();
    }

  /**
   * getSq returns side, getVmt returns index, getPolarity returns kind, getExtra returns tag, and
   * isPromoting returns dirty.
   */
  @Override
  public final int getSq()
    {
    return side;
    }

  @Override
  public final int getVmt()
    {
    return index;
    }

  @Override
  public final int getPolarity()
    {
    return kind;
    }

  @Override
  public final int getExtra()
    {
    return tag;
    }

  @Override
  public final boolean isPromoting()
    {
    return dirty;
    }

  @Override
  public final Node<PssData> getTimerC()
    {
    return graph.head;
    }

  @Override
  public final Node<PssData> getTimerD()
    {
    return graph.tail;
    }

  /**
   * Uses only fields that equals also compares, so equal nodes hash alike.
   */
  @Override
  public int hashCode()
    {
    final int prime = 31;
    int r = 1;
    r = prime * r + kind;
    r = prime * r + countB;
    r = prime * r + countA;
    r = prime * r + limit;
    r = prime * r + index;
    return r;
    }

  @Override
  public boolean equals(final Object x)
    {
    if (this == x)
      return true;
    if (x == null)
      return false;
    // Requires the exact same class. stamp, done and ready are not compared.
    if (getClass() != x.getClass())
      return false;
    final SearchNode other = (SearchNode) x;
    if (tag != other.tag)
      return false;
    if (side != other.side)
      return false;
    if (closed != other.closed)
      return false;
    if (marked != other.marked)
      return false;
    if (kind != other.kind)
      return false;
    if (countB != other.countB)
      return false;
    if (countA != other.countA)
      return false;
    if (limit != other.limit)
      return false;
    if (graph == null)
      {
      if (other.graph != null)
        return false;
      }
    else if (!graph.equals(other.graph))
      return false;
    if (index != other.index)
      return false;
    if (dirty != other.dirty)
      return false;
    return true;
    }

  @Override
  public String toString()
    {
    final StringBuilder buf = new StringBuilder();

    buf.append(DirectionTable.entries[side][index >= 0 ? index : kind].getBaseName());
    // Appends "_??" when the first step stays on the head's square.
    if (graph.head.getNext() == null || graph.head.getNext().item.sq != graph.head.item.sq)
      ;// Do nothing
    else
      buf.append("_??");

    Node<PssData> k = graph.head.getNext();
    final boolean isKnight;
    // Indices 290 to 329 get the extra symbol suffixes handled below.
    isKnight = (index >= 290 && index <= 329);
    boolean protect = false;
    for (; k != null; k = k.getNext())
      {
      final int sq;
      sq = k.item.sq;

      SquareInfo ph = null;
      // This applies only to the last entry of a closed path; ph is needed later for the
      // parenthesised symbol.
      if ((k.getNext() == null) && closed)
        {
        if (isKnight)
          {
          ph = DirectionTables.positions[side][SymbolInfo.blockSize[index]];
          // the symbol is then shown in parentheses after the last square
          if (Tables.rank[sq] == Offsets.lastRank[side] && k.item.polarity == 1)
            {
            protect = true;
            }
          else
            buf.append("_??=" + ph.symbol);
          }
        }

      final int vmt, polarity;
      vmt = k.item.vmt;
      polarity = k.item.polarity;
      // A stored polarity of 2 adds "=" and a symbol, using 'X' when the entry's size is -1.
      if (polarity == 2)
        {
        final char symbol;
        final SymbolInfo info = DirectionTable.entries[side][index >= 0 ? index : kind];
        symbol = (info.size == -1) ? 'X' : DirectionTables.positions[0][info.size].symbol;
        appendSquare(buf, sq, vmt);
        buf.append("=" + symbol);
        }
      else
        appendSquare(buf, sq, vmt);

      if (protect)
        {
        buf.append("(" + ph.symbol + ")");
        continue;
        }

      // Marks two consecutive entries on the same square, except before the final entry of an
      // isKnight path.
      if ((k.getNext() != null) && (k.getNext().item.sq == sq) && !(k.getNext().getNext() == null && isKnight))
        buf.append("_??");
      }

    if ((!closed) && isKnight)
      buf.append("_??=" + DirectionTables.positions[side][SymbolInfo.blockSize[index]].symbol);

    // marked takes precedence over closed.
    if (this.marked)
      buf.append("*");
    else if (this.closed)
      buf.append("<");

    if (tag >= 0)
      {
      buf.append("." + DirectionTable.entries[RowMap.opposite[side]][tag].getBaseName() + ":");
      }
    else if (tag == -1 && !this.marked)
      {
      if (kind != 0)
        buf.append(".a");
      }
    else if (tag == -2)
      buf.append(".d");
    else if (tag == -3)
      buf.append(".u");

    return buf.toString();
    }

  /**
   * Prefixes the square name with the side symbol for vmt. A vmt of 0 or more adds a bracketed
   * label from the opposing side's entries, and -2 adds "[??]".
   */
  private void appendSquare(final StringBuilder buf, final int sq, final int vmt)
    {
    buf.append(FlagSymbols.sideOf(vmt));
    if (vmt >= 0)
      buf.append("[" + DirectionTable.entries[RowMap.opposite[side]][vmt].getLabel() + "]");
    else if (vmt == -2)
      buf.append("[??]");

    buf.append(Tables.squareName(sq));
    }
  }
