/*
 * Builds, for each of two sides, linked search nodes for 16 cells from the layout provider's
 * per-cell states. Each PssData element gets one node through the side's NodeBuilder, and the step
 * costs are summed into a per-cell mark. search() returns -1 once a mark reaches 2222 or the count
 * checker rejects a side, and -2 once propagation has lowered a side's limit in the Position.
 * setLayout must run before search(), and the move searcher gets the same provider. linkNodes()
 * and mergeFlags() then work on the cells and vertices held by the Position.
 */
package ch.alnono.search;

import ch.alnono.commons.board.Offsets;
import ch.alnono.commons.bitmask.Tables;
import ch.alnono.commons.code.SymbolInfo;
import ch.alnono.commons.collections.Node;
import ch.alnono.flow.network.InEdge;
import ch.alnono.flow.network.QuadBitSet;
import ch.alnono.flow.network.Vertex;
import ch.alnono.pss.events.source.PssProvider;
import ch.alnono.pss.events.state.PssData;
import ch.alnono.pss.events.state.PssState;
import ch.alnono.pss.events.state.PssTimers;
import ch.alnono.search.memo.SapTable;
import ch.alnono.search.model.Candidate;
import ch.alnono.search.model.LevelTable;
import ch.alnono.search.model.NodeBuilder;
import ch.alnono.search.model.NodeQueue;
import ch.alnono.search.model.SearchNode;

/**
 * Builds and links the search nodes of each side's cells from the layout provider's states.
 * search() may lower the limits of the position it was given.
 */
public final class Trellis {

    /** Position whose cells, limits and layers are searched. */
    private final Position context;

    /** Node builders, one per side. */
    private final NodeBuilder[] nodes;

    /** Scores moves; also receives the layout provider. */
    private final MoveSearcher encoder;

    /** Checks a side's count limit after its cells are built. */
    private final CountChecker pruner;

    /** Constraint set given at construction. */
    private final ConstraintSet scorer;

    /** Propagator over the position's layers. */
    private final Propagator cost;

    /** Provider of the per-cell states. */
    private PssProvider layout;

    /**
     * Create a trellis bound to a position and pre-wired components.
     *
     * @param pos current position state (its limits may change during search)
     * @param enc move searcher
     * @param b   per-side builders
     * @param st  constraint set
     */
    public Trellis(Position pos, MoveSearcher enc, NodeBuilder[] b, ConstraintSet st) {
        context = pos;
        nodes = b;
        encoder = enc;
        // The checker receives the whole position, while the propagator receives only its layer
        // array.
        pruner = new CountChecker(pos);
        cost = new Propagator(pos.layers);
        scorer = st;
    }

    /** Assign layout provider (also hands it to the move searcher). */
    public final void setLayout(PssProvider layout) {
        this.layout = layout;
        // The move searcher keeps this provider in its tables field, so both read states from one
        // source. search() dereferences layout at once, so calling it before this setter ends in a
        // NullPointerException.
        encoder.tables = this.layout;
    }

