/*
 * Scans the circuits that SccFinder finds over the position's two move pools and sorts each
 * circuit's edges against a mask derived from the two side counts. A circuit with exactly one edge
 * outside the mask, or a five-edge circuit of one specific shape, may write a change record into
 * the planner's current frame, and computeCluster then returns at once. A four-edge circuit of
 * another shape is instead captured in the BundleFiller's pending snapshot, which emitPending
 * plays later and resetFiller marks as not ready.
 */
package ch.alnono.schedule.cluster;

import ch.alnono.commons.bitboards.Blockers;
import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.board.Geometry;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.search.graph.Classifier;
import ch.alnono.search.graph.Spp;
import ch.alnono.solver.core.model.graph.arcs.Arc2;
import ch.alnono.solver.core.model.graph.arcs.Link;
import ch.alnono.analysis.cache2.AttackPosition;
import ch.alnono.trellis.Move;
import ch.alnono.trellis.Position;
import ch.alnono.b.a.b.search2.Line;
import ch.alnono.b.a.b.search.ChangeRecord;
import ch.alnono.b.a.b.search.FrameStack;
import ch.alnono.pss.state.PssState;

import java.util.List;

/**
 * Detects and manages chain circuits.
 */
public final class Scheduler {
    /**
     * Constructs a new {@code Scheduler} for the specified position and planner.
     *
     * @param position shared position state.
     * @param planner  planner for applying moves.
     */
    public Scheduler(Position position, FrameStack planner) {
        this.position = position;
        // The finder's graph uses moves[0] as the forward pool and moves[1] as the backward pool,
        // and findSccs rebuilds it on every call.
        this.graph = new SccFinder(position.moves[0], position.moves[1]);
        this.planner = planner;
        // The filler shares this position and planner, so a captured snapshot is played against
        // the state at the time of emitPending, not at the time of capture.
        this.bundler = new BundleFiller(position, planner);
    }

    /**
     * Marks the pending snapshot of the filler as no longer ready.
     */
    public final void resetFiller() {
        // Only clears the ready flag; the captured edge and node stay referenced until the next
        // capture overwrites them.
        this.bundler.reset();
    }

