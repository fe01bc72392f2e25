/*
 * Keeps a chain of PssData nodes in a PssSnapshot and scores it with move-graph tables for one
 * side and kind. countPlacedAt and costAt walk the chain in consecutive pairs and sum table
 * entries from moveGraph, which is element 6 of moveGraphs. selectIndex adds or drops a polarity-2
 * node when the index enters or leaves the ranges 34..289 and 330..393, and sets stamp to 1 to
 * mark it stale. estimate then rebuilds stamp as a bit mask, and evaluate reads that mask to
 * return 1, 2 or 3, so estimate must run between a change and evaluate. The chain, index, tag,
 * stamp and flags come from SearchNode and are shared by all of these methods.
 */
package ch.alnono.cache.paging;

import ch.alnono.commons.RowMap;
import ch.alnono.commons.board.StartPosition;
import ch.alnono.commons.code.BlockTable;
import ch.alnono.commons.code.DirectionTable;
import ch.alnono.commons.layout.Offsets;
import ch.alnono.commons.layout.Tables;
import ch.alnono.commons.collections.Node;
import ch.alnono.board.distance.DistanceMap;
import ch.alnono.core.graph.moves.MoveGraph;
import ch.alnono.pss.events.state.PssData;
import ch.alnono.pss.events.state.PssSnapshot;
import ch.alnono.engine.search.score.table.NodeTable;

/**
 * Search node that counts, costs and scores the chain held in its graph with the help of the move graphs.
 */
public class PathScore extends SearchNode {

    /**
     * Cached from moveGraphs[6] in both constructors; it stays null when moveGraphs is null.
     */
    private final transient MoveGraph moveGraph;
    /**
     * In the shown code it is only stored and passed to copies.
     */
    private final transient DistanceMap[] distanceMaps;
    private final transient MoveGraph[] moveGraphs;

    private PathScore(int side, int kind, MoveGraph[] moveGraphs, DistanceMap[] distanceMaps) {
        super(side, kind);
        assert kind >= 8 && kind <= 15;
        this.moveGraphs = moveGraphs;
        this.distanceMaps = distanceMaps;
        this.moveGraph = moveGraphs == null ? null : moveGraphs[6];
    }

    private PathScore(int side, int kind, int index, int tag, boolean marked, boolean closed, PssSnapshot graph, int countA, int countB, MoveGraph[] moveGraphs, DistanceMap[] distanceMaps) {
        super(side, kind, index, tag, marked, closed, graph, countA, countB);
        this.moveGraphs = moveGraphs;
        this.distanceMaps = distanceMaps;
        this.moveGraph = moveGraphs == null ? null : moveGraphs[6];
    }

    public static PathScore create(int side, int kind, MoveGraph[] moveGraphs, DistanceMap[] distanceMaps) {
        return new PathScore(side, kind, moveGraphs, distanceMaps);
    }

    /**
     * Builds a one-node chain at StartPosition.neighbours[side][kind], with vmt -1 and polarity 0.
     * The index equals kind, the tag is -1, and the node is both marked and closed.
     */
    public static PathScore createRoot(int side, int kind, MoveGraph[] moveGraphs, DistanceMap[] distanceMaps) {
        PssSnapshot graph = new PssSnapshot(1);
        PssData data = graph.append().item;
        data.sq = StartPosition.neighbours[side][kind];
        data.vmt = -1;
        data.polarity = 0;
        data.timers.current.value = 0L;
        return new PathScore(side, kind, kind, -1, true, true, graph, 0, 0, moveGraphs, distanceMaps);
    }

    @Override
    public final int countPlaced() {
        return countPlacedAt(index);
    }

