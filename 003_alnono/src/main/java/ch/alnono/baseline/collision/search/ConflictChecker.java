/*
 * Builds one 64-bit square set per level from both sides' routes, then uses these sets to widen
 * square masks stored on route nodes. resolveConflicts first clears the per-level sets and refills
 * them from the 16 route slots of each side. When the expensive mode applies, it intersects the
 * levels from each uncaptured moving route's last node onward and widens that node's cooking mask.
 * It then walks pairs of qualifying nodes on each route, asks an attack table for a count, and
 * either fails, files an analysis request, or adds squares to an allowed set. buildMask and
 * buildBlockMask turn bit positions of a side's move-node table into square bits.
 */
package ch.alnono.baseline.collision.search;

import ch.alnono.chess.feature.FeaturePoint;
import ch.alnono.commons.BoardConstants;
import ch.alnono.commons.indexed.Node;
import ch.alnono.commons.indexed.bits.Bitboard;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.search.Position;
import ch.alnono.analysis.frame.AdditionalLandmarkSquareRequest;
import ch.alnono.analysis.frame.AnalysisStack;
import ch.alnono.protection.plan.ProtectionPattern;
import ch.alnono.analysis.cache2.AttackPosition;
import ch.alnono.solver.graph.SppNode;
import ch.alnono.flow.graph.BitSet256;
import ch.alnono.engine.strategy.state.path.PssNode;

import java.util.List;

/// Builds per-level square masks from the routes and uses them to widen or add protected sequences.
public final class ConflictChecker {
    private final AlnonoParameters parameters;
    private final Position graph;
    private final AnalysisStack cache;

    /// One square mask per level.
    private final Bitboard[] states;
    /**
     * Supplies firstColorSet and secondColorSet, which both passes combine with node edge sets.
     */
    private final BaselineCollisionIndex bounds;

    public ConflictChecker(AlnonoParameters parameters, Position graph, AnalysisStack cache, final BaselineCollisionIndex bounds) {
        this.parameters = parameters;
        this.graph = graph;
        this.cache = cache;
        // Every loop over levels is clipped to this length, so levels past the geometry size are
        // never written.
        this.states = new Bitboard[graph.config.geometry.size];
        this.bounds = bounds;

        // The array is filled once here; later calls only reset each slot's bits, so the slots are
        // never reallocated.
        for (int i = 0; i < states.length; i++) {
            states[i] = Bitboard.empty();
        }
    }

