/*
 * Runs two propagation passes over the arc chains of a two-sided graph and reports whether every
 * queued row can be worked through. prepareQuads picks four arcs per side that are handled as one
 * unit, then calls solve. solve rebuilds each arc's neighbour bit sets from the arcs whose graph
 * ids match edgeMask. It then seeds the queue with the first arc of every row and runs pushLeft,
 * which releases an arc only once all its predecessors are marked in allocator. If that pass
 * succeeds, solve reseeds with the last arc of every row and runs pushRight, the mirror pass over
 * successors; queue, allocator and the per-arc sets are shared state rebuilt on each call.
 */
package ch.alnono.flow.solver;

import ch.alnono.commons.lists.Link;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.commons.moves2.MoveTables;
import ch.alnono.search.graph.Spp;
import ch.alnono.flow.graph.BitSet256;
import ch.alnono.solver.core.model.graph.arcs.InArc;
import ch.alnono.solver.core.model.graph.arcs.Arc2.Arc;
import ch.alnono.solver.core.model.graph.arcs.Arc2;
import ch.alnono.trellis.Position;
import ch.alnono.encoder.search.ArcBucket;
import ch.alnono.encoder.search.NodeHolder;
import ch.alnono.b.a.b.search2.Line;

public final class FlowSolver {

    private final Position graph;
    private final ch.alnono.encoder.search.Position config;
    /**
     * Graph-id filter copied from config.row at the start of every solve; collectEdges accepts an
     * arc sharing any bit with it, while releaseLeft and releaseRight require the arc to carry
     * every bit.
     */
    public int edgeMask;
    /**
     * One bit per arc node id, set when releaseLeft or releaseRight handles that arc; the
     * saturation checks compare neighbour sets against it, and solve clears it before each pass.
     */
    private final BitSet256 allocator;
    /**
     * Work list whose entries each hold, through a NodeHolder, the current cursor arc of one row;
     * pushLeft and pushRight advance or remove entries until it is empty.
     */
    private final ArcBucket queue;
    /**
     * Per-side value looked up from Symbol.stepB in prepareQuads; 1 means the side has no quad,
     * and other values also index MoveTables.promoRanks.
     */
    private final int[] sideKind;
    /**
     * Quad arcs of side 0 and side 1, indexed by an arc's owner.level.
     */
    private final NodeQuad[] quads;

    /**
     * Only allocates working storage; solve reads sideKind and quads, so prepareQuads has to run
     * first to fill them.
     */
    public FlowSolver(Position graph, ch.alnono.encoder.search.Position config) {
        this.graph = graph;
        this.config = config;

        this.sideKind = new int[2];
        this.quads = new NodeQuad[2];
        quads[0] = new NodeQuad();
        quads[1] = new NodeQuad();

        this.queue = new ArcBucket(256);
        this.allocator = BitSet256.create();
    }

    final public int prepareQuads() {
        /* Initialize the quads of both sides. */
        for (int side = 0; side <= 1; side++) {
            // The kind comes from the slot of the side's first row and decides whether a quad
            // exists and which row supplies its second pair.
            int kind = Symbol.stepB[graph.squares[side][0].slot()];

            sideKind[side] = kind;
            NodeQuad quad = quads[side];

            if (kind == 1) {
                /* No quad on this side. */
                quad.nodeOne = quad.nodeTwo = quad.nodeThree = quad.nodeFour = null;
            } else {
                Line nodeOne = graph.squares[side][0];
                // With kind 4 the second pair comes from row 2, with any other kind except 1 from
                // row 3.
                Line nodeThree = graph.squares[side][(kind == 4) ? 2 : 3];

                // Each pair takes the backward arcs of a row's first vertex and the forward arcs
                // of its second vertex, so the row's head Link needs a successor.
                quad.nodeOne = ((Spp) nodeOne.head().value).backwardArcs;
                quad.nodeTwo = ((Spp) nodeOne.head().getNext().value).forwardArcs;

                quad.nodeThree = ((Spp) nodeThree.head().value).backwardArcs;
                quad.nodeFour = ((Spp) nodeThree.head().getNext().value).forwardArcs;
            }
        }

        // The quads stay fixed from here on and are reused by every later direct call to solve.
        return solve();
    }

