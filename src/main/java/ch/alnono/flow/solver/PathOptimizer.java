/*
 * Tightens per-vertex time bounds with two queue-driven sweeps over Arc2 vertices: forward from
 * the backwardArcs of the heads of the 32 square lists, backward from the forwardArcs of their
 * tails. Each sweep repeatedly picks the next queue entry whose marks are all covered by the four
 * used masks. It processes that entry, records its owner in those masks and moves the entry along
 * its next or prev chain. Processing gathers the largest cost per (level, fIndex) key from the
 * neighbours into startLists or endLists and sums it per level. The sums give a new earliest or
 * latest value, which costModel must accept.
 */
package ch.alnono.flow.solver;

import ch.alnono.solver.StrategyState;
import ch.alnono.commons.BoardConstants;
import ch.alnono.commons.indexed.Node;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.commons.lists.Link;
import ch.alnono.search.graph.Spp;
import ch.alnono.solver.core.model.graph.arcs.InArc;
import ch.alnono.solver.core.model.graph.arcs.Arc2.Arc;
import ch.alnono.solver.core.model.graph.arcs.Arc2;
import ch.alnono.trellis.Position;
import ch.alnono.encoder.search.ArcBucket;
import ch.alnono.encoder.search.EdgeConstraintPropagator;
import ch.alnono.encoder.search.NodeHolder;

/**
 * Tightens the earliest and the latest bounds of the vertices in a forward and a backward sweep.
 */
public final class PathOptimizer {
    /**
     * Source of the seeds: squares[level][0..15], whose heads feed the forward sweep and whose
     * tails feed the backward sweep; squares[level][0] also sets stepCounts.
     */
    private final Position params;
    /**
     * The used masks take bit owner.cost of each processed vertex: A for delayed level-0 owners, B
     * for non-delayed level-0, C for delayed level-1, D for non-delayed level-1; they are cleared
     * before each sweep.
     */
    private long usedMaskA;
    private long usedMaskB;
    private long usedMaskC;
    private long usedMaskD;
    /**
     * Work queue of NodeHolder entries, each holding the arc currently due on its chain; it is
     * scanned cyclically with nextOrHead.
     */
    private final ArcBucket nodeQueue;
    /**
     * Candidate lists indexed by vertex.node, so node indices must stay below 256; a predecessor's
     * list is read again when its successors are processed later in the same sweep.
     */
    private final CandidateList2[] startLists;
    private final CandidateList2[] endLists;
    private final EdgeConstraintPropagator costModel;
    private final StrategyState distanceTable;
    private final ch.alnono.encoder.search.Position config;
    /**
     * Set from config.col on every optimize call; an edge is used only if its graphIds contain
     * every bit of this code.
     */
    public int distanceCode;
    /**
     * Per-level value from Symbol.stepB for the first square of that level; only the backward cost
     * rule reads it.
     */
    private final int[] stepCounts = new int[2];

    /**
     * Allocates all 512 candidate lists and the queue once, so optimize only clears and refills
     * them.
     */
    public PathOptimizer(final StrategyState distanceTable, final Position params,
                         final EdgeConstraintPropagator costModel, final ch.alnono.encoder.search.Position config) {
        this.config = config;
        this.distanceTable = distanceTable;
        this.params = params;
        this.costModel = costModel;
        startLists = new CandidateList2[256];
        endLists = new CandidateList2[256];
        for (int i = 0; i < 256; i++) {
            startLists[i] = new CandidateList2();
            endLists[i] = new CandidateList2();
        }
        nodeQueue = new ArcBucket(256);
    }