    /// Returns -1 or -2 when the last pass fails or changes something, otherwise the result of the
    /// expensive pass (0 or -2).
    public final int resolveConflicts() {
        // Sets from an earlier call would otherwise leak into this one.
        for (int s = 0; s < states.length; s++) {
            states[s].bits = 0;
        }

        for (int side = 0; side <= 1; side++) {
            // issueCheck starts true only for slots 0 to 7, and only when this side's count is
            // above 1.
            boolean extraQueens = graph.counts[side] > 1;

            for (int sq = 0; sq <= 15; sq++) {
                RouteNode node = graph.squares[side][sq];
                boolean issueCheck = extraQueens && sq < 8;
                boolean isPromotion = node.getTrack() < 0;

                // Routes with more than one node, or with a negative track, mark levels node by
                // node; single-node routes with a non-negative track go to the else branch.
                if (node.getFirst() != node.getLast() || isPromotion) {

                    for (Node p = node.getFirst(); p != null; p = p.getNext()) {

                        // Once a node with promotion 2 is passed, issueCheck follows extraQueens
                        // for it and every later node, even in slots 8 to 15.
                        if (((SppNode) p.value).promotion == 2) {
                            issueCheck = extraQueens;
                        }

                        // Nodes with iffMax below the threshold are skipped, and so is the route's
                        // last node unless the track is negative.
                        if (((SppNode) p.value).iffMax < 2147483547 || p.getNext() == null && !isPromotion) {
                            continue;
                        }

                        // minimum is the forward level, or the side when there is no forward edge.
                        // maximum is the backward edgeCount, else forward edgeCount + 2 (or the
                        // side) when issueCheck holds, else 1000, which the loop clips. Example:
                        // forward level 3, no backward edge, issueCheck false: levels 3 through
                        // states.length - 1 get the bit.
                        int minimum = ((SppNode) p.value).forwardEdges.index != -1 ? ((SppNode) p.value).forwardEdges.level : side;
                        int maximum = ((SppNode) p.value).backwardEdges.index != -1 ?
                                ((SppNode) p.value).backwardEdges.edgeCount : (issueCheck ? (((SppNode) p.value).forwardEdges.index != -1 ? ((SppNode) p.value).forwardEdges.edgeCount + 2 : side) : 1000);

                        if (minimum <= maximum) {
                            for (int m = minimum; m < maximum && m < states.length; m++) {
                                // The node's variant picks the bit; a long shift uses only the low
                                // six bits of its distance.
                                states[m].bits |= (1L << ((SppNode) p.value).variant);
                            }
                        }
                    }
                } else if (sq >= 8 || !issueCheck || sq == 4 && graph.config.sides[side].freeFour
                        || sq == 5 && graph.config.sides[side].freeFive) {
                    // Reached when the route is a single node with a non-negative track, and
                    // either the slot is 8 or higher, issueCheck is false, or slot 4 or 5 has its
                    // free flag. The track indexes the opposing route.
                    int oppositeSide = BoardConstants.oppositeSide[side];
                    RouteNode tail = graph.squares[oppositeSide][node.getTrack()];
                    // The walk starts after the opposing head and has no null check, so that route
                    // must hold a node whose xIndex equals this slot.
                    Node q = tail.getFirst().getNext();
                    // theType switches to the promoted type when a promotion-2 node is stepped
                    // onto, including the capturing node itself.
                    int theType = Symbol.baseTypes[tail.getIndex()];

                    /// Find the opponent's capture of this piece; a promotion on the way switches to the promoted type.
                    while (((SppNode) q.value).xIndex != sq) {
                        q = q.getNext();
                        if (((SppNode) q.value).promotion == 2) {
                            theType = Symbol.promotionTypes[tail.getIndex()];
                        }
                    }

                    // A capture that is not the opposing route's final node marks levels 0 up to
                    // its backward edgeCount minus one.
                    if (q.getNext() != null) {
                        for (int k = 0; k < ((SppNode) q.value).backwardEdges.edgeCount && k < states.length; k++) {
                            states[k].bits |= (1L << ((SppNode) q.value).variant);
                        }

                    } else if (tail.getTrack() < 0 && (theType == 6 || graph.counts[oppositeSide] <= 0)) {
                        // A capture that ends an opposing route with a negative track marks every
                        // level, but only when that route's type is 6 or the opposing count is at
                        // most 0.
                        for (int k = 0; k < states.length; k++) {
                            states[k].bits |= (1L << ((SppNode) q.value).variant);
                        }
                    }
                }
            }
        }

        // Stays 0 unless the expensive pass widens a mask.
        int status = 0;

        // The pass runs when the mode is "on", or when it is "default" and the rules limit is at
        // least 28.
        if (parameters.expensiveCollisionDetectionMode.equals("on")
                || parameters.expensiveCollisionDetectionMode.equals("default") && graph.config.geometry.rules.getLimit() >= 28) {
            Bitboard c = new Bitboard(0L);

            List<FeaturePoint> points = graph.generators[0].points;
            for (int p = 0; p < points.size(); p++) {
                FeaturePoint m = points.get(p);

                // Points are skipped when flag bit 0 is clear, when kind is 4, or when any bit of
                // mask 792 is set.
                if ((m.flags & 1) == 0 || m.getKind() == 4 || (m.flags & 792) != 0) {
                    continue;
                }
                RouteNode d = graph.squares[m.piece][m.pieceIndex];

                /// Only routes that move and end uncaptured are looked at.
                if (d.getFirst() == d.getLast() || d.getTrack() >= 0) {
                    continue;
                }
                SppNode lastNode = (SppNode) d.getLast().value;

                // With edgeCount at or past the last level, the intersection loop would not run
                // and would leave all ones.
                if (lastNode.forwardEdges.edgeCount >= states.length) {
                    continue;
                }
                // The intersection starts from all ones and keeps only the squares present on
                // every level from the last node's forward edgeCount to the end.
                c.bits = 0xffffffffffffffffL;

                for (int j = lastNode.forwardEdges.edgeCount; j < states.length; j++) {
                    c.bits &= states[j].bits;
                }
                // Words 0 and 2 of the blocked set are filtered by the second color set and
                // translated with side 0 and side 1.
                long betterBounds = (lastNode.forwardEdges.blocked.word0.bits & bounds.secondColorSet.word0.bits);
                long pivotBounds = (lastNode.forwardEdges.blocked.word2.bits & bounds.secondColorSet.word2.bits);

                if (betterBounds != 0x0L) {
                    c.bits |= buildMask(betterBounds, 0);
                }

                if (pivotBounds != 0x0L) {
                    c.bits |= buildMask(pivotBounds, 1);
                }

                /// Widen the mask only when the new bits contain the old ones.
                long betterBits = lastNode.cookingState.state.mask.bits;
                // Example: old 0b0101 and new 0b0111 store the new value and set status -2; new
                // 0b0011 drops bit 2, so nothing changes.
                if (betterBits != c.bits && (c.bits & betterBits) == betterBits) {
                    lastNode.cookingState.state.mask.bits = c.bits;
                    status = -2;
                }
            }
        }
        // This pass always runs; it can return early and override status.
        Bitboard c = Bitboard.empty();
        for (int side = 0; side <= 1; side++) {
            for (int sq = 0; sq <= 15; sq++) {
                RouteNode node = graph.squares[side][sq];

                if (node.getFirst() == node.getLast()) {
                    continue;
                }
                // Route indices 8 to 15 are not examined.
                int theType = node.getIndex();

                if (theType >= 8 && theType <= 15) {
                    continue;
                }
                // The walk resumes at the route's current node when one is set, otherwise at the
                // head.
                Node p = node.current != null ? node.current : node.getFirst();

                // The attack table is chosen by the promoted type of the route index, on this
                // side's generator.
                int captureType = Symbol.promotionTypes[theType];

                AttackPosition table = graph.generators[side].attackTables[captureType];

                // q holds the previous node with iffMax at or above the threshold, and p scans
                // forward. The first qualifying node only seeds q, so each check compares two
                // consecutive qualifying nodes.
                for (Node q = null; p != null; p = p.getNext()) {
                    if (((SppNode) p.value).iffMax < 2147483547 || q == null) {
                        if (((SppNode) p.value).iffMax >= 2147483547) {
                            q = p;
                        }
                        continue;
                    }

                    // A q with flag bit 2 is not checked; the scan moves on from p.
                    if ((((SppNode) q.value).flags & 2) != 0) {
                        q = p;
                        continue;
                    }

                    // A step that starts at the route head is skipped for these four route
                    // indices.
                    if (q.getPrevious() == null && (theType == 0x18 || theType == 0x19 || theType == 0x1e || theType == 0x1f)) {
                        q = p;
                        continue;
                    }
                    // The levels run from q's backward edgeCount to p's forward level.
                    int l = ((SppNode) q.value).backwardEdges.edgeCount;
                    int u = ((SppNode) p.value).forwardEdges.level;

                    /// Squares that are set on every level between the two nodes.
                    c.bits = 0xffffffffffffffffL;

                    // The bounds are inclusive; if l is above u the mask stays all ones. The
                    // upper bound is clipped to the mask array here.
                    for (int k = l; k <= u && k < states.length; k++) {
                        c.bits &= states[k].bits;
                    }

                    // q's blocked words and p's candidate words are paired with the color sets,
                    // words 0 and 1 for side 0 and words 2 and 3 for side 1, then translated by
                    // buildBlockMask.
                    BitSet256 rn = ((SppNode) q.value).backwardEdges.blocked;
                    BitSet256 pn = ((SppNode) p.value).forwardEdges.candidates;
                    BitSet256 rs = bounds.firstColorSet;
                    BitSet256 ps = bounds.secondColorSet;

                    if (!rn.isEmpty() || !pn.isEmpty()) {
                        long rm = (rn.word0.bits & pn.word1.bits) | (rs.word1.bits & pn.word1.bits) | (rn.word0.bits & ps.word0.bits);
                        long pm = (rn.word2.bits & pn.word3.bits) | (rs.word3.bits & pn.word3.bits) | (rn.word2.bits & ps.word2.bits);
                        long i = 0;
                        if (rm != 0x0L) {
                            i |= buildBlockMask(rm, 0);
                        }

                        if (pm != 0x0L) {
                            i |= buildBlockMask(pm, 1);
                        }
                        c.bits |= i;
                    }

                    /// The start and end squares of the step are excluded.
                    int rf = ((SppNode) q.value).variant;
                    int pf = ((SppNode) p.value).variant;
                    c.bits &= ~((1L << rf) | (1L << pf));

                    if (c.bits != 0x0) {
                        long w = c.bits;

                        // Squares already allowed on q are added to the search mask.
                        if (((SppNode) q.value).cookingState != null) {
                            w |= ((SppNode) q.value).cookingState.state.allowed.bits;
                        }
                        // The last-step flag is true only when p ends a route with a negative
                        // track; q's level distance to p is subtracted from the table result.
                        int e = table.searchAt(rf, pf, w, p.getNext() == null && node.getTrack() < 0, 0L, table.squareBuffers[rf][pf]) - ((SppNode) q.value).levelDistance(((SppNode) p.value));

                        // A result above this side's count fails the whole call at once.
                        if (e > graph.counts[side]) {
                            return -1;
                        }

                        // Both outcomes return, so at most one node changes per call.
                        if (e > 0) {

                            if (((SppNode) q.value).cookingState == null) {
                                SppNode n = (SppNode) q.value;
                                // The mask is copied into a final local so the lambda can capture
                                // it.
                                final long fi = w;

                                int piece = n.typeIndex;
                                int pieceSide = n.level;
                                AdditionalLandmarkSquareRequest request = cache.frameHolder.frame.newRequest();
                                // The request uses q's node level as the side and its typeIndex as
                                // the piece.
                                request.set(pieceSide, piece, ProtectionPattern.findSppOnPath(graph.squares[pieceSide][piece], n, graph.info), n.variant);

                                /// Commit with the extra squares added, then restore them.
                                cache.analyze(() -> {
                                    PssNode k = ProtectionPattern.findAddPss(request, graph.info);
                                    // The old allowed bits must be saved before the OR so they can
                                    // be put back after commit.
                                    long j = k.state.allowed.bits;
                                    k.state.allowed.bits |= fi;
                                    cache.board.commit();

                                    k.state.allowed.bits = j;
                                });
                                return -1;
                            }
                            ((SppNode) q.value).cookingState.state.allowed.bits |= w;
                            // q already had a cooking state, so its allowed set was widened in
                            // place.
                            return -2;
                        }
                    }
                    q = p;
                }
            }
        }

        // No pair triggered a return, so the result is the expensive pass's 0 or -2.
        return status;
    }