    /**
     * Build the linked search nodes of every cell for both sides.
     *
     * @return  1 success | -1 count limit reached | -2 a side's limit changed
     */
    public final int search() {
        // state is reused for every cell; last holds a propagated cost in cells 0 to 5 and a bit
        // index in cells 8 to 15.
        PssState state;
        int last;

        // Side 0 is built completely before side 1, so an early return while building side 1
        // leaves side 0's cells already built.
        for (int side = 0; side <= 1; side++) {
            NodeBuilder b = nodes[side];

            // Snapshot of the side's limit, compared after every step so that the first change
            // made by the propagation step ends the search with -2.
            final int startLimit = context.limits[side];

            // cell 0

            state = layout.getState(side, 0);

            // Cell 0 has its own loop: its first-hop case depends on a nonzero vmt and uses
            // board[1] and maskTable, where cells 1 to 5 use bitmaskTable.
            SearchNode cell = context.cells[side][0];

            cell.setLink(state.getVmt(), state.getExtra(), false);

            // The chain starts at the state's timer-C element, which gets its own head node;
            // candidate then walks the elements after it, and the code treats getPrev() of each
            // new node as the node created just before it.
            Node next = state.getTimerC();
            Node candidate = next.getNext();
            NodeQueue pool = cell.getHead();
            Node source;

            source = b.createNodeFrom(0, next, pool);
            ((Candidate) source.item).flagsV |= Candidate.FLAG_A;
            ((Candidate) source.item).source = (PssData) next.item;

            // mark sums the step costs of this cell and is stored on the cell only when the chain
            // ends; an early return skips setMark and link for the cell.
            int mark = 0;

            // Column-distance table, read only when propagation settles two elements in one step;
            // cell 0 always uses board[1].
            SapTable table = context.layers[side].board[1];

            while (candidate != null) {
                Node node = b.createNodeFrom(0, candidate, pool);

                ((Candidate) node.item).flagsV |= Candidate.FLAG_A;
                ((Candidate) node.item).source = (PssData) candidate.item;

                source = node;

                node = source.getPrev();

                // First hop only, since the previous node has no predecessor when it is the
                // timer-C head. With a nonzero vmt this hop costs 1, and the previous and new
                // nodes get one shared mask instead of a searched score.
                if (state.getVmt() != 0 && source.getPrev().getPrev() == null) {
                    mark++;

                    ((Candidate) node.item).freeMovesA = 1;
                    ((Candidate) node.item).freeMovesB = 0;
                    ((Candidate) node.item).freeMovesC = 0;

                    final long mask = Tables.maskTable[side][SymbolInfo.offsetB[state.getVmt()]];

                    ((Candidate) node.item).ats0.slots[0].bits = mask;
                    ((Candidate) source.item).ats1.slots[0].bits = mask;
                    ((Candidate) node.item).ats2.slots[0].bits = mask;

                } else {
                    // searched stays true only when neither timer branch below settles the step,
                    // and in that case the move searcher scores it.
                    boolean searched = true;

                    Node prev = candidate.getPrev();

                    // When the previous element's timers carry FLAG_B, their first value is taken
                    // as the hop cost as it stands.
                    if ((((PssData) prev.item).timers.flags & PssTimers.FLAG_B) != 0) {
                        searched = false;

                        ((Candidate) node.item).freeMovesA = ((PssData) prev.item).timers.first;

                        mark += ((PssData) prev.item).timers.first;

                        ((Candidate) node.item).flagsV |= Candidate.FLAG_B;
                    } else if ((((PssData) candidate.item).timers.flags & PssTimers.FLAG_A) == 0) {
                        // Runs only if the current element's timers lack FLAG_A; last is the cost
                        // propagated from the previous element, with the final argument fixed to
                        // true for cell 0.
                        last = cost.propagate(0, side, prev, true);

                        // FLAG_A on the previous timers after propagation selects the combined
                        // step, which settles the previous and current elements together and then
                        // reaches one element further.
                        if ((((PssData) prev.item).timers.flags & PssTimers.FLAG_A) != 0) {
                            searched = false;

                            mark += last;

                            // delta is how far the propagated cost exceeds the two stored first
                            // values. For example, last 7 with firsts 3 and 2 gives 2: the current
                            // timers advance by 2, the side's limit drops by 2, and the check
                            // below then returns -2.
                            int delta = last - (((PssData) prev.item).timers.first +
                                    ((PssData) candidate.item).timers.first);

                            if (delta != 0) {
                                ((PssData) candidate.item).timers.advanceBy(delta);
                                context.limits[side] -= delta;
                            }

                            candidate = candidate.getNext();
                            // freeMovesA of node and linked come from the column distances, and
                            // node's freeMovesC is what is left of last; for example, last 5 with
                            // distances 2 and 1 leaves 2. linked's flags are replaced by FLAG_B |
                            // FLAG_C, which drops its FLAG_A.
                            Node linked = source;
                            source = b.createNodeFrom(0, candidate, pool);

                            ((Candidate) linked.item).freeMovesB = 0;

                            ((Candidate) node.item).freeMovesA =
                                    table.distances[((Candidate) node.item).column][((Candidate) linked.item).column];
                            ((Candidate) linked.item).freeMovesA =
                                    table.distances[((Candidate) linked.item).column][((Candidate) source.item).column];

                            ((Candidate) node.item).freeMovesB = last;
                            ((Candidate) node.item).freeMovesC = last
                                    - ((Candidate) node.item).freeMovesA
                                    - ((Candidate) linked.item).freeMovesA;

                            ((Candidate) node.item).flagsV |= Candidate.FLAG_B;
                            ((Candidate) linked.item).flagsV = Candidate.FLAG_B | Candidate.FLAG_C;
                        }
                    }

                    // scoreMove gets the previous node and the previous element's timers; the
                    // terminal argument is true only when this element ends the chain.
                    if (searched) {
                        mark += encoder.scoreMove(side, 0,
                                source.getPrev(), 0, candidate.getNext() == null, ((PssData) prev.item).timers);
                    }
                }

                // Both checks run after every step: a mark of 2222 or more ends the whole search
                // with -1, and any change to this side's limit ends it with -2.
                if (mark >= 2222) {
                    return -1;
                }

                if (startLimit != context.limits[side]) {
                    return -2;
                }

                // After a combined step this also moves past the element that step already
                // consumed.
                candidate = candidate.getNext();
            }

            cell.setMark(mark);

            b.link(pool);

            // Cell 0's state is kept because cells 1 to 5 take their first-hop mask from its vmt.
            final PssState rootState = state;

            // cells 1 to 5

            for (int i = 1; i < 6; i++) {
                mark = 0;

                state = layout.getState(side, i);
                int vmt = state.getVmt();

                cell = context.cells[side][i];
                cell.setLink(vmt, state.getExtra(), false);

                next = state.getTimerC();
                candidate = next.getNext();
                pool = cell.getHead();

                source = b.createNodeFrom(i, next, pool);
                ((Candidate) source.item).flagsV |= Candidate.FLAG_A;
                ((Candidate) source.item).source = (PssData) next.item;

                // Cells 1 to 5 pick their distance table by SymbolInfo.stateCount of the cell
                // index.
                table = context.layers[side].board[SymbolInfo.stateCount[i]];

                while (candidate != null) {
                    Node node = b.createNodeFrom(i, candidate, pool);

                    Node prev = candidate.getPrev();

                    ((Candidate) node.item).flagsV |= Candidate.FLAG_A;
                    ((Candidate) node.item).source = (PssData) candidate.item;

                    source = node;

                    node = source.getPrev();

                    // The general path is taken unless vmt is 30 or 31 and this is the first hop;
                    // that first hop costs nothing and takes bitmaskTable's mask for cell 0's vmt.
                    if (vmt != 30 && vmt != 31
                            || source.getPrev().getPrev() != null) {
                        boolean searched = true;

                        if ((((PssData) prev.item).timers.flags & PssTimers.FLAG_B) != 0) {
                            searched = false;

                            ((Candidate) node.item).freeMovesA = ((PssData) prev.item).timers.first;

                            mark += ((PssData) prev.item).timers.first;

                            ((Candidate) node.item).flagsV |= Candidate.FLAG_B;

                        } else if ((((PssData) candidate.item).timers.flags & PssTimers.FLAG_A) == 0) {
                            // Unlike cell 0, the final argument passed to propagate is true only
                            // for a negative extra value.
                            last = cost.propagate(i, side, prev, state.getExtra() < 0);

                            if ((((PssData) prev.item).timers.flags & PssTimers.FLAG_A) != 0) {
                                searched = false;

                                mark += last;

                                int delta = last - (((PssData) prev.item).timers.first +
                                        ((PssData) candidate.item).timers.first);

                                if (delta != 0) {
                                    ((PssData) candidate.item).timers.advanceBy(delta);
                                    context.limits[side] -= delta;
                                }

                                candidate = candidate.getNext();
                                Node linked = source;
                                source = b.createNodeFrom(i, candidate, pool);

                                ((Candidate) node.item).freeMovesA =
                                        table.distances[((Candidate) node.item).column][((Candidate) linked.item).column];
                                ((Candidate) linked.item).freeMovesA =
                                        table.distances[((Candidate) linked.item).column][((Candidate) source.item).column];

                                ((Candidate) node.item).freeMovesB = last;
                                ((Candidate) node.item).freeMovesC = last
                                        - ((Candidate) node.item).freeMovesA
                                        - ((Candidate) linked.item).freeMovesA;

                                ((Candidate) node.item).flagsV |= Candidate.FLAG_B;
                                ((Candidate) linked.item).flagsV = Candidate.FLAG_B | Candidate.FLAG_C;
                            }
                        }

                        // Here the terminal argument also needs an extra value of exactly -1, not
                        // only the end of the chain.
                        if (searched) {
                            mark += encoder.scoreMove(side, vmt,
                                    source.getPrev(), 0,
                                    state.getExtra() == -1 && candidate.getNext() == null,
                                    ((PssData) prev.item).timers);
                        }
                    } else {
                        ((Candidate) node.item).freeMovesA = 0;
                        ((Candidate) node.item).freeMovesB = 0;
                        ((Candidate) node.item).freeMovesC = 0;

                        final long mask = Tables.bitmaskTable[side][SymbolInfo.offsetB[rootState.getVmt()]];

                        ((Candidate) node.item).ats0.slots[0].bits = mask;
                        ((Candidate) source.item).ats1.slots[0].bits = mask;
                        ((Candidate) node.item).ats2.slots[0].bits = mask;
                    }

                    if (mark >= 2222) {
                        return -1;
                    }

                    if (startLimit != context.limits[side]) {
                        return -2;
                    }

                    candidate = candidate.getNext();
                }

                cell.setMark(mark);

                b.link(pool);
            }

            // cells 6 and 7

            for (int i = 6; i <= 7; i++) {
                // Cells 6 and 7 use neither timers nor propagation: every element after the head
                // is scored by the move searcher with the timers of the element before it.
                mark = 0;

                state = layout.getState(side, i);

                cell = context.cells[side][i];
                cell.setLink(state.getVmt(), state.getExtra(), false);

                next = state.getTimerC();
                candidate = next.getNext();
                pool = cell.getHead();

                source = b.createNodeFrom(i, next, pool);
                ((Candidate) source.item).flagsV |= Candidate.FLAG_A;
                ((Candidate) source.item).source = (PssData) next.item;

                while (candidate != null) {
                    source = b.createNodeFrom(i, candidate, pool);
                    ((Candidate) source.item).flagsV |= Candidate.FLAG_A;
                    ((Candidate) source.item).source = (PssData) candidate.item;

                    source.getPrev();

                    mark += encoder.scoreMove(side, i,
                            source.getPrev(), 0,
                            state.getExtra() == -1 && candidate.getNext() == null,
                            ((PssData) next.item).timers);

                    if (mark >= 2222) {
                        return -1;
                    }

                    if (startLimit != context.limits[side]) {
                        return -2;
                    }

                    // next trails candidate by one element, so the following step passes this
                    // element's timers.
                    next = candidate;
                    candidate = next.getNext();
                }

                cell.setMark(mark);

                b.link(pool);
            }

            // cells 8 to 15

            for (int i = 8; i <= 15; i++) {
                mark = 0;

                state = layout.getState(side, i);

                cell = context.cells[side][i];
                // Cells 8 to 15 are the only ones that pass the state's promoting flag to setLink.
                cell.setLink(state.getVmt(), state.getExtra(), state.isPromoting());

                next = state.getTimerC();
                candidate = next.getNext();
                pool = cell.getHead();

                source = b.createNodeFrom(i, next, pool);
                ((Candidate) source.item).flagsV |= Candidate.FLAG_A;
                ((Candidate) source.item).source = (PssData) next.item;

                ((Candidate) source.item).freeMovesA = 1;

                // Bit index of the head square moved by the side's offset; for example, square 12
                // with offset 8 gives bit 20. The head then holds freeMovesA 1 and that single bit
                // in ats0 and ats2.
                last = ((PssData) next.item).sq + Offsets.sideOffsets[side];

                ((Candidate) source.item).ats0.slots[0].bits = (long) 1 << last;
                ((Candidate) source.item).ats2.slots[0].bits = (long) 1 << last;

                // First phase: placeRun runs for each element up to and including the first whose
                // polarity is 2, with next one element behind, and neither the mark nor the limit
                // is checked here. If no element has polarity 2, the chain ends and the second
                // phase is skipped.
                while (candidate != null) {
                    mark += encoder.placeRun(side, state.getPolarity(), next, pool);

                    if (((PssData) candidate.item).polarity == 2) {
                        next = candidate;
                        candidate = next.getNext();
                        break;
                    }

                    next = candidate;
                    candidate = next.getNext();
                }

                // Second phase: each remaining element gets a node built from its square and vmt
                // with the argument 3, and scoreMove also receives 3 where the other cells pass 0.
                while (candidate != null) {
                    source = b.createNode(i, ((PssData) candidate.item).sq,
                            ((PssData) candidate.item).vmt, 3, pool);
                    ((Candidate) source.item).flagsV |= Candidate.FLAG_A;
                    ((Candidate) source.item).source = (PssData) candidate.item;

                    source.getPrev();

                    mark += encoder.scoreMove(side, state.getVmt(),
                            source.getPrev(), 3,
                            state.getExtra() == -1 && candidate.getNext() == null,
                            ((PssData) next.item).timers);

                    if (mark >= 2222) {
                        return -1;
                    }

                    if (startLimit != context.limits[side]) {
                        return -2;
                    }

                    next = candidate;
                    candidate = next.getNext();
                }

                cell.setMark(mark);

                b.link(pool);
            }

            // After all 16 cells are built, the count checker can still end the search with -1 for
            // this side.
            if (pruner.exceedsLimit(side)) {
                return -1;
            }

            // Builder slots from count + 1 up to index 63 are set to null, so b.nodes holds
            // nothing past the nodes just built.
            for (int i = b.count + 1; i < 64; i++) {
                b.nodes[i] = null;
            }
        }

        return 1;
    }

