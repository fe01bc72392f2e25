package ch.alnono.flow.solver;

import ch.alnono.commons.indexed.Node;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.commons.moves2.MoveTables;
import ch.alnono.solver.graph.SppNode;
import ch.alnono.flow.graph.BitSet256;
import ch.alnono.flow.graph.InEdge;
import ch.alnono.flow.graph.OutEdge;
import ch.alnono.flow.graph.Vertex;
import ch.alnono.search.Position;
import ch.alnono.baseline.collision.search.RouteNode;

/**
 * Runs two saturation passes over the vertices of both sides: a left pass driven by incoming edges
 * and a right pass driven by outgoing edges. Returns -1 when a pass stalls, otherwise the right
 * pass's result.
 */
public final class FlowSolver {

    private final Position graph;
    /**
     * Edges count only where their mask shares a bit with this mask. The release steps need every
     * bit of it, so it must be set before prepareQuads or solve runs.
     */
    public int edgeMask;
    /**
     * Marks vertex indexes already released in the current pass. It is cleared before each pass,
     * so the left and right passes never share marks.
     */
    private final BitSet256 allocator;
    private final NodeBucket queue;
    private final int[] sideKind;
    private final NodeQuad[] quads;

    public FlowSolver(Position graph) {
        this.graph = graph;

        this.sideKind = new int[2];
        this.quads = new NodeQuad[2];
        quads[0] = new NodeQuad();
        quads[1] = new NodeQuad();

        this.queue = new NodeBucket(256);
        this.allocator = BitSet256.create();
    }

    /**
     * Reads each side's kind from its first square's symbol, caches the four quad vertices, then
     * solves. Call it again whenever the squares change, because solve reuses the cached quads.
     */
    final public int prepareQuads() {
        /* Initialize the quads of both sides. */
        for (int side = 0; side <= 1; side++) {
            int kind = Symbol.stepB[graph.squares[side][0].symbolCode()];

            sideKind[side] = kind;
            NodeQuad quad = quads[side];

            if (kind == 1) {
                /* No quad on this side. */
                quad.nodeOne = quad.nodeTwo = quad.nodeThree = quad.nodeFour = null;
            } else {
                RouteNode nodeOne = graph.squares[side][0];
                // Kind 4 takes the third square of the row as the second quad square; every other
                // kind takes the fourth.
                RouteNode nodeThree = graph.squares[side][(kind == 4) ? 2 : 3];

                // The first and last links of a square give its two halves. The backward edges of
                // the first link and the forward edges of the next link form a pair.
                quad.nodeOne = ((SppNode) nodeOne.firstLink().value).backwardEdges;
                quad.nodeTwo = ((SppNode) nodeOne.firstLink().getNext().value).forwardEdges;

                quad.nodeThree = ((SppNode) nodeThree.firstLink().value).backwardEdges;
                quad.nodeFour = ((SppNode) nodeThree.firstLink().getNext().value).forwardEdges;
            }
        }

        return solve();
    }