    /**
     * Each set bit is an index into the side's move-node table. A node adds its variant only if
     * its route's track is negative and either the side's count is below 2 or the route promotes
     * to type 6. Example: bits 0b100 checks only nodes[2].
     */
    private long buildMask(long bits, int side) {
        long mask = 0;

        for (int pos = 0; pos < 64; pos++) {
            if ((bits & (1L << pos)) != 0) {
                SppNode b = graph.moves[side].nodes[pos];
                RouteNode route = graph.squares[side][b.typeIndex];

                if (graph.counts[side] < 2 || Symbol.promotionTypes[route.getIndex()] == 6) {
                    if (route.getTrack() < 0) {
                        mask |= (1L << b.variant);
                    }
                }
            }
        }
        return mask;
    }

    /**
     * A node adds its variant when it has a backward edge, or when the side's count is below 2 and
     * its route's track is negative.
     */
    private long buildBlockMask(long bits, int side) {
        long mask = 0;

        for (int v = 0; v < 64; v++) {
            if ((bits & (1L << v)) != 0) {
                SppNode b = graph.moves[side].nodes[v];
                if (b.backwardEdges.index != -1 || (graph.counts[side] < 2 && graph.squares[side][b.typeIndex].getTrack() < 0)) {
                    mask |= (1L << b.variant);
                }
            }
        }
        return mask;
    }
}