    /**
     * Returns -1 when either pass stalls, otherwise the 0 from pushRight; the 1 from pushLeft only
     * serves to pass the check below.
     */
    final public int solve() {
        // Reread on every call, so changing config.row between calls changes which arcs the sets
        // below are built from.
        this.edgeMask = config.row;
        for (int side = 0; side <= 1; side++) {
            for (int offset = 0; offset <= 15; offset++) {
                Link pin = graph.squares[side][offset].head();

                // Every arc's sets are emptied first so nothing from an earlier solve leaks into
                // the unions below.
                for (; pin != null; pin = pin.getNext()) {
                    ((Spp) pin.value).forwardArcs.clearSets();
                    ((Spp) pin.value).backwardArcs.clearSets();
                }
            }
        }

        /* Establish associations between the quad node counterparts. */
        for (int side = 0; side <= 1; side++) {
            if (sideKind[side] == 1) {
                continue;
            }

            NodeQuad quad = quads[side];

            // Only nodeOne and nodeThree are relaxed here; relaxNode also fills and links their
            // twins, and linkNodes then gives nodeOne and nodeThree one shared set of unions, as
            // it does for nodeTwo and nodeFour.
            relaxNode(quad.nodeOne);
            relaxNode(quad.nodeThree);

            linkNodes(quad.nodeOne, quad.nodeThree);
            linkNodes(quad.nodeTwo, quad.nodeFour);
        }

        for (int side = 0; side <= 1; side++) {
            // -3 never equals an offset from 0 to 15, so a side without a quad skips nothing.
            int skipOne = -3, skipTwo = -3;

            if (sideKind[side] != 1) {
                skipOne = 0;
                skipTwo = MoveTables.promoRanks[sideKind[side]];
            }

            for (int offset = 0; offset <= 15; offset++) {
                Line node = graph.squares[side][offset];
                Arc2 index = ((Spp) node.head().value).backwardArcs;

                /* Skip the first two vertices of the quad rows. */
                if ((offset == skipOne) || (offset == skipTwo)) {
                    // On row 0 the first entry is nodeOne, and relaxing it again would run
                    // collectEdges, whose clearSets would drop the unions linked above.
                    index = index.next.next;
                }

                // An entry with node -1 ends the scan of this row.
                while ((index != null) && (index.node != -1)) {
                    relaxNode(index);

                    if (index.twin != null) {
                        // With a twin the loop moves two entries, so the entry after this one is
                        // not relaxed on its own; relaxNode has already built and linked the
                        // twin's sets.
                        index = index.next;
                    }

                    index = index.next;
                }
            }
        }

        allocator.clear();
        queue.clear();

        // Seeds at most 32 entries, one for each row of each side whose first vertex's backward
        // arc has a node id, interleaving side 0 and side 1 by offset.
        for (int offset = 0; offset <= 15; offset++) {
            Spp tpnNode;

            if ((tpnNode = (Spp) graph.squares[0][offset].head().value).backwardArcs.node != -1) {
                ((NodeHolder) queue.acquire().value).setValue(tpnNode.backwardArcs);
            }

            if ((tpnNode = (Spp) graph.squares[1][offset].head().value).backwardArcs.node != -1) {
                ((NodeHolder) queue.acquire().value).setValue(tpnNode.backwardArcs);
            }
        }

        int leftResult = this.pushLeft();
        // A stalled left pass ends the solve without running the right pass.
        if (leftResult == -1) {
            return (-1);
        }

        /* Initialize the right side. */
        allocator.clear();
        // The right pass starts from an empty allocator, so releases made in the left pass do not
        // count toward right saturation.
        queue.clear();

        for (int offset = 0; offset <= 15; offset++) {
            Spp tpnNode;
            
            // Mirrors the left seeding but starts from the forward arc of each row's last vertex,
            // since pushRight moves cursors through prev.
            if ((tpnNode = (Spp) graph.squares[0][offset].tail().value).forwardArcs.node != -1) {
                ((NodeHolder) queue.acquire().value).setValue(tpnNode.forwardArcs);
            }

            if ((tpnNode = (Spp) graph.squares[1][offset].tail().value).forwardArcs.node != -1) {
                ((NodeHolder) queue.acquire().value).setValue(tpnNode.forwardArcs);
            }
        }

        return pushRight();
    }

    /**
     * Rebuilds the sets of an arc and, if it has a twin, of the twin too, then merges both so the
     * pair is treated as one vertex.
     */
    private void relaxNode(Arc2 index) {
        collectEdges(index);

        if (index.twin != null) {
            Arc2 twin = index.twin;

            collectEdges(twin);
            linkNodes(index, twin);
        }
    }

