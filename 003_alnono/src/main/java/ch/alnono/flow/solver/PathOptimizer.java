package ch.alnono.flow.solver;

import ch.alnono.solver.cache.Strategy;
import ch.alnono.commons.BoardConstants;
import ch.alnono.commons.indexed.Node;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.solver.graph.AttackLookup;
import ch.alnono.solver.graph.SppNode;
import ch.alnono.flow.graph.InEdge;
import ch.alnono.flow.graph.OutEdge;
import ch.alnono.flow.graph.Vertex;
import ch.alnono.search.Position;

/**
 * Tightens the earliest and the latest bounds of the vertices in a forward and a backward sweep.
 */
public final class PathOptimizer {
    /**
     * Read for the piece lists in squares, the counts used to pick the distance code and the first
     * pieces whose step values fill stepCounts.
     */
    private final Position params;
    /**
     * The four used masks hold one bit per node index, so a node index must stay below 64. A and B
     * cover arrival and departure vertices on level 0, C and D the same on level 1.
     */
    private long usedMaskA;
    private long usedMaskB;
    private long usedMaskC;
    private long usedMaskD;
    private final NodeBucket nodeQueue;
    /**
     * startLists and endLists hold one candidate list per vertex index, so every vertex index
     * passed in must lie in 0..255.
     */
    private final CandidateList2[] startLists;
    private final CandidateList2[] endLists;
    private final EdgePropagator costModel;
    private final Strategy distanceTable;
    public int distanceCode;
    /**
     * The step value of the first piece on each side, indexed by level; the backward sweep uses it
     * to decide whether a successor costs one more.
     */
    private final int[] stepCounts = new int[2];

    public PathOptimizer(final Strategy distanceTable, final Position params,
                         final EdgePropagator costModel) {
        this.distanceTable = distanceTable;
        this.params = params;
        this.costModel = costModel;
        startLists = new CandidateList2[256];
        endLists = new CandidateList2[256];
        for (int i = 0; i < 256; i++) {
            startLists[i] = new CandidateList2();
            endLists[i] = new CandidateList2();
        }
        nodeQueue = new NodeBucket(256);
    }