    /**
     * Point each primary node of every cell at the next saturated node after it and record the distance to it.
     */
    public final void linkNodes() {
        Candidate initial;
        Node first;

        for (int side = 0; side <= 1; side++) {
            for (int i = 0; i <= 15; i++) {
                SearchNode cell = context.cells[side][i];

                // The secondary node ends the walk from the primary node. It links to itself with
                // distance 0, takes its own column as freeMovesD, and gets freeMovesB -1.
                first = cell.getSecondary();

                initial = (Candidate) first.item;

                initial.link = first;
                initial.freeMovesD = initial.column;
                initial.flagsU = 0;
                initial.freeMovesB = -1;

                Node next = cell.getPrimary();
                Node anchor = null;

                while (next != null && next != first) {
                    Candidate current = (Candidate) next.item;

                    // The forward scan for a saturated anchor runs only at the start or once the
                    // walk reaches the current anchor, so all nodes before an anchor share it.
                    // With A, saturated B and C, node A gets anchor B, and at B the scan restarts
                    // from C.
                    if (anchor == null || anchor == next) {
                        anchor = next.getNext();

                        while (anchor != null) {
                            if (((Candidate) anchor.item).isSaturated()) {
                                break;
                            }

                            anchor = anchor.getNext();
                        }
                    }

                    // flagsU stores Candidate.distanceTo from this node to its anchor.
                    current.flagsU = current.distanceTo((Candidate) anchor.item);
                    current.link = anchor;
                    // A saturated node keeps its own column; any other node takes its anchor's
                    // column.
                    current.freeMovesD = current.isSaturated()
                            ? current.column
                            : ((Candidate) anchor.item).column;

                    next = next.getNext();
                }
            }
        }
    }