    /**
     * After the two union calls per set both arcs hold the same content, because the second call
     * reads the already enlarged first arc; for example inSet {1} and {2} both end as {1,2}.
     */
    private static void linkNodes(Arc2 from, Arc2 to) {
        from.excluded.union(to.excluded);
        to.excluded.union(from.excluded);

        from.outSet.union(to.outSet);
        to.outSet.union(from.outSet);

        from.included.union(to.included);
        to.included.union(from.included);

        from.inSet.union(to.inSet);
        to.inSet.union(from.inSet);
    }

    /**
     * Fills included and inSet with the node ids of targets of outgoing arcs, and excluded and
     * outSet with the sources of incoming arcs, counting only arcs with positive cost that share a
     * bit with edgeMask.
     */
    private void collectEdges(Arc2 from) {
        Link pin;
        Arc2 index;
        
        // Clearing here makes the result depend only on the current arcs and mask, and it also
        // discards any unions linked in earlier.
        from.clearSets();

        /** Scan the outgoing edges of this vertex. */
        for (pin = from.outArcs().head; pin != null; pin = pin.getNext()) {
            if ((((Arc) pin.value).graphIds & edgeMask) != 0 && (((Arc) pin.value).cost > 0)) {
                index = ((Arc) pin.value).to;

                // Neighbours with node -1 have no bit to set and are ignored.
                if (index.node != -1) {
                    from.included.set(index.node);
                    from.inSet.set(index.node);
                }
            }
        }

        /** Scan the incoming edges of this vertex. */
        for (pin = from.inArcs().head; pin != null; pin = pin.getNext()) {
            if ((((InArc) pin.value).graphIds & edgeMask) != 0 && (((InArc) pin.value).cost > 0)) {
                index = (((InArc) pin.value).from);

                if (index.node != -1) {
                    from.excluded.set(index.node);
                    from.outSet.set(index.node);
                }
            }
        }
    }

    /**
     * Repeatedly picks a queue entry whose arc has all predecessors in allocator, releases it and
     * moves that entry's cursor on; returns 1 once the queue drains, -1 when a full round finds no
     * ready entry.
     */
    private int pushLeft() {
        while (!queue.isEmpty()) {
            Link pin = queue.head;
            Link mark = pin;

            // Each round starts from the head and wraps with nextOrHead, so entries nearer the
            // head are tried first.
            while (!(isLeftSaturated((Arc2) ((NodeHolder) pin.value).getValue()))) {
                /* Move on. */
                if ((pin = pin.nextOrHead()) == mark) {
                    /* we have seen the queue from head to tail and have
                     * found no vertex.
                     */
                    return (-1);
                }
            }

            Arc2 index = (Arc2) ((NodeHolder) pin.value).getValue();

            if (this.augmentLeft(index)) {
                Link tempOne = null, tempTwo = null;
                // promo is the row offset that solve also used as skipTwo for this side.
                int promo = MoveTables.promoRanks[sideKind[index.owner.level]];

                // Finds the queue entries for rows 0 and promo of the released quad's side; the
                // scan stops early only when the promo row appears after a row 0 entry has already
                // been found.
                Link seed = queue.head;

                while (seed != null) {
                    if(((((Arc2) ((NodeHolder) seed.value).getValue())).owner.level) == index.owner.level) {
                        if ((((Arc2) ((NodeHolder) seed.value).getValue())).owner.fIndex == 0) {
                            tempOne = seed;
                        } else if ((((Arc2) ((NodeHolder) seed.value).getValue())).owner.fIndex == promo) {
                            tempTwo = seed;

                            if (tempOne != null) {
                                break;
                            }
                        }
                    }

                    seed = seed.getNext();
                }

                // Both rows' entries are expected in the queue here; each cursor moves on from its
                // current arc.
                Arc2 noSeniorIndexOne = (((Arc2) ((NodeHolder) tempOne.value).getValue())).next;
                Arc2 noSeniorIndexTwo = (((Arc2) ((NodeHolder) tempTwo.value).getValue())).next;

                /*
                 * Next assignment of an offspring and disposing of sterile nodes
                 */
                advanceLeft(tempOne, noSeniorIndexOne);
                advanceLeft(tempTwo, noSeniorIndexTwo);
            } else {
                if (index.twin != null) {
                    // For a twin the cursor steps one extra entry, so advanceLeft starts beyond
                    // the twin that was released together with this arc.
                    index = index.next;
                }

                advanceLeft(pin, index);
            }
        }

        return (1);
    }