    /**
     * @return -1 if a bound could not be applied, 1 if a latest bound changed, else 0
     */
    public final int optimize() {
        long bc;
        // The distance code is computed once per call; an edge is used only if its mask holds
        // every bit of this code.
        distanceCode = AttackLookup.codeFor(params.counts[0], params.counts[1]);
        usedMaskA = 0L;
        usedMaskB = 0L;
        usedMaskC = 0L;
        usedMaskD = 0L;
        nodeQueue.clear();
        stepCounts[0] = Symbol.stepB[params.squares[0][0].pieceIndex()];
        stepCounts[1] = Symbol.stepB[params.squares[1][0].pieceIndex()];
        for (int i = 0; i < 256; i++) {
            startLists[i].clear();
            endLists[i].clear();
        }
        // Seeds the queue with the start vertex of the head node of each of the 16 entries per
        // side. Entries whose start vertex has index -1 are left out.
        for (int i = 0; i <= 15; i++) {
            final SppNode sppA = (SppNode) params.squares[0][i].headNode().value;
            if (sppA.startVertex.index != -1) {
                ((VertexSlot) nodeQueue.acquire().value).setValue(sppA.startVertex);
            }
            final SppNode sppB = (SppNode) params.squares[1][i].headNode().value;
            if (sppB.startVertex.index != -1) {
                ((VertexSlot) nodeQueue.acquire().value).setValue(sppB.startVertex);
            }
        }
        boolean success = true;
        int modified = 0;
        Node n2 = nodeQueue.head;
        // Forward sweep: raises the earliest bounds
        while (!nodeQueue.isEmpty()) {
            final Node n3 = n2;
            Vertex vertex;
            while (true) {
                vertex = (Vertex) ((VertexSlot) n2.value).getValue();

                // The own and other marks swap mask pairs by level, so "own" always means the
                // vertex's own level.
                if (vertex.node.level == 0) {
                    //Check if this node is available
                    bc = (vertex.ownMarks.ownArrival.bits & ~usedMaskA) | (vertex.ownMarks.ownDeparture.bits & ~usedMaskB)
                            | (vertex.ownMarks.otherArrival.bits & ~usedMaskC) | (vertex.ownMarks.otherDeparture.bits & ~usedMaskD);
                } else {
                    //Check if this node is available
                    bc = (vertex.ownMarks.ownArrival.bits & ~usedMaskC) | (vertex.ownMarks.ownDeparture.bits & ~usedMaskD)
                            | (vertex.ownMarks.otherArrival.bits & ~usedMaskA) | (vertex.ownMarks.otherDeparture.bits & ~usedMaskB);
                }
                if (bc == 0) {
                    break;
                }
                n2 = n2.nextOrHead();
                // A full turn round the ring without finding a ready vertex means the order cannot
                // be resolved, and the call returns -1.
                if (n2 == n3) {
                    success = false;
                    break;
                }
            }
            if (!success) {
                break;
            }
            final Vertex vertex2 = (Vertex) ((VertexSlot) n2.value).getValue();
            final PathOptimizer opt2 = this;
            CandidateList2 candidateList;
            CandidateList2 neighborList;
            Node n4;
            int mask;
            final int cc = vertex2.node.level;
            final int ac = vertex2.node.typeIndex;
            candidateList = opt2.startLists[vertex2.index];
            candidateList.clear();
            n4 = vertex2.getInEdgePool().head;
            mask = 0;
            // counts8 sums candidate costs per level. The vertex's own level starts at its rank.
            final int[] counts8 = new int[2];
            counts8[cc] = vertex2.rank;
            while (n4 != null) {
                final InEdge edge = (InEdge) n4.value;
                final Vertex vt2 = edge.inVertex;
                // Only live predecessors with a matching edge mask and an iffMax of at least
                // 2147483547 count. A predecessor marked arrival counts only through an edge with
                // a nonzero match mark.
                if (vt2.index != -1 && (edge.mask & opt2.distanceCode) == opt2.distanceCode
                        && vt2.node.iffMax >= 2147483547 && (edge.matchMark != 0 || !vt2.arrival)) {
                    final int at2 = vt2.node.typeIndex;
                    final int ct2 = vt2.node.level;
                    // A predecessor of the same type and level as this vertex adds nothing, though
                    // its own list is still merged below.
                    if (at2 != ac || ct2 != cc) {
                        if (edge.matchMark > 0) {
                            // The mask bit for a (type, level) pair sits at type + 16 * level, so
                            // types must stay below 16 and levels at 0 or 1. When the bit is set
                            // the pair is already in the list, and only a higher cost replaces it;
                            // counts8 grows by the difference.
                            if ((mask & (1 << (at2 + (ct2 << 4)))) != 0) {
                                Node n5 = candidateList.head;
                                while (true) {
                                    if (((Candidate) n5.value).symbol != at2 || ((Candidate) n5.value).kind != ct2) {
                                        n5 = n5.getNext();
                                        continue;
                                    }
                                    // Costs only ever rise, so the counts8 sums move in one
                                    // direction.
                                    if (((Candidate) n5.value).cost < vt2.lowerBound) {
                                        counts8[ct2] += vt2.lowerBound
                                                - ((Candidate) n5.value).cost;
                                        ((Candidate) n5.value).cost = vt2.lowerBound;
                                    }
                                    break;
                                }
                            } else {
                                mask |= 1 << (at2 + (ct2 << 4));
                                final Node n6 = candidateList.acquire();
                                ((Candidate) n6.value).kind = ct2;
                                ((Candidate) n6.value).symbol = at2;
                                ((Candidate) n6.value).cost = vt2.lowerBound;
                                counts8[((Candidate) n6.value).kind] += ((Candidate) n6.value).cost;
                            }
                        }
                    }
                    // Merge the candidates already collected for the predecessor
                    neighborList = opt2.startLists[vt2.index];
                    for (Node n5 = neighborList.head; n5 != null;
                         n5 = n5.getNext()) {
                        final int at3 = ((Candidate) n5.value).symbol;
                        final int ct3 = ((Candidate) n5.value).kind;
                        if (at3 != ac || ct3 != cc) {
                            if ((mask & (1 << (at3 + (ct3 << 4)))) != 0) {
                                Node n7 = candidateList.head;
                                while (true) {
                                    if (((Candidate) n7.value).symbol != at3 || ((Candidate) n7.value).kind != ct3) {
                                        n7 = n7.getNext();
                                        continue;
                                    }
                                    if (((Candidate) n7.value).cost < ((Candidate) n5.value).cost) {
                                        counts8[ct3] += ((Candidate) n5.value).cost
                                                - ((Candidate) n7.value).cost;
                                        ((Candidate) n7.value).cost = ((Candidate) n5.value).cost;
                                        break;
                                    }
                                    break;
                                }
                            } else {
                                mask |= 1 << (at3 + (ct3 << 4));
                                final Node n6 = candidateList.acquire();
                                ((Candidate) n6.value).kind = ct3;
                                ((Candidate) n6.value).symbol = at3;
                                ((Candidate) n6.value).cost = ((Candidate) n5.value).cost;
                                counts8[((Candidate) n6.value).kind] += ((Candidate) n6.value).cost;
                            }
                        }
                    }
                }
                n4 = n4.getNext();
            }
            // The bound is twice the larger level's sum, so a sum of 3 on level 0 gives 6 and the
            // same on level 1 gives 7. When the other level is larger, the value is twice its sum
            // minus this level, for example 2 * 3 - 1 = 5 on level 1.
            final int ck = BoardConstants.opposite[cc];
            if (counts8[cc] >= counts8[ck]) {
                // The bound is raised only when it is larger; a failed propagation makes the call
                // return -1.
                if (counts8[cc] > 0 && vertex2.edgeCount < (counts8[cc] << 1) + 0 + cc) {
                    vertex2.edgeCount = (counts8[cc] << 1) + 0 + cc;
                    if (!costModel.propagateEarliest(vertex2)) {
                        success = false;
                    } else {
                        modified = 1;
                    }
                }
            } else if (vertex2.edgeCount < (counts8[ck] << 1) - 0 - cc) {
                vertex2.edgeCount = (counts8[ck] << 1) - 0 - cc;
                if (!costModel.propagateEarliest(vertex2)) {
                    success = false;
                } else {
                    modified = 1;
                }
            }
            if (!success) {
                break;
            }
            // The mask is marked from the last vertex read in the search loop, which at this point
            // is the same vertex as vertex2.
            if (vertex.arrival) {
                if (vertex.node.level == 0) {
                    usedMaskA |= 1L << vertex.node.index;
                } else {
                    usedMaskC |= 1L << vertex.node.index;
                }
            } else if (vertex.node.level == 0) {
                usedMaskB |= 1L << (vertex.node.index);
            } else {
                usedMaskD |= 1L << (vertex.node.index);
            }
            // Moves this ring slot along the chain to the next vertex whose iffMax is at least
            // 2147483547. A chain with no such later vertex would run past its end.
            if (vertex.next != null && vertex.next.index != -1) {
                Vertex vertex_pointer = vertex;
                while ((vertex = vertex_pointer.next).node.iffMax < 2147483547) {
                    vertex_pointer = vertex;
                }
                ((VertexSlot) n2.value).setValue(vertex);
            } else {
                // At the end of a chain the slot is dropped, and the walk goes on from the
                // following slot.
                Node n8 = n2.nextOrHead();
                n2.remove();
                n2 = n8;
            }
        }
        if (!success) {
            return -1;
        }
        // The masks and the queue are reset so the backward sweep starts fresh from the tail
        // nodes' end vertices.
        usedMaskA = 0L;
        usedMaskB = 0L;
        usedMaskC = 0L;
        usedMaskD = 0L;
        nodeQueue.clear();
        for (int j = 0; j <= 15; ++j) {
            final SppNode sppA = (SppNode) params.squares[0][j].tailNode().value;
            if (sppA.endVertex.index != -1) {
                ((VertexSlot) nodeQueue.acquire().value).setValue(sppA.endVertex);
            }
            final SppNode sppB = (SppNode) params.squares[1][j].tailNode().value;
            if (sppB.endVertex.index != -1) {
                ((VertexSlot) nodeQueue.acquire().value).setValue(sppB.endVertex);
            }
        }
        success = true;
        modified = 0;
        n2 = nodeQueue.head;
        // Backward sweep: lowers the latest bounds
        while (!nodeQueue.isEmpty()) {
            final Node n3 = n2;
            Vertex vertex;
            while (true) {
                vertex = (Vertex) ((VertexSlot) n2.value).getValue();
                if (vertex.node.level == 0) {
                    //Check if this node is available
                    bc = (vertex.neighborMarks.ownArrival.bits & ~usedMaskA) | (vertex.neighborMarks.ownDeparture.bits & ~usedMaskB)
                            | (vertex.neighborMarks.otherArrival.bits & ~usedMaskC) | (vertex.neighborMarks.otherDeparture.bits & ~usedMaskD);
                } else {
                    //Check if this node is available
                    bc = (vertex.neighborMarks.ownArrival.bits & ~usedMaskC) | (vertex.neighborMarks.ownDeparture.bits & ~usedMaskD)
                            | (vertex.neighborMarks.otherArrival.bits & ~usedMaskA) | (vertex.neighborMarks.otherDeparture.bits & ~usedMaskB);
                }
                if (bc == 0) {
                    break;
                }
                n2 = n2.nextOrHead();
                if (n2 == n3) {
                    success = false;
                    break;
                }
            }
            if (!success) {
                break;
            }

            final Vertex vertex2 = (Vertex) ((VertexSlot) n2.value).getValue();
            final PathOptimizer opt2 = this;
            CandidateList2 candidateList;
            CandidateList2 neighborList;
            Node n4;
            int mask;
            int[] counts8;
            final int cc2 = vertex2.node.level;
            final int ac2 = vertex2.node.typeIndex;
            candidateList = opt2.endLists[vertex2.index];
            candidateList.clear();
            // On this side the vertex's own level starts from its marker rather than its rank.
            for (n4 = vertex2.getOutEdgePool().head, mask = 0, counts8 = new int[2], counts8[cc2] = vertex2.marker; n4 != null; n4 = n4.getNext()) {
                final OutEdge edge = (OutEdge) n4.value;
                final Vertex vt2 = edge.outVertex;
                if (vt2.index != -1 && (edge.mask & opt2.distanceCode) == opt2.distanceCode
                        && vt2.node.iffMax >= 2147483547 && (edge.matchMark != 0 || vt2.arrival)) {
                    final int at2 = vt2.node.typeIndex;
                    final int ct2 = vt2.node.level;
                    if (at2 != ac2 || ct2 != cc2) {
                        if (edge.matchMark > 0) {
                            // A successor costs its marker plus one, unless its type is 2 with
                            // step 4 or type 3 with step 2 and its predecessor chain is short.
                            // Short means two links for an arrival and three for a departure.
                            final int cost = ((at2 != 2 || opt2.stepCounts[ct2] != 4)
                                    && (at2 != 3 || opt2.stepCounts[ct2] != 2)
                                    || (vt2.predecessor.predecessor != null
                                    && (!vt2.arrival
                                    || vt2.predecessor.predecessor.predecessor
                                    != null))) ? (vt2.marker + 1) : vt2.marker;
                            if ((mask & (1 << (at2 + (ct2 << 4)))) != 0) {
                                for (Node n5 = candidateList.head; n5 != null;
                                     n5 = n5.getNext()) {
                                    if (((Candidate) n5.value).symbol == at2 && ((Candidate) n5.value).kind == ct2) {
                                        if (cost > ((Candidate) n5.value).cost) {
                                            counts8[ct2] += cost
                                                    - ((Candidate) n5.value).cost;
                                            ((Candidate) n5.value).cost = cost;
                                        }
                                        break;
                                    }
                                }
                            } else {
                                mask |= 1 << (at2 + (ct2 << 4));
                                final Node n5 = candidateList.acquire();
                                ((Candidate) n5.value).kind = ct2;
                                ((Candidate) n5.value).symbol = at2;
                                ((Candidate) n5.value).cost = cost;
                                counts8[((Candidate) n5.value).kind] += cost;
                            }
                        }
                    }
                    // Merge the candidates already collected for the successor
                    neighborList = opt2.endLists[vt2.index];
                    for (Node n5 = neighborList.head; n5 != null;
                         n5 = n5.getNext()) {
                        final int at3 = ((Candidate) n5.value).symbol;
                        final int ct3 = ((Candidate) n5.value).kind;
                        if (at3 != ac2 || ct3 != cc2) {
                            if ((mask & (1 << (at3 + (ct3 << 4)))) != 0) {
                                Node n7 = candidateList.head;
                                while (true) {
                                    if (((Candidate) n7.value).symbol != at3 || ((Candidate) n7.value).kind != ct3) {
                                        n7 = n7.getNext();
                                        continue;
                                    }
                                    if (((Candidate) n7.value).cost < ((Candidate) n5.value).cost) {
                                        counts8[ct3] += ((Candidate) n5.value).cost
                                                - ((Candidate) n7.value).cost;
                                        ((Candidate) n7.value).cost = ((Candidate) n5.value).cost;
                                    }
                                    break;
                                }
                            } else {
                                mask |= 1 << (at3 + (ct3 << 4));
                                final Node n6 = candidateList.acquire();
                                ((Candidate) n6.value).kind = ct3;
                                ((Candidate) n6.value).symbol = at3;
                                ((Candidate) n6.value).cost = ((Candidate) n5.value).cost;
                                counts8[((Candidate) n6.value).kind] += ((Candidate) n6.value).cost;
                            }
                        }
                    }
                }
            }
            final int ck = BoardConstants.opposite[cc2];
            if (counts8[cc2] >= counts8[ck]) {
                // The latest bound is the level's horizon minus twice the sum. With a horizon of
                // 20 and a sum of 4 on this level, level becomes 12; when the other level leads,
                // it is 20 + 1 - 8 = 13.
                final int highestEarliestMate = opt2.distanceTable.settings.horizons[cc2];
                if (vertex2.level > highestEarliestMate - (counts8[cc2] << 1)) {
                    vertex2.level = highestEarliestMate - (counts8[cc2] << 1);
                    // Here a failed propagation returns -1 at once, while the forward sweep breaks
                    // out of its loop and returns -1 afterwards.
                    if (!costModel.propagateLatest(vertex2)) {
                        return -1;
                    }
                    modified = 1;
                }
            } else {
                final int highestEarliestMate = opt2.distanceTable.settings.horizons[ck];
                if (vertex2.level > highestEarliestMate + 1 - (counts8[ck] << 1)) {
                    vertex2.level = highestEarliestMate + 1 - (counts8[ck] << 1);
                    if (!costModel.propagateLatest(vertex2)) {
                        return -1;
                    }
                    modified = 1;
                }
            }
            if (vertex.arrival) {
                if (vertex.node.level == 0) {
                    usedMaskA |= 1L << vertex.node.index;
                } else {
                    usedMaskC |= 1L << vertex.node.index;
                }
            } else if (vertex.node.level == 0) {
                usedMaskB |= 1L << vertex.node.index;
            } else {
                usedMaskD |= 1L << vertex.node.index;
            }
            // The walk follows predecessor links, the reverse of the forward sweep.
            if (vertex.predecessor != null && vertex.predecessor.index != -1) {
                Vertex vertex_pointer = vertex;
                while ((vertex = vertex_pointer.predecessor).node.iffMax < 2147483547) {
                    vertex_pointer = vertex;
                }
                ((VertexSlot) n2.value).setValue(vertex);
            } else {
                Node n8 = n2.nextOrHead();
                n2.remove();
                n2 = n8;
            }
        }
        if (!success) {
            return -1;
        }
        // Only latest-bound changes set the result, because modified is reset before this sweep.
        if (modified == 0) {
            return 0;
        }
        return 1;
    }
}