    @Override
    public final int countPlacedAt(int key) {
        // Each pair (current, next) adds lowerBounds when next.vmt is negative but not -2, and
        // upperBounds otherwise. For example, with A->B->C, where B.vmt is -1 and C.vmt is -2, the
        // result is lowerBounds[A][B] + upperBounds[B][C].
        int count = 0;
        Node<PssData> current = graph.head;
        // Keys up to 23 sum over the whole chain and expect every node except the last to have
        // polarity 0.
        if (key <= 23) {
            while (current.acquire() != null) {
                assert current.item.polarity == 0;
                count += (current.acquire().item.vmt != -2 && current.acquire().item.vmt < 0) ?
                        moveGraph.lowerBounds[current.item.sq][current.acquire().item.sq] :
                        moveGraph.upperBounds[current.item.sq][current.acquire().item.sq];
                current = current.acquire();
            }
        }
        else if (key >= 290 && key <= 329) {
            count = 0;
        }
        else {
            // Sum the bounds up to the polarity-2 node, then count the remaining qualifying nodes
            while (current.item.polarity != 2 && current.acquire() != null) {
                count += (current.acquire().item.vmt != -2 && current.acquire().item.vmt < 0) ?
                        moveGraph.lowerBounds[current.item.sq][current.acquire().item.sq] :
                        moveGraph.upperBounds[current.item.sq][current.acquire().item.sq];
                current = current.acquire();
            }
            // This loop starts at the polarity-2 node and adds 1 for each later node whose vmt is
            // -2 or non-negative. For head -> X(polarity 2) -> Y(vmt 3) -> Z(vmt -1), the result
            // is bounds[head][X] + 1.
            while (current.acquire() != null) {
                count += (current.acquire().item.vmt == -2 || current.acquire().item.vmt >= 0) ? 1 : 0;
                current = current.acquire();
            }
        }
        return count;
    }

    @Override
    public final int computeCost() {
        return costAt(index);
    }

    @Override
    public final int costAt(int slotIndex) {
        // Follows the same shape as countPlacedAt, but uses distances and pathDistances in place
        // of lowerBounds and upperBounds.
        int cost = 0;
        Node<PssData> current = graph.head;
        if (slotIndex <= 23) {
            while (current.acquire() != null) {
                cost += (current.acquire().item.vmt != -2 && current.acquire().item.vmt < 0) ?
                        moveGraph.distances[current.item.sq][current.acquire().item.sq] :
                        moveGraph.pathDistances[current.item.sq][current.acquire().item.sq];
                current = current.acquire();
            }
        }
        else if (slotIndex >= 290 && slotIndex <= 329) {
            cost = 0;
        }
        else {
            // Like countPlacedAt, this walk also stops at the end of the chain, so a missing
            // polarity-2 node leaves nothing for the second loop.
            while (true) {
                if (current.item.polarity == 2 || current.acquire() == null) {
                    break;
                }
                cost += (current.acquire().item.vmt != -2 && current.acquire().item.vmt < 0) ?
                        moveGraph.distances[current.item.sq][current.acquire().item.sq] :
                        moveGraph.pathDistances[current.item.sq][current.acquire().item.sq];
                current = current.acquire();
            }
            // The rest of the chain is costed with the move graph chosen for this slot
            MoveGraph blGraph = moveGraphs[BlockTable.blockSize[slotIndex]];
            // Unlike the first loop, every pair here uses distances and ignores vmt.
            while (current.acquire() != null) {
                cost += blGraph.distances[current.item.sq][current.acquire().item.sq];
                current = current.acquire();
            }
        }
        return cost;
    }