    /**
     * Moves an entry's cursor along next to the first later arc whose owner.iffMax reaches
     * 2147483547, or drops the entry when the chain has no further arc with a node id.
     */
    private static void advanceLeft(Link pin, Arc2 index) {
        if ((index.next == null) || (index.next.node == -1)) {
            // Removing exhausted rows is how the queue eventually drains and pushLeft returns 1.
            pin.remove();
        } else {
            /* Advance to the next vertex at or above the threshold. */
            while (((index = index.next)).owner.iffMax < 2147483547) {
            }
            ((NodeHolder) pin.value).setValue(index);
        }
    }

    /**
     * Mirror of pushLeft that releases arcs once all successors are in allocator and moves cursors
     * through prev; returns 0 when the queue drains, -1 when no entry is ready.
     */
    private int pushRight() {
        while (!queue.isEmpty()) {
            Link pin = queue.head;
            Link mark = pin;

            while (!(isRightSaturated((Arc2) ((NodeHolder) pin.value).getValue()))) {
                /* Keep scanning and find a not yet saturated node. */
                if ((pin = pin.nextOrHead()) == mark) {
                    /* we have seen the queue from head to tail and have
                     * found no vertex.
                     */
                    return (-1);
                }
            }

            Arc2 index = (Arc2) ((NodeHolder) pin.value).getValue();
            
            if (this.augmentRight(index)) {
                Link tempOne = null, tempTwo = null;
                int promo = MoveTables.promoRanks[sideKind[index.owner.level]];

                Link seed = queue.head;

                while (seed != null) {
                    if(((((Arc2) ((NodeHolder) seed.value).getValue())).owner.level) == index.owner.level) {
                        if ((((Arc2) ((NodeHolder) seed.value).getValue())).owner.fIndex == 0) {
                            tempOne = seed;
                        } else if ((((Arc2) ((NodeHolder) seed.value).getValue())).owner.fIndex == promo) {
                            tempTwo = seed;

                            if (tempOne != null) {
                                break;
                            }
                        }
                    }

                    seed = seed.getNext();
                }

                /*
                 * Dispose of both quad entries.
                 */
                tempOne.remove();
                tempTwo.remove();
            } else {
                if (index.twin != null) {
                    // Steps back over the twin before advanceRight moves on.
                    index = index.prev;
                }

                advanceRight(pin, index);
            }
        }

        return (0);
    }

    /**
     * Backward counterpart of advanceLeft: removes the entry when prev is absent or has node -1,
     * otherwise steps through prev until an arc whose owner.iffMax is at or above 2147483547.
     */
    private static void advanceRight(Link pin, Arc2 index) {
        if ((index.prev == null) || (index.prev.node == -1)) {
            pin.remove();

            return;
        }

        /* Move back to the previous vertex at or above the threshold. */
        while (((index = index.prev)).owner.iffMax < 2147483547) {
        }
        ((NodeHolder) pin.value).setValue(index);
    }

    /**
     * Returns true only for quad arcs, where all four are released together and end with one
     * shared outSet; any other arc is released with its twin, and the two outSets are merged.
     */
    private boolean augmentLeft(Arc2 from) {
        if (this.isQuadNode(from)) {
            NodeQuad quad = quads[from.owner.level];

            releaseLeft(quad.nodeOne);
            releaseLeft(quad.nodeTwo);

            releaseLeft(quad.nodeThree);
            releaseLeft(quad.nodeFour);

            // Gathering into nodeOne first and then copying back gives all four the same union;
            // for example outSets {1},{2},{3},{4} all become {1,2,3,4}.
            quad.nodeOne.outSet.union(quad.nodeTwo.outSet);
            quad.nodeOne.outSet.union(quad.nodeThree.outSet);
            quad.nodeOne.outSet.union(quad.nodeFour.outSet);

            quad.nodeTwo.outSet.union(quad.nodeOne.outSet);
            quad.nodeThree.outSet.union(quad.nodeOne.outSet);
            quad.nodeFour.outSet.union(quad.nodeOne.outSet);

            return (true);
        }

        releaseLeft(from);

        if (from.twin != null) {
            releaseLeft(from.twin);

            from.outSet.union(from.twin.outSet);
            from.twin.outSet.union(from.outSet);
        }

        return (false);
    }