    /**
     * Rebuilds every vertex's sets from the edges allowed by edgeMask, then runs the left and
     * right passes. It returns -1 if the left pass stalls, otherwise the right pass's result.
     */
    final public int solve() {
        // Every set is cleared first, so that no bits left over from an earlier solve survive into
        // the unions below.
        for (int side = 0; side <= 1; side++) {
            for (int offset = 0; offset <= 15; offset++) {
                Node pin = graph.squares[side][offset].firstLink();

                for (; pin != null; pin = pin.getNext()) {
                    ((SppNode) pin.value).forwardEdges.clearSets();
                    ((SppNode) pin.value).backwardEdges.clearSets();
                }
            }
        }

        /* Establish associations between the quad node counterparts. */
        for (int side = 0; side <= 1; side++) {
            if (sideKind[side] == 1) {
                continue;
            }

            NodeQuad quad = quads[side];

            // Quad vertices are relaxed ahead of the general scan, so the two row heads are
            // already merged when their rows are skipped below.
            relaxNode(quad.nodeOne);
            relaxNode(quad.nodeThree);

            linkNodes(quad.nodeOne, quad.nodeThree);
            linkNodes(quad.nodeTwo, quad.nodeFour);
        }

        for (int side = 0; side <= 1; side++) {
            // The value -3 never matches an offset in the range 0 to 15, so a side with kind 1
            // skips no row.
            int skipOne = -3, skipTwo = -3;

            if (sideKind[side] != 1) {
                skipOne = 0;
                skipTwo = MoveTables.promoRanks[sideKind[side]];
            }

            for (int offset = 0; offset <= 15; offset++) {
                RouteNode node = graph.squares[side][offset];
                Vertex index = ((SppNode) node.firstLink().value).backwardEdges;

                /* Skip the first two vertices of the quad rows. */
                if ((offset == skipOne) || (offset == skipTwo)) {
                    // These rows start with two quad vertices that were handled above, so the scan
                    // steps past both.
                    index = index.next.next;
                }

                while ((index != null) && (index.index != -1)) {
                    relaxNode(index);

                    // A vertex with a pending twin was relaxed together with that twin, so the
                    // twin is skipped as well.
                    if (index.pending != null) {
                        index = index.next;
                    }

                    index = index.next;
                }
            }
        }

        allocator.clear();
        queue.clear();

        // Seeds the left pass with the backward vertex of each square's first link on both sides.
        // Vertices with index -1 are never queued.
        for (int offset = 0; offset <= 15; offset++) {
            SppNode tpnNode;

            if ((tpnNode = (SppNode) graph.squares[0][offset].firstLink().value).backwardEdges.index != -1) {
                ((QueueEntry) queue.acquire().value).setValue(tpnNode.backwardEdges);
            }

            if ((tpnNode = (SppNode) graph.squares[1][offset].firstLink().value).backwardEdges.index != -1) {
                ((QueueEntry) queue.acquire().value).setValue(tpnNode.backwardEdges);
            }
        }

        int leftResult = this.pushLeft();
        if (leftResult == -1) {
            return (-1);
        }

        /* Initialize the right side. */
        allocator.clear();
        queue.clear();

        // The right pass mirrors the left one, seeding from the forward vertex of each square's
        // last link.
        for (int offset = 0; offset <= 15; offset++) {
            SppNode tpnNode;
            
            if ((tpnNode = (SppNode) graph.squares[0][offset].lastLink().value).forwardEdges.index != -1) {
                ((QueueEntry) queue.acquire().value).setValue(tpnNode.forwardEdges);
            }

            if ((tpnNode = (SppNode) graph.squares[1][offset].lastLink().value).forwardEdges.index != -1) {
                ((QueueEntry) queue.acquire().value).setValue(tpnNode.forwardEdges);
            }
        }

        return pushRight();
    }

    /**
     * Rebuilds the vertex's sets and, if it has a pending twin, rebuilds the twin's sets and
     * merges the two.
     */
    private void relaxNode(Vertex index) {
        collectEdges(index);

        if (index.pending != null) {
            Vertex twin = index.pending;

            collectEdges(twin);
            linkNodes(index, twin);
        }
    }

    /**
     * Unions each set in both directions, so afterwards both vertices hold identical sets.
     */
    private static void linkNodes(Vertex from, Vertex to) {
        from.excluded.union(to.excluded);
        to.excluded.union(from.excluded);

        from.blocked.union(to.blocked);
        to.blocked.union(from.blocked);

        from.included.union(to.included);
        to.included.union(from.included);

        from.candidates.union(to.candidates);
        to.candidates.union(from.candidates);
    }

    /**
     * Outgoing edges fill included and candidates, and incoming edges fill excluded and blocked.
     * An edge counts only if its mask matches and its matchMark is positive.
     */
    private void collectEdges(Vertex from) {
        Node pin;
        Vertex index;
        
        from.clearSets();

        /** Scan the outgoing edges of this vertex. */
        for (pin = from.getOutEdgePool().head; pin != null; pin = pin.getNext()) {
            if ((((OutEdge) pin.value).mask & edgeMask) != 0 && (((OutEdge) pin.value).matchMark > 0)) {
                index = ((OutEdge) pin.value).outVertex;

                if (index.index != -1) {
                    from.included.set(index.index);
                    from.candidates.set(index.index);
                }
            }
        }

        /** Scan the incoming edges of this vertex. */
        for (pin = from.getInEdgePool().head; pin != null; pin = pin.getNext()) {
            if ((((InEdge) pin.value).mask & edgeMask) != 0 && (((InEdge) pin.value).matchMark > 0)) {
                index = (((InEdge) pin.value).inVertex);

                if (index.index != -1) {
                    from.excluded.set(index.index);
                    from.blocked.set(index.index);
                }
            }
        }
    }