    /**
     * Set each edge's index in the masks of its children, then OR every cell's mask along its chain of successors.
     *
     * @param lt   level table of layer vertices
     */
    public final void mergeFlags(LevelTable lt) {
        Node source;
        Candidate c;
        Vertex item;
        Vertex item2;
        QuadBitSet bs;

        // Reads edges 0 through lt.count inclusive, and each children array is read up to its
        // first null entry. Every child vertex gets the edge's index set in its anyMask.
        for (int i = 0; i <= lt.count; i++) {
            InEdge iv = lt.edges[i];

            for (int j = 0; j < iv.children.length; j++) {
                if ((item = iv.children[j]) == null) {
                    break;
                }

                bs = item.anyMask;

                bs.setBit(iv.index);
            }
        }

        // Must follow the first loop so that the bits just set are carried along each chain,
        // starting at the vertex behind each cell's primary candidate.
        for (int side = 0; side <= 1; side++) {
            for (int i = 0; i <= 15; i++) {
                source = context.cells[side][i].getPrimary();
                c = (Candidate) source.item;

                item2 = c.backward;
                bs = item2.anyMask;

                long flag0 = bs.word0.bits;
                long flag1 = bs.word1.bits;
                long flag2 = bs.word2.bits;
                long flag3 = bs.word3.bits;

                // Each successor ORs in the accumulated words and then becomes the accumulator, so
                // masks 01, 10 and 100 along a chain end as 01, 11 and 111; the starting vertex
                // itself is unchanged.
                while (item2.next != null) {
                    item2 = item2.next;
                    bs = item2.anyMask;

                    bs.word0.bits |= flag0;
                    bs.word1.bits |= flag1;
                    bs.word2.bits |= flag2;
                    bs.word3.bits |= flag3;

                    flag0 = bs.word0.bits;
                    flag1 = bs.word1.bits;
                    flag2 = bs.word2.bits;
                    flag3 = bs.word3.bits;
                }
            }
        }
    }
}