    /**
     * Adds to outSet every qualifying predecessor, its twin, and everything already in that
     * predecessor's outSet, so outSet grows transitively in release order; then marks the arc in
     * allocator.
     */
    private void releaseLeft(Arc2 from) {
        Link pin;
        Arc2 index;

        for (pin = from.inArcs().head; pin != null; pin = pin.getNext()) {
            index = (((InArc) pin.value).from);

            // A predecessor counts only if it has a node id, its arc carries every bit of
            // edgeMask, and its owner.iffMax is at least 2147483547.
            if ((index.node != -1)
                    && ((((InArc) pin.value).graphIds & edgeMask) == edgeMask)
                    && (index.owner.iffMax >= 2147483547)) {
                // The arc's own twin is skipped so the pair does not list itself as its own
                // predecessor.
                if (((InArc) pin.value).from == from.twin) {
                    continue;
                }

                from.outSet.set(index.node);
                from.outSet.union(index.outSet);

                if (index.twin != null) {
                    from.outSet.set(index.twin.node);
                }
            }
        }

        // Setting this bit lets arcs that list this one in excluded become left-saturated.
        allocator.set(from.node);
    }

    /**
     * Same as augmentLeft but over successors, merging inSet instead of outSet.
     */
    private boolean augmentRight(Arc2 from) {
        if (isQuadNode(from)) {
            NodeQuad quad = quads[from.owner.level];

            releaseRight(quad.nodeOne);
            releaseRight(quad.nodeTwo);

            releaseRight(quad.nodeThree);
            releaseRight(quad.nodeFour);

            quad.nodeOne.inSet.union(quad.nodeTwo.inSet);
            quad.nodeOne.inSet.union(quad.nodeThree.inSet);
            quad.nodeOne.inSet.union(quad.nodeFour.inSet);

            quad.nodeTwo.inSet.union(quad.nodeOne.inSet);
            quad.nodeThree.inSet.union(quad.nodeOne.inSet);
            quad.nodeFour.inSet.union(quad.nodeOne.inSet);

            return (true);
        }

        releaseRight(from);

        if (from.twin != null) {
            releaseRight(from.twin);

            from.inSet.union(from.twin.inSet);
            from.twin.inSet.union(from.inSet);
        }

        return (false);
    }

    /**
     * Successor counterpart of releaseLeft, filling inSet from outgoing arcs under the same three
     * conditions and marking the arc in allocator.
     */
    private void releaseRight(Arc2 from) {
        Link pin;
        Arc2 index;

        for (pin = from.outArcs().head; pin != null; pin = pin.getNext()) {
            index = (((Arc) pin.value).to);

            if ((index.node != -1)
                    && ((((Arc) pin.value).graphIds & edgeMask) == edgeMask)
                    && (index.owner.iffMax >= 2147483547)) {
                if (((Arc) pin.value).to == from.twin) {
                    continue;
                }

                from.inSet.set(index.node);

                if (index.twin != null) {
                    from.inSet.set(index.twin.node);
                }

                from.inSet.union(index.inSet);
            }
        }

        allocator.set(from.node);
    }

    /**
     * An arc is ready when every bit of its excluded set, and of its twin's, is already in
     * allocator; for a quad arc the sets of all four quad members are checked. For example
     * excluded {3,7} with allocator {3} leaves bit 7 after masking, so the arc waits.
     */
    private boolean isLeftSaturated(Arc2 from) {
        if (isQuadNode(from)) {
            NodeQuad quad;

            quad = quads[from.owner.level];

            // Each word is tested as excluded and not allocator; any leftover bit is a predecessor
            // not yet released.
            if (((quad.nodeTwo.excluded.word0.bits & ~allocator.word0.bits) != 0)
                    || ((quad.nodeTwo.excluded.word1.bits & ~allocator.word1.bits) != 0)
                    || ((quad.nodeTwo.excluded.word2.bits & ~allocator.word2.bits) != 0)
                    || ((quad.nodeTwo.excluded.word3.bits & ~allocator.word3.bits) != 0)
                    || ((quad.nodeOne.excluded.word0.bits & ~allocator.word0.bits) != 0)
                    || ((quad.nodeOne.excluded.word1.bits & ~allocator.word1.bits) != 0)
                    || ((quad.nodeOne.excluded.word2.bits & ~allocator.word2.bits) != 0)
                    || ((quad.nodeOne.excluded.word3.bits & ~allocator.word3.bits) != 0)
                    || ((quad.nodeFour.excluded.word0.bits & ~allocator.word0.bits) != 0)
                    || ((quad.nodeFour.excluded.word1.bits & ~allocator.word1.bits) != 0)
                    || ((quad.nodeFour.excluded.word2.bits & ~allocator.word2.bits) != 0)
                    || ((quad.nodeFour.excluded.word3.bits & ~allocator.word3.bits) != 0)
                    || ((quad.nodeThree.excluded.word0.bits & ~allocator.word0.bits) != 0)
                    || ((quad.nodeThree.excluded.word1.bits & ~allocator.word1.bits) != 0)
                    || ((quad.nodeThree.excluded.word2.bits & ~allocator.word2.bits) != 0)
                    || ((quad.nodeThree.excluded.word3.bits & ~allocator.word3.bits) != 0)) {
                return (false);
            }

            return (true);
        }

        if (!(((from.excluded.word0.bits & ~allocator.word0.bits) == 0)
                && ((from.excluded.word1.bits & ~allocator.word1.bits) == 0)
                && ((from.excluded.word2.bits & ~allocator.word2.bits) == 0)
                && ((from.excluded.word3.bits & ~allocator.word3.bits) == 0))) {
            return (false);
        }

        if (from.twin != null) {
            if (!(((from.twin.excluded.word0.bits & ~allocator.word0.bits) == 0)
                    && ((from.twin.excluded.word1.bits & ~allocator.word1.bits) == 0)
                    && ((from.twin.excluded.word2.bits & ~allocator.word2.bits) == 0)
                    && ((from.twin.excluded.word3.bits & ~allocator.word3.bits) == 0))) {
                return (false);
            }
        }

        return (true);
    }

