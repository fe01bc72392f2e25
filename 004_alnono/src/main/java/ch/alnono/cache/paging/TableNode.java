/*
 * Computes a piece's path cost from one DistanceMap per piece index. The cost is the start
 * distance to the first step plus the distances between consecutive squares. An extra 1 or 2 is
 * added in a narrow same-color case when ready is set. Nodes come from create, which starts at the
 * piece's square, or createRoot, which builds a one-entry path that is marked and closed with zero
 * counters.
 */
package ch.alnono.cache.paging;

import ch.alnono.commons.collections.Node;
import ch.alnono.commons.board.StartPosition;
import ch.alnono.commons.squares.Tables;
import ch.alnono.pss.events.state.PssData;
import ch.alnono.pss.events.state.PssSnapshot;
import ch.alnono.board.distance.DistanceMap;

/**
 * Search node whose costs are taken from one distance table per piece index.
 */
public class TableNode extends SearchNode
  {
  /**
   * Indexed by piece index in costAt; copies share the same array.
   */
  private final transient DistanceMap[] tables;

  private TableNode(final int side, final int kind, final DistanceMap[] tables)
    {
    super(side, kind);
    assert kind < 8;

    this.tables = tables;
    }

  private TableNode(final int side, final int kind, final int index, final int tag, final boolean marked,
                    final boolean closed, final PssSnapshot graph, final int countA, final int countB,
                    final DistanceMap[] tables)
    {
    super(side, kind, index, tag, marked, closed, graph, countA, countB);

    this.tables = tables;
    }

  /* Static construction methods */
  public static TableNode create(final int side, final int kind, final DistanceMap[] tables)
    {
    return new TableNode(side, kind, tables);
    }

  public static TableNode createRoot(final int side, // 0 or 1
                                     final int kind,
                                     final DistanceMap[] tables)
    {
    final PssSnapshot parse;
    final PssData s;
    parse = new PssSnapshot(1);
    (s = parse.append().item).sq = StartPosition.initialSquares[side][kind];
    s.vmt = -1;
    s.polarity = 0;

    final TableNode root;
    // The index equals kind and the tag is -1; because marked is true, toString shows "*" and no
    // tag suffix.
    root = new TableNode(side, kind, kind, -1, true, true, parse, 0, 0, tables);
    return root;
    }

  @Override
  public final int countPlaced()
    {
    int r = 0;
    // Entries with vmt -2 or ≥ 0 count, while -1 and -3 do not. For example, vmts -1, 3, -2 after
    // the head give 2.
    for (Node<PssData> k = graph.head.getNext(); k != null; k = k.getNext())
      if (k.item.vmt == -2 || k.item.vmt >= 0)
        r++;
    return r;
    }

  @Override
  public final int countPlacedAt(final int x)
    {
    // Gives the same count as countPlaced.
    int r = 0;
    for (Node<PssData> k = graph.head.getNext(); k != null; k = k.getNext())
      if (k.item.vmt == -2 || k.item.vmt >= 0)
        r++;
    return r;
    }

  @Override
  public final int computeCost()
    {
    return costAt(index);
    }

  @Override
  public final int costAt(final int p)
    {
    final Node<PssData> head = null != graph.head ? graph.head : null;
    final DistanceMap table = tables[p];
    int cost = 0;
    // For a head followed by squares a and b, cost = moveDistance(a) + distances[a][b].
    if (head.getNext() != null)
      {
      cost += table.moveDistance(head.getNext().item.sq);
      for (Node<PssData> k1 = head.getNext(); k1.getNext() != null; k1 = k1.getNext())
        cost += table.distances[k1.item.sq][k1.getNext().item.sq];
      }

    // With ready set and a cost of 1 or 2, and with head, tail and first step on one color, kind 1
    // adds 1 and any other kind adds 2. For example, a kind 3 node with cost 2 ends at 4.
    if ((ready)
          && (cost > 0) && (cost <= 2)
          && (graph.head != graph.tail)
          && (Tables.color[graph.head.item.sq] == Tables.color[graph.tail.item.sq])
          && (Tables.color[graph.head.item.sq] == Tables.color[graph.head.getNext().item.sq]))
      {
      cost += (kind == 1 ? 1 : 2);
      }
    return cost;
    }

  @Override
  public final SearchNode copy()
    {
    final TableNode r;
    // The copy takes the snapshot returned by checkInvariants; clearMarks then turns its -3 marks
    // back into -1.
    r = new TableNode(side, kind, index, tag, marked, closed, graph.checkInvariants(), countA, countB, tables);
    r.clearMarks();
    return r;
    }
  }