    /**
     * @return -1 if a bound could not be applied, 1 if a latest bound changed, else 0
     */
    public final int optimize() {
        long bc;
        distanceCode = config.col;
        usedMaskA = 0L;
        usedMaskB = 0L;
        usedMaskC = 0L;
        usedMaskD = 0L;
        nodeQueue.clear();
        stepCounts[0] = Symbol.stepB[params.squares[0][0].slot()];
        stepCounts[1] = Symbol.stepB[params.squares[1][0].slot()];
        // Lists left from an earlier call must go: a predecessor not yet processed in this sweep
        // has to contribute nothing.
        for (int i = 0; i < 256; i++) {
            startLists[i].clear();
            endLists[i].clear();
        }
        // Seeds up to 32 entries, one per square list of either level; a head whose backwardArcs
        // has node -1 is left out.
        for (int i = 0; i <= 15; i++) {
            final Spp sppA = (Spp) params.squares[0][i].head().value;
            if (sppA.backwardArcs.node != -1) {
                ((NodeHolder) nodeQueue.acquire().value).setValue(sppA.backwardArcs);
            }
            final Spp sppB = (Spp) params.squares[1][i].head().value;
            if (sppB.backwardArcs.node != -1) {
                ((NodeHolder) nodeQueue.acquire().value).setValue(sppB.backwardArcs);
            }
        }
        // success turns false when no entry is ready or costModel rejects a bound; modified is
        // reset before the backward sweep, so earliest changes never reach the return value.
        boolean success = true;
        int modified = 0;
        Link n2 = nodeQueue.head;
        // Forward sweep: raises the earliest bounds
        while (!nodeQueue.isEmpty()) {
            // n3 marks where the readiness scan began, so a full lap without a ready entry can be
            // detected.
            final Link n3 = n2;
            Arc2 vertex;
            while (true) {
                vertex = (Arc2) ((NodeHolder) n2.value).getValue();

                // For level 0, own marks are tested against A/B and opposite marks against C/D;
                // level 1 swaps the pairs, so "own" always means the vertex's own level. bc is
                // zero only when every set mark bit is already recorded as used.
                if (vertex.owner.level == 0) {
                    //Check if this node is available
                    bc = (vertex.ownMarks.ownArrivals.bits & ~usedMaskA) | (vertex.ownMarks.ownDepartures.bits & ~usedMaskB)
                            | (vertex.ownMarks.oppArrivals.bits & ~usedMaskC) | (vertex.ownMarks.oppDepartures.bits & ~usedMaskD);
                } else {
                    //Check if this node is available
                    bc = (vertex.ownMarks.ownArrivals.bits & ~usedMaskC) | (vertex.ownMarks.ownDepartures.bits & ~usedMaskD)
                            | (vertex.ownMarks.oppArrivals.bits & ~usedMaskA) | (vertex.ownMarks.oppDepartures.bits & ~usedMaskB);
                }
                if (bc == 0) {
                    break;
                }
                n2 = n2.nextOrHead();
                // Back at the starting entry, a whole lap has found nothing ready; the sweep stops
                // and optimize returns -1.
                if (n2 == n3) {
                    success = false;
                    break;
                }
            }
            if (!success) {
                break;
            }
            final Arc2 vertex2 = (Arc2) ((NodeHolder) n2.value).getValue();
            final PathOptimizer opt2 = this;
            CandidateList2 candidateList;
            CandidateList2 neighborList;
            Link n4;
            int mask;
            final int cc = vertex2.owner.level;
            final int ac = vertex2.owner.fIndex;
            // The vertex's own list is rebuilt from scratch; its own key (fIndex ac, level cc)
            // never enters it.
            candidateList = opt2.startLists[vertex2.node];
            candidateList.clear();
            n4 = vertex2.inArcs().head;
            mask = 0;
            // counts8[level] sums the best cost per fIndex of that level, and the vertex's own
            // level starts at its start value. Example: vertex (1, level 0) with start 2 has a
            // predecessor owned by (3, level 0) with end 4, reached over a positive-cost edge.
            // That predecessor holds (5, level 1, 6) and (1, level 0, 9). The result is {6, 6},
            // because (1, level 0) is the vertex's own key and is skipped.
            final int[] counts8 = new int[2];
            counts8[cc] = vertex2.start;
            while (n4 != null) {
                final InArc edge = (InArc) n4.value;
                final Arc2 vt2 = edge.from;
                // A predecessor counts only if its node is not -1, the edge carries all
                // distanceCode bits and its owner's iffMax reaches 2147483547; over a zero-cost
                // edge it must also be non-delayed.
                if (vt2.node != -1 && (edge.graphIds & opt2.distanceCode) == opt2.distanceCode
                        && vt2.owner.iffMax >= 2147483547 && (edge.cost != 0 || !vt2.delayed)) {
                    final int at2 = vt2.owner.fIndex;
                    final int ct2 = vt2.owner.level;
                    // A predecessor with the vertex's own owner adds no candidate itself, but its
                    // list is still merged.
                    if (at2 != ac || ct2 != cc) {
                        // Only a positive-cost edge makes the predecessor's owner a candidate,
                        // with cost equal to the predecessor's end.
                        if (edge.cost > 0) {
                            // Key bit is symbol + 16 * kind, so keys stay distinct only for
                            // symbols 0..15 and kinds 0 and 1.
                            if ((mask & (1 << (at2 + (ct2 << 4)))) != 0) {
                                // The bit is set only after a matching candidate was acquired, so
                                // this walk always finds it before the list ends.
                                Node n5 = candidateList.head;
                                while (true) {
                                    if (((Candidate) n5.value).symbol != at2 || ((Candidate) n5.value).kind != ct2) {
                                        n5 = n5.getNext();
                                        continue;
                                    }
                                    // Keep the larger cost and add only the increase to the level
                                    // sum, so counts8 stays the sum of per-key maxima.
                                    if (((Candidate) n5.value).cost < vt2.end) {
                                        counts8[ct2] += vt2.end
                                                - ((Candidate) n5.value).cost;
                                        ((Candidate) n5.value).cost = vt2.end;
                                    }
                                    break;
                                }
                            } else {
                                mask |= 1 << (at2 + (ct2 << 4));
                                final Node n6 = candidateList.acquire();
                                ((Candidate) n6.value).kind = ct2;
                                ((Candidate) n6.value).symbol = at2;
                                ((Candidate) n6.value).cost = vt2.end;
                                counts8[((Candidate) n6.value).kind] += ((Candidate) n6.value).cost;
                            }
                        }
                    }
                    // Merge the candidates already collected for the predecessor
                    neighborList = opt2.startLists[vt2.node];
                    // A predecessor not yet processed in this sweep still has the empty list left
                    // by the clear at the start.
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
            final int ck = BoardConstants.opposite[cc];
            // The larger sum decides, with ties going to the vertex's own level. For the own
            // level, earliest becomes 2 * sum + cc, and only for a positive sum; the {6, 6}
            // example at level 0 gives 12. For the other level, earliest becomes 2 * sum - cc;
            // level 1 with {4, 2} gives 7.
            if (counts8[cc] >= counts8[ck]) {
                // The bound only rises; a smaller value leaves earliest untouched.
                if (counts8[cc] > 0 && vertex2.earliest < (counts8[cc] << 1) + 0 + cc) {
                    vertex2.earliest = (counts8[cc] << 1) + 0 + cc;
                    // A rejection by costModel ends the sweep, and optimize returns -1.
                    if (!costModel.propagateEarliest(vertex2)) {
                        success = false;
                    } else {
                        modified = 1;
                    }
                }
            } else if (vertex2.earliest < (counts8[ck] << 1) - 0 - cc) {
                vertex2.earliest = (counts8[ck] << 1) - 0 - cc;
                if (!costModel.propagateEarliest(vertex2)) {
                    success = false;
                } else {
                    modified = 1;
                }
            }
            if (!success) {
                break;
            }
            // Recording the owner as used lets entries whose marks name it become ready; the
            // delayed flag and the level pick the mask, as in the readiness test.
            if (vertex.delayed) {
                if (vertex.owner.level == 0) {
                    usedMaskA |= 1L << vertex.owner.cost;
                } else {
                    usedMaskC |= 1L << vertex.owner.cost;
                }
            } else if (vertex.owner.level == 0) {
                usedMaskB |= 1L << (vertex.owner.cost);
            } else {
                usedMaskD |= 1L << (vertex.owner.cost);
            }
            // Moves the same queue slot along the next chain, skipping arcs whose owner's iffMax
            // is below 2147483547.
            if (vertex.next != null && vertex.next.node != -1) {
                Arc2 vertex_pointer = vertex;
                while ((vertex = vertex_pointer.next).owner.iffMax < 2147483547) {
                    vertex_pointer = vertex;
                }
                ((NodeHolder) n2.value).setValue(vertex);
            } else {
                // Chain exhausted: take the following entry before removing this one, so the scan
                // continues from there.
                Link n8 = n2.nextOrHead();
                n2.remove();
                n2 = n8;
            }
        }
        if (!success) {
            return -1;
        }
        usedMaskA = 0L;
        usedMaskB = 0L;
        usedMaskC = 0L;
        usedMaskD = 0L;
        nodeQueue.clear();
        for (int j = 0; j <= 15; ++j) {
            final Spp sppA = (Spp) params.squares[0][j].tail().value;
            if (sppA.forwardArcs.node != -1) {
                ((NodeHolder) nodeQueue.acquire().value).setValue(sppA.forwardArcs);
            }
            final Spp sppB = (Spp) params.squares[1][j].tail().value;
            if (sppB.forwardArcs.node != -1) {
                ((NodeHolder) nodeQueue.acquire().value).setValue(sppB.forwardArcs);
            }
        }
        success = true;
        modified = 0;
        n2 = nodeQueue.head;
        // Backward sweep: lowers the latest bounds
        while (!nodeQueue.isEmpty()) {
            final Link n3 = n2;
            Arc2 vertex;
            while (true) {
                vertex = (Arc2) ((NodeHolder) n2.value).getValue();
                // Same readiness rule as the forward sweep, but on neighborMarks instead of
                // ownMarks.
                if (vertex.owner.level == 0) {
                    //Check if this node is available
                    bc = (vertex.neighborMarks.ownArrivals.bits & ~usedMaskA) | (vertex.neighborMarks.ownDepartures.bits & ~usedMaskB)
                            | (vertex.neighborMarks.oppArrivals.bits & ~usedMaskC) | (vertex.neighborMarks.oppDepartures.bits & ~usedMaskD);
                } else {
                    //Check if this node is available
                    bc = (vertex.neighborMarks.ownArrivals.bits & ~usedMaskC) | (vertex.neighborMarks.ownDepartures.bits & ~usedMaskD)
                            | (vertex.neighborMarks.oppArrivals.bits & ~usedMaskA) | (vertex.neighborMarks.oppDepartures.bits & ~usedMaskB);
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

            final Arc2 vertex2 = (Arc2) ((NodeHolder) n2.value).getValue();
            final PathOptimizer opt2 = this;
            CandidateList2 candidateList;
            CandidateList2 neighborList;
            Link n4;
            int mask;
            int[] counts8;
            final int cc2 = vertex2.owner.level;
            final int ac2 = vertex2.owner.fIndex;
            candidateList = opt2.endLists[vertex2.node];
            candidateList.clear();
            // counts8 is fresh for each vertex, and its own level starts at the vertex's count.
            for (n4 = vertex2.outArcs().head, mask = 0, counts8 = new int[2], counts8[cc2] = vertex2.count; n4 != null; n4 = n4.getNext()) {
                final Arc edge = (Arc) n4.value;
                final Arc2 vt2 = edge.to;
                // Mirrors the forward filter, except that a zero-cost edge qualifies only when the
                // successor is delayed.
                if (vt2.node != -1 && (edge.graphIds & opt2.distanceCode) == opt2.distanceCode
                        && vt2.owner.iffMax >= 2147483547 && (edge.cost != 0 || vt2.delayed)) {
                    final int at2 = vt2.owner.fIndex;
                    final int ct2 = vt2.owner.level;
                    if (at2 != ac2 || ct2 != cc2) {
                        if (edge.cost > 0) {
                            // Cost is the successor's count plus one. It is count alone when
                            // fIndex 2 meets stepCounts 4 or fIndex 3 meets stepCounts 2, together
                            // with a null prev.prev, or with delayed and a null prev.prev.prev.
                            // Example: fIndex 2, stepCounts 4, count 3 and no prev.prev give 3;
                            // fIndex 1 gives 4.
                            final int cost = ((at2 != 2 || opt2.stepCounts[ct2] != 4)
                                    && (at2 != 3 || opt2.stepCounts[ct2] != 2)
                                    || (vt2.prev.prev != null
                                    && (!vt2.delayed
                                    || vt2.prev.prev.prev
                                    != null))) ? (vt2.count + 1) : vt2.count;
                            // An existing key is raised to the larger cost, and only the increase
                            // is added to its level sum.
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
                    neighborList = opt2.endLists[vt2.node];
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
            // The larger sum decides, with ties going to the own level, and the base comes from
            // distanceTable.context.pairs of that level. For the own level, latest becomes
            // pairs[cc2] - 2 * sum; for the other, pairs[ck] + 1 - 2 * sum. Example: pairs[cc2] 20
            // with a winning own sum of 4 gives 12, applied only if latest is higher.
            if (counts8[cc2] >= counts8[ck]) {
                final int highestEarliestMate = opt2.distanceTable.context.pairs[cc2];
                if (vertex2.latest > highestEarliestMate - (counts8[cc2] << 1)) {
                    vertex2.latest = highestEarliestMate - (counts8[cc2] << 1);
                    // Unlike the forward sweep, a rejection returns -1 at once rather than
                    // breaking out.
                    if (!costModel.propagateLatest(vertex2)) {
                        return -1;
                    }
                    modified = 1;
                }
            } else {
                final int highestEarliestMate = opt2.distanceTable.context.pairs[ck];
                if (vertex2.latest > highestEarliestMate + 1 - (counts8[ck] << 1)) {
                    vertex2.latest = highestEarliestMate + 1 - (counts8[ck] << 1);
                    if (!costModel.propagateLatest(vertex2)) {
                        return -1;
                    }
                    modified = 1;
                }
            }
            if (vertex.delayed) {
                if (vertex.owner.level == 0) {
                    usedMaskA |= 1L << vertex.owner.cost;
                } else {
                    usedMaskC |= 1L << vertex.owner.cost;
                }
            } else if (vertex.owner.level == 0) {
                usedMaskB |= 1L << vertex.owner.cost;
            } else {
                usedMaskD |= 1L << vertex.owner.cost;
            }
            // Mirrors the forward advance, walking the prev chain and skipping owners whose iffMax
            // is below 2147483547.
            if (vertex.prev != null && vertex.prev.node != -1) {
                Arc2 vertex_pointer = vertex;
                while ((vertex = vertex_pointer.prev).owner.iffMax < 2147483547) {
                    vertex_pointer = vertex;
                }
                ((NodeHolder) n2.value).setValue(vertex);
            } else {
                Link n8 = n2.nextOrHead();
                n2.remove();
                n2 = n8;
            }
        }
        if (!success) {
            return -1;
        }
        // Only a changed latest bound yields 1; raised earliest bounds alone give 0.
        if (modified == 0) {
            return 0;
        }
        return 1;
    }
}