    /**
     * Same test as isLeftSaturated applied to the included sets, that is, to successors.
     */
    private boolean isRightSaturated(Arc2 from) {
        if (isQuadNode(from)) {
            NodeQuad quad;

            quad = quads[from.owner.level];

            if (((quad.nodeTwo.included.word0.bits & ~allocator.word0.bits) != 0)
                    || ((quad.nodeTwo.included.word1.bits & ~allocator.word1.bits) != 0)
                    || ((quad.nodeTwo.included.word2.bits & ~allocator.word2.bits) != 0)
                    || ((quad.nodeTwo.included.word3.bits & ~allocator.word3.bits) != 0)
                    || ((quad.nodeOne.included.word0.bits & ~allocator.word0.bits) != 0)
                    || ((quad.nodeOne.included.word1.bits & ~allocator.word1.bits) != 0)
                    || ((quad.nodeOne.included.word2.bits & ~allocator.word2.bits) != 0)
                    || ((quad.nodeOne.included.word3.bits & ~allocator.word3.bits) != 0)
                    || ((quad.nodeFour.included.word0.bits & ~allocator.word0.bits) != 0)
                    || ((quad.nodeFour.included.word1.bits & ~allocator.word1.bits) != 0)
                    || ((quad.nodeFour.included.word2.bits & ~allocator.word2.bits) != 0)
                    || ((quad.nodeFour.included.word3.bits & ~allocator.word3.bits) != 0)
                    || ((quad.nodeThree.included.word0.bits & ~allocator.word0.bits) != 0)
                    || ((quad.nodeThree.included.word1.bits & ~allocator.word1.bits) != 0)
                    || ((quad.nodeThree.included.word2.bits & ~allocator.word2.bits) != 0)
                    || ((quad.nodeThree.included.word3.bits & ~allocator.word3.bits) != 0)) {
                return (false);
            }

            return (true);
        }

        if (!(((from.included.word0.bits & ~allocator.word0.bits) == 0)
                && ((from.included.word1.bits & ~allocator.word1.bits) == 0)
                && ((from.included.word2.bits & ~allocator.word2.bits) == 0)
                && ((from.included.word3.bits & ~allocator.word3.bits) == 0))) {
            return (false);
        }

        if (from.twin != null) {
            if (!(((from.twin.included.word0.bits & ~allocator.word0.bits) == 0)
                    && ((from.twin.included.word1.bits & ~allocator.word1.bits) == 0)
                    && ((from.twin.included.word2.bits & ~allocator.word2.bits) == 0)
                    && ((from.twin.included.word3.bits & ~allocator.word3.bits) == 0))) {
                return (false);
            }
        }

        return (true);
    }

    /**
     * Matches quad members by reference, so only the four stored arcs count; a side of kind 1 has
     * none.
     */
    private boolean isQuadNode(Arc2 from) {
        int level = from.owner.level;

        if (sideKind[level] != 1) {
            if ((from == quads[level].nodeTwo)
                    || (from == quads[level].nodeOne)
                    || (from == quads[level].nodeFour)
                    || (from == quads[level].nodeThree)) {
                return (true);
            }
        }

        return (false);
    }
}