    /**
     * Repeatedly picks the first queued vertex whose excluded set is already fully released.
     * Returns -1 if one full round finds none, and 1 once the queue empties.
     */
    private int pushLeft() {
        while (!queue.isEmpty()) {
            Node pin = queue.head;
            Node mark = pin;

            while (!(isLeftSaturated((Vertex) ((QueueEntry) pin.value).getValue()))) {
                /* Move on. */
                if ((pin = pin.nextOrHead()) == mark) {
                    /* we have seen the queue from head to tail and have
                     * found no vertex.
                     */
                    return (-1);
                }
            }

            Vertex index = (Vertex) ((QueueEntry) pin.value).getValue();

            if (this.augmentLeft(index)) {
                Node tempOne = null, tempTwo = null;
                // A quad is released as a whole. Its two queue entries are the entries on the same
                // level whose node typeIndex is 0 and the promo rank, and both advance together.
                int promo = MoveTables.promoRanks[sideKind[index.node.level]];

                Node seed = queue.head;

                while (seed != null) {
                    if(((((Vertex) ((QueueEntry) seed.value).getValue())).node.level) == index.node.level) {
                        if ((((Vertex) ((QueueEntry) seed.value).getValue())).node.typeIndex == 0) {
                            tempOne = seed;
                        } else if ((((Vertex) ((QueueEntry) seed.value).getValue())).node.typeIndex == promo) {
                            tempTwo = seed;

                            if (tempOne != null) {
                                break;
                            }
                        }
                    }

                    seed = seed.getNext();
                }

                // This dereference assumes both quad entries are still queued on that level.
                Vertex noSeniorIndexOne = (((Vertex) ((QueueEntry) tempOne.value).getValue())).next;
                Vertex noSeniorIndexTwo = (((Vertex) ((QueueEntry) tempTwo.value).getValue())).next;

                /*
                 * Next assignment of an offspring and disposing of sterile nodes
                 */
                advanceLeft(tempOne, noSeniorIndexOne);
                advanceLeft(tempTwo, noSeniorIndexTwo);
            } else {
                // A twin was released together with its vertex, so the walk steps past it before
                // advancing.
                if (index.pending != null) {
                    index = index.next;
                }

                advanceLeft(pin, index);
            }
        }

        return (1);
    }

    /**
     * Moves the entry to the next vertex whose iffMax is at least 2147483547. When no next vertex
     * exists, or it has index -1, the entry is dropped instead.
     */
    private static void advanceLeft(Node pin, Vertex index) {
        if ((index.next == null) || (index.next.index == -1)) {
            pin.remove();
        } else {
            /* Advance to the next vertex at or above the threshold. */
            while (((index = index.next)).node.iffMax < 2147483547) {
            }
            ((QueueEntry) pin.value).setValue(index);
        }
    }