    /**
     * Moves to the given index. Entering the ranges 34..289 or 330..393 inserts a polarity-2 node at the tail of the
     * chain and returns it; leaving those ranges removes that node again.
     */
    @Override
    public final Node<PssData> selectIndex(int index) {
        if (index != this.index) {
            // transit tests the new index and endTransit the current one; only a crossing between
            // in-range and out-of-range changes the chain.
            boolean transit = (index >= 34 && index <= 289) || (index >= 330 && index <= 393);
            boolean endTransit = (this.index >= 34 && this.index <= 289) || (this.index >= 330 && this.index <= 393);
            if (transit && !endTransit) {
                Node<PssData> target;
                // An open chain gets the polarity-2 node appended after the tail. A closed chain
                // with more than one node gets it inserted before the tail, so the tail stays
                // last.
                if (!closed || graph.head != graph.tail) {
                    target = closed ? graph.insertBefore(graph.tail) : graph.insertAfter(graph.tail);
                    target.item.polarity = 2;
                    target.item.vmt = -3;
                    target.item.sq = DirectionTable.directions[side][index].limit;
                }
                else {
                    // A closed chain with a single node gets the polarity-2 node before the tail,
                    // then a polarity-0 start node with vmt -1 before that, so the start node
                    // comes first.
                    target = graph.insertBefore(graph.tail);
                    target.item.polarity = 2;
                    target.item.vmt = -3;
                    target.item.sq = DirectionTable.directions[side][index].limit;
                    Node<PssData> start = graph.insertBefore(target);
                    start.item.polarity = 0;
                    start.item.vmt = -1;
                    start.item.sq = DirectionTable.directions[side][index].kind;
                }
                // The index must change before the assert runs, because isSingleAttacker only
                // counts polarity-2 nodes when the index is already inside a transit range.
                super.selectIndex(index);
                assert isSingleAttacker();
                // A stamp of 1 makes the next estimate call recompute the mask.
                stamp = 1L;
                return target;
            }
            else if (!transit && endTransit) {
                // Usually this releases the first polarity-2 node found after the head. A closed
                // chain whose head and tail share sq, with exactly one node between them, has its
                // last node removed instead.
                if (!closed || graph.head.item.sq != graph.tail.item.sq || graph.head.acquire() != graph.tail.getPrev()) {
                    Node<PssData> current = graph.head.acquire();
                    while (current != null) {
                        if (current.item.polarity == 2) {
                            current.release();
                            // stamp is marked stale only when a polarity-2 node was actually
                            // found.
                            stamp = 1L;
                            break;
                        }
                        current = current.acquire();
                    }
                }
                else {
                    graph.removeLast();
                    stamp = 1L;
                }
                super.selectIndex(index);
                assert isSingleAttacker();
                return null;
            }
            else {
                // Moving within the same kind of range changes only the index, not the chain or
                // the stamp.
                super.selectIndex(index);
                return null;
            }
        }
        else return null;
    }

    private boolean isSingleAttacker() {
        // Outside the transit ranges this always returns true; inside them it returns true only
        // when exactly one polarity-2 node exists.
        if ((index >= 34 && index <= 289) || (index >= 330 && index <= 393)) {
            Node<PssData> current = graph.head;
            int count = 0;
            while (current != null) {
                if (current.item.polarity == 2) count++;
                current = current.acquire();
            }
            return count != 1 ? false : true;
        }
        else return true;
    }

    /**
     * Recomputes the stamp when it is marked as stale (1) and returns it; 256 means nothing was found.
     */
    @Override
    public final long estimate(boolean lightmode) {
        if (stamp == 1L) {
            // setBitRange overwrites stamp, so 256 survives only when no branch below applies.
            stamp = 256L;
            // This needs an unmarked node, at least two chain nodes, and a tail vmt of -1 or -3.
            if (!marked && graph.tail.getPrev() != null && (graph.tail.item.vmt == -1 || graph.tail.item.vmt == -3)) {
                if (index < 34) {
                    int footPrint = graph.tail.item.sq;
                    int base = graph.tail.getPrev().item.sq;
                    if (moveGraph.lowerBounds[base][footPrint] == 0) {
                        // When the tail is not on the base row and the chain is open, stamp stays
                        // 256.
                        if (Tables.rowOf[footPrint] == Offsets.baseOffsets[RowMap.loRows[side]]) {
                            // Tail lies on the base row: bit 24
                            setBitRange(base, footPrint);
                            stamp |= 0x1000000L;
                        }
                        else if (closed) {
                            // Closed chain: bit 16
                            setBitRange(base, footPrint);
                            stamp |= 0x10000L;
                        }
                    }
                }
                else if (index < 290 || index > 329) {
                    Node<PssData> current = graph.head;
                    // The walk stops at the first node on the base row or at the polarity-2 node.
                    while (Tables.rowOf[current.item.sq] != Offsets.baseOffsets[RowMap.loRows[side]] && current.item.polarity != 2) {
                        current = current.acquire();
                    }
                    if (moveGraph.lowerBounds[current.getPrev().item.sq][current.item.sq] == 0) {
                        // A polarity-2 end point is moved back by one step offset; if sq were 40
                        // and the step 8, the range would end at 32.
                        int footPrint = current.item.polarity == 2 ? current.item.sq - Offsets.stepOffsets[side] : current.item.sq;
                        setBitRange(current.getPrev().item.sq, footPrint);
                        stamp |= 1l;
                    }
                    // When the bound is 1, this replaces the range from the branch above, because
                    // setBitRange clears stamp first. The new range ends at the base-row cell in
                    // the previous node's column.
                    if (!lightmode && current.item.polarity == 2 && moveGraph.lowerBounds[current.getPrev().item.sq][current.item.sq] == 1) {
                        int footPrint = Tables.cellTable[Offsets.baseOffsets[RowMap.loRows[side]]][Tables.columnOf[current.getPrev().item.sq]];
                        setBitRange(current.getPrev().item.sq, footPrint);
                        stamp |= 1l;
                    }
                }
            }
        }
        return stamp;
    }