    /**
     * Examines the circuits of the graph and plans moves that break them.
     *
     * <p>Circuits of a particular shape are handed to the {@link BundleFiller}.</p>
     *
     * @return {@code -2} after planning a move, {@code -1} when a circuit was rejected, {@code 0} otherwise.
     */
    public final int computeCluster() {
        // Each edge's graphIds is tested against this mask; an edge with no common bit counts as
        // outside the mask below.
        final int any = Classifier.lookupIndex(this.position.counts[0], this.position.counts[1]);
        // Each element is one circuit, a list of Link edges in path order, whose last edge closes
        // back to the start vertex.
        final List scc = graph.findSccs();
        for (int i = 0; i < scc.size(); i++) {
            final List cluster = (List) scc.get(i);
            // count tallies the edges inside the mask, mask collects the files of edge sources,
            // fixedCount and umstimmen track bounded sources, cand holds the zero-cost candidate
            // edge, and tet holds the first edge outside the mask.
            int count = 0;
            int mask = 0;
            Link tet = null;
            boolean critical = false;
            Link cand = null;
            boolean singleMuckle = false;
            Spp umstimmen = null;
            int fixedCount = 0;
            boolean hasDelayed = false;
            for (int j = 0; j < cluster.size(); j++) {
                final Link edge = (Link) cluster.get(j);
                if ((edge.graphIds & any) != 0) {
                    count++;
                }
                /* collecting the files in the circuit */
                mask |= 1 << edge.from.castleMaskA.fIndex;

                // An iffMax at or above Integer.MAX_VALUE - 100 is treated as unbounded
                // throughout; umstimmen keeps the first bounded source in circuit order.
                if (edge.from.castleMaskA.iffMax < Integer.MAX_VALUE - 100) {
                    if (umstimmen == null) {
                        umstimmen = edge.from.castleMaskA;
                    }
                    fixedCount++;
                }

                // singleMuckle ends true only if exactly one edge meets all five conditions; a
                // second match clears it while cand keeps the first match.
                if (edge.cost == 0 && edge.from.delayed && (edge.graphIds & any) == 0 && edge.from.castleMaskA.iffMax >= Integer.MAX_VALUE - 100 && edge.to.castleMaskA.chain != null) {
                    if (cand == null) {
                        cand = edge;
                        singleMuckle = true;
                    } else {
                        singleMuckle = false;
                    }
                }
                // The first outside edge becomes tet and sets critical; any later outside edge
                // clears critical, so single-edge planning runs only when exactly one edge lies
                // outside the mask.
                if ((edge.graphIds & any) == 0) {
                    if (tet != null) {
                        /* more than one edge outside the mask: check five-edge circuits */
                        if (cluster.size() == 5 && (this.position.counts[0] <= 1 || this.position.counts[1] <= 1)) {
                            // These are sentinels for the start edge of the five-edge pattern, and
                            // stop stays -1 when no edge matches.
                            int stop = -1;
                            int selfOpp = -3;
                            int ccwFile = -3;
                            int pawnOff = 2;
                            for (int x = 0; x < cluster.size(); x++) {
                                final Link opp = (Link) cluster.get(x);
                                final Spp B = opp.from.castleMaskA;
                                final Spp C = opp.to.castleMaskA;
                                // The loop takes the first edge that goes from a non-delayed node
                                // on file 6 or 7 at distance 1 to a delayed node on the same
                                // square, on file 8 or above, on its level's offset start rank,
                                // and whose side count is at most one.
                                if (!opp.from.delayed && opp.to.delayed && B.square == C.square && (B.fIndex == 6 || B.fIndex == 7)
                                        && B.distance == 1 && C.fIndex >= 8 && BoardTables.ranks[C.square] == Geometry.startRank[C.level] + Geometry.offset[C.level]) {
                                    if (opp.to.next.next.node == -1) {
                                        if (this.position.counts[B.level] <= 1) {
                                            stop = x;
                                            selfOpp = B.fIndex;
                                            ccwFile = C.fIndex;
                                            pawnOff = C.level;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (stop >= 0) {
                                // The remaining edges are read cyclically from stop; for example,
                                // stop 3 in a five-edge circuit gives index 4 for other, 0 for
                                // oderso and 1 for parity.
                                final Link other = (Link) cluster.get((stop + 1) % cluster.size());
                                final Spp B = other.to.castleMaskA;
                                if (!other.to.delayed && B.fIndex == ccwFile && BoardTables.ranks[B.square] == Geometry.startRank[B.level]) {
                                    final Link oderso = (Link) cluster.get((stop + 2) % cluster.size());
                                    final Spp D = oderso.to.castleMaskA;
                                    final Spp E = oderso.from.castleMaskA;
                                    // D must be non-delayed and lack status bit 2; it must also be
                                    // at distance 1 on the end rank of the start edge's level and
                                    // have E's square set in its mask entry.
                                    if (!oderso.to.delayed && (D.status & 2) == 0 && D.distance == 1 && BoardTables.ranks[D.square] == Geometry.endRank[pawnOff] && (BoardTables.masks[D.square] & (1L << E.square)) != 0 && this.position.counts[D.level] <= 1) {
                                        if (D.fIndex == 2 || D.fIndex == 3 || D.fIndex == 4 || D.fIndex == 5) {
                                            if (Blockers.aligned[D.square][oderso.to.prev.castleMaskA.square][E.square]) {
                                                final Link parity = (Link) cluster.get((stop + 3) % cluster.size());
                                                final Spp F = parity.to.castleMaskA;
                                                // The pattern closes when the third edge after the
                                                // start reaches a delayed node on the start file, on
                                                // D's square.
                                                if (parity.to.delayed && F.fIndex == selfOpp && F.square == D.square) {
                                                    if (D.iffMax >= Integer.MAX_VALUE - 100 && oderso.to.prev.castleMaskA.iffMax >= Integer.MAX_VALUE - 100) {
                                                        // When both D and its predecessor are unbounded, the
                                                        // circuit is rejected with -1 and no later circuit
                                                        // is scanned.
                                                        return -1;
                                                    }
                                                    if (D.iffMax == 0 && oderso.to.prev.castleMaskA.iffMax >= Integer.MAX_VALUE - 100) {
                                                        // When D's iffMax is exactly 0, the next state on
                                                        // D's slot gets a subtract record that adds D's
                                                        // square bit to the history's cost; other iffMax
                                                        // values fall through.
                                                        final PssState state = Move.findNextPss(this.position.slots[D.level][D.fIndex], D, this.position.state.current);
                                                        final ChangeRecord slot = this.planner.state.frame.nextChangeRecord();
                                                        slot.setSubtractValue(state.history, (state.history.cost() | (1L << D.square)));

                                                        return -2; // planning
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // This continue only moves on to the next edge; tet keeps the first
                        // outside edge.
                        critical = false;
                        continue;
                    }
                    tet = edge;
                    critical = true;
                } else {
                    // Set whenever an edge lies inside the mask.
                    hasDelayed = true;
                }
            }
            if (critical) {
                final Arc2 pink = tet.to;
                final Arc2 nuance = tet.from;
                final Spp brown = pink.castleMaskA;
                final Spp armee = nuance.castleMaskA;
                final int fIndex = brown.fIndex;
                final int level = brown.level;
                final int armyValue = armee.level;
                final int fIndex2 = armee.fIndex;
                // A delayed source ends planning for this circuit, but the circuit may still be
                // captured below.
                if (nuance.delayed) {
                    // nothing to plan
                } else if (!pink.delayed && level == armyValue && (brown.status & 2) == 0 && brown.chain != null
                        && nuance.next.node == -1 && (fIndex2 >= 8 || this.position.counts[armyValue] < 2)) {
                    // Low values 24, 25, 30 and 31 are skipped unless pink has a next node whose
                    // number is not -1.
                    final Line v = this.position.slots[level][fIndex];
                    final int x = v.getLow();
                    boolean giant = pink.next != null && pink.next.node != -1;
                    if (giant || x != 24 && x != 25 && x != 30 && x != 31) {
                        // Kinds 2 and 3 select the attack table through the alternate encoding,
                        // and all other kinds use the primary encoding, the same rule BundleFiller
                        // applies.
                        final int hOffset = (brown.kind == 2 || brown.kind == 3) ? Encoding.alternateIndex[v.getLow()] : Encoding.primaryIndex[v.getLow()];
                        final AttackPosition algus = this.position.generators[level].tables[hOffset];
                        final boolean lemon = pink.prev.prev == null && Move.isChainableLine(v.getSecond(), v, this.position);
                        final long squares = brown.chain.history.squareMask() | 1L << armee.square;
                        final long opel = brown.chain.history.cost();
                        final boolean gross = v.getDepth() < 0;
                        final int jucken = algus.searchAt(brown.square, pink.prev.castleMaskA.square, squares, lemon, gross, opel, brown.distance);
                        if (jucken > brown.distance) {
                            // With distance 2, a result of 5 and an unbounded predecessor, deegen
                            // is 3; a bounded predecessor gives 1. If counts[level] is below
                            // deegen, the circuit is rejected.
                            int deegen = pink.prev.castleMaskA.iffMax >= Integer.MAX_VALUE - 100 ? jucken - brown.distance : 1;

                            if (this.position.counts[level] < deegen) {
                                return -1;
                            }
                            final ChangeRecord nahrung = this.planner.state.frame.nextChangeRecord();
                            // The replace record goes into the planner's current frame, and
                            // returning -2 means no later circuit is examined.
                            nahrung.setReplace(brown.chain.history, level, deegen);
                            return -2; // planning
                        }
                    }
                }
            }
            // Capture needs a four-edge circuit over exactly two files, one bounded source, at
            // least one edge inside the mask and exactly one candidate; a later qualifying circuit
            // overwrites an earlier capture.
            if (singleMuckle && hasDelayed && fixedCount == 1 && count > 0 && cluster.size() == 4 && Integer.bitCount(mask) == 2) {
                this.bundler.pending.capture(cluster, cand, umstimmen);
            }
        }
        // Reached when no circuit planned or rejected anything, including when there are no
        // circuits; a capture may still have been made.
        return 0;
    }

    /**
     * Emits the pending snapshot of the filler.
     *
     * @return {@code true} if a snapshot was pending.
     */
    public final boolean emitPending() {
        // Returns false without acting when no snapshot is ready; flush leaves the flag set, so
        // repeated calls replay it until resetFiller.
        return this.bundler.flush();
    }

    // the names TorrentEngine runs the scheduler by (its request checker)
    public final void reset() {
        // Same as resetFiller.
        resetFiller();
    }

    public final int checkRequests() {
        // Same as computeCluster, with its -2, -1 and 0 codes.
        return computeCluster();
    }

    public final boolean verifyRequests() {
        // Same as emitPending.
        return emitPending();
    }

    /**
     * Shared position state.
     */
    private final Position position;

    /**
     * Planner applying moves.
     */
    private final FrameStack planner;

    /**
     * Finder of the circuits of the graph.
     */
    private final SccFinder graph;

    /**
     * Emitter of captured snapshots.
     */
    private final BundleFiller bundler;
}