    /**
     * Mirror of pushLeft using included sets and predecessor links. Returns 0 on success, where
     * pushLeft returns 1.
     */
    private int pushRight() {
        while (!queue.isEmpty()) {
            Node pin = queue.head;
            Node mark = pin;

            while (!(isRightSaturated((Vertex) ((QueueEntry) pin.value).getValue()))) {
                /* Keep scanning and find a not yet saturated node. */
                if ((pin = pin.nextOrHead()) == mark) {
                    /* we have seen the queue from head to tail and have
                     * found no vertex.
                     */
                    return (-1);
                }
            }

            Vertex index = (Vertex) ((QueueEntry) pin.value).getValue();
            
            if (this.augmentRight(index)) {
                Node tempOne = null, tempTwo = null;
                int promo = MoveTables.promoRanks[sideKind[index.node.level]];

                Node seed = queue.head;

                while (seed != null) {
                    if(((((Vertex) ((QueueEntry) seed.value).getValue())).node.level) == index.node.level) {
                        if ((((Vertex) ((QueueEntry) seed.value).getValue())).node.typeIndex == 0) {
                            tempOne = seed;
                        } else if ((((Vertex) ((QueueEntry) seed.value).getValue())).node.typeIndex == promo) {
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
                if (index.pending != null) {
                    index = index.predecessor;
                }

                advanceRight(pin, index);
            }
        }

        return (0);
    }

    /**
     * Mirror of advanceLeft that walks predecessor links.
     */
    private static void advanceRight(Node pin, Vertex index) {
        if ((index.predecessor == null) || (index.predecessor.index == -1)) {
            pin.remove();

            return;
        }

        /* Move back to the previous vertex at or above the threshold. */
        while (((index = index.predecessor)).node.iffMax < 2147483547) {
        }
        ((QueueEntry) pin.value).setValue(index);
    }

    /**
     * Releases the vertex, or its whole quad, and shares blocked sets. A quad shares through
     * nodeOne: one union into nodeOne, then a copy back out to the others. Returns true only when
     * a quad was released.
     */
    private boolean augmentLeft(Vertex from) {
        if (this.isQuadNode(from)) {
            NodeQuad quad = quads[from.node.level];

            releaseLeft(quad.nodeOne);
            releaseLeft(quad.nodeTwo);

            releaseLeft(quad.nodeThree);
            releaseLeft(quad.nodeFour);

            quad.nodeOne.blocked.union(quad.nodeTwo.blocked);
            quad.nodeOne.blocked.union(quad.nodeThree.blocked);
            quad.nodeOne.blocked.union(quad.nodeFour.blocked);

            quad.nodeTwo.blocked.union(quad.nodeOne.blocked);
            quad.nodeThree.blocked.union(quad.nodeOne.blocked);
            quad.nodeFour.blocked.union(quad.nodeOne.blocked);

            return (true);
        }

        releaseLeft(from);

        if (from.pending != null) {
            releaseLeft(from.pending);

            from.blocked.union(from.pending.blocked);
            from.pending.blocked.union(from.blocked);
        }

        return (false);
    }

    /**
     * Adds to blocked every in-neighbour that has a full mask match, iffMax at least 2147483547
     * and an index other than -1, together with the neighbour's own blocked set and its twin. The
     * vertex is then marked as released.
     */
    private void releaseLeft(Vertex from) {
        Node pin;
        Vertex index;

        for (pin = from.getInEdgePool().head; pin != null; pin = pin.getNext()) {
            index = (((InEdge) pin.value).inVertex);

            if ((index.index != -1)
                    && ((((InEdge) pin.value).mask & edgeMask) == edgeMask)
                    && (index.node.iffMax >= 2147483547)) {
                // The vertex's own twin is skipped, so each of the two does not block the other.
                if (((InEdge) pin.value).inVertex == from.pending) {
                    continue;
                }

                from.blocked.set(index.index);
                from.blocked.union(index.blocked);

                if (index.pending != null) {
                    from.blocked.set(index.pending.index);
                }
            }
        }

        allocator.set(from.index);
    }

    /**
     * Mirror of augmentLeft that uses candidates and outgoing edges.
     */
    private boolean augmentRight(Vertex from) {
        if (isQuadNode(from)) {
            NodeQuad quad = quads[from.node.level];

            releaseRight(quad.nodeOne);
            releaseRight(quad.nodeTwo);

            releaseRight(quad.nodeThree);
            releaseRight(quad.nodeFour);

            quad.nodeOne.candidates.union(quad.nodeTwo.candidates);
            quad.nodeOne.candidates.union(quad.nodeThree.candidates);
            quad.nodeOne.candidates.union(quad.nodeFour.candidates);

            quad.nodeTwo.candidates.union(quad.nodeOne.candidates);
            quad.nodeThree.candidates.union(quad.nodeOne.candidates);
            quad.nodeFour.candidates.union(quad.nodeOne.candidates);

            return (true);
        }

        releaseRight(from);

        if (from.pending != null) {
            releaseRight(from.pending);

            from.candidates.union(from.pending.candidates);
            from.pending.candidates.union(from.candidates);
        }

        return (false);
    }

    private void releaseRight(Vertex from) {
        Node pin;
        Vertex index;

        for (pin = from.getOutEdgePool().head; pin != null; pin = pin.getNext()) {
            index = (((OutEdge) pin.value).outVertex);

            if ((index.index != -1)
                    && ((((OutEdge) pin.value).mask & edgeMask) == edgeMask)
                    && (index.node.iffMax >= 2147483547)) {
                if (((OutEdge) pin.value).outVertex == from.pending) {
                    continue;
                }

                from.candidates.set(index.index);

                if (index.pending != null) {
                    from.candidates.set(index.pending.index);
                }

                from.candidates.union(index.candidates);
            }
        }

        allocator.set(from.index);
    }

    /**
     * A vertex is saturated when every bit of its excluded set, or of its twin's, is already
     * released. For a quad, all four vertices must meet this.
     */
    private boolean isLeftSaturated(Vertex from) {
        if (isQuadNode(from)) {
            NodeQuad quad;

            quad = quads[from.node.level];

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

        if (from.pending != null) {
            if (!(((from.pending.excluded.word0.bits & ~allocator.word0.bits) == 0)
                    && ((from.pending.excluded.word1.bits & ~allocator.word1.bits) == 0)
                    && ((from.pending.excluded.word2.bits & ~allocator.word2.bits) == 0)
                    && ((from.pending.excluded.word3.bits & ~allocator.word3.bits) == 0))) {
                return (false);
            }
        }

        return (true);
    }

    /**
     * Same as isLeftSaturated, but tests the included sets.
     */
    private boolean isRightSaturated(Vertex from) {
        if (isQuadNode(from)) {
            NodeQuad quad;

            quad = quads[from.node.level];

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

        if (from.pending != null) {
            if (!(((from.pending.included.word0.bits & ~allocator.word0.bits) == 0)
                    && ((from.pending.included.word1.bits & ~allocator.word1.bits) == 0)
                    && ((from.pending.included.word2.bits & ~allocator.word2.bits) == 0)
                    && ((from.pending.included.word3.bits & ~allocator.word3.bits) == 0))) {
                return (false);
            }
        }

        return (true);
    }

    /**
     * A side with kind 1 has no quad; its quad fields are null there.
     */
    private boolean isQuadNode(Vertex from) {
        int level = from.node.level;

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