    /**
     * Replaces the stamp with the bits between the two points; side 0 runs from fromPoint up to toPoint, the other side
     * from toPoint up to fromPoint.
     */
    private void setBitRange(int fromPoint, int toPoint) {
        // Bits are set inclusively at both ends; for example, 3 to 5 on side 0, or 5 to 3 on the
        // other side, both give 0x38. Java reduces a long shift count modulo 64.
        this.stamp = 0l;
        if (side == 0) {
            assert fromPoint < toPoint;
            for (int i = fromPoint; i <= toPoint; i++)
                stamp |= 1l << i;
        }
        else {
            assert toPoint < fromPoint;
            for (int i = toPoint; i <= fromPoint; i++)
                stamp |= 1l << i;
        }
    }

    @Override
    public final int evaluate(NodeTable refSearchIcs, int whaTag, int kiaTag) {
        // Expects estimate to have produced a mask after the last change.
        assert stamp != 256L;
        // Bit 16 comes only from the closed-chain case when the index is below 34.
        if ((stamp & 0x10000L) != 0l) {
            if (tag == -1) return 3;
            if (tag == -3 || tag == -2) return 1;
            SearchNode kiaCounter = refSearchIcs.entries[RowMap.loRows[side]][tag];
            // The counterpart entry must be closed and end on the same sq, its tail vmt must equal
            // this kind, and it must have kiaTag below 2 or an index in 8..15.
            if ((kiaCounter.closed) && (kiaCounter.graph.tail.item.sq == graph.tail.item.sq) && (kiaCounter.graph.tail.item.vmt == kind) &&
                    (kiaTag < 2 || (kiaCounter.index >= 8 && kiaCounter.index <= 15))) {
                if (kiaCounter.tag == -1) return 3;
                else if (kiaCounter.tag == -3 || kiaCounter.tag == -2) return 1;
                else {
                    // A second hop follows the counterpart's tag into this side's row of entries.
                    SearchNode whaCounter = refSearchIcs.entries[side][kiaCounter.tag];
                    if (whaCounter.closed && whaCounter.tag == -1 && (whaCounter.graph.tail.item.sq == graph.tail.item.sq) && (whaCounter.graph.tail.item.vmt == kiaCounter.kind) &&
                            (whaTag < 2 || (whaCounter.index >= 8 && whaCounter.index <= 15))) return 3;
                    else return 1;
                }
            }
            else if ((kiaTag < 2 && (stamp & 0xffL) != 0l && kiaCounter.kind == 2) ||
                    ((stamp & ~0xffffffffffffffL) != 0l && kiaCounter.kind == 3) ||
                    (kiaTag == 0 && (stamp & 0xff000000L) != 0l && kiaCounter.kind == 1)) return 2;
            else return 1;
        }
        else {
            // Without bit 16, estimate has set either bit 24 or bit 0.
            assert (stamp & 0x1000000L) != 0l || (stamp & 1l) != 0l;
            return 3;
        }
    }

    @Override
    public final SearchNode copy() {
        // The copy keeps side, kind, index, tag, flags and counters, and shares both table arrays.
        // Its chain comes from graph.newEmpty(), and clearMarks runs before it is returned.
        PathScore target = new PathScore(side, kind, index, tag, marked, closed, graph.newEmpty(), countA, countB, moveGraphs, distanceMaps);
        target.clearMarks();
        return target;
    }

}
