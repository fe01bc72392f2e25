/*
 * Finds lines that must cross node bits held by other lines and queues changes that widen the
 * squares a state history must cover. resolveConflicts first rebuilds one bitboard per step
 * holding the gIndex bits held at that step. In the costly mode it then widens the histories of
 * lines from the first generator's assignment list. Finally it walks each line's segments and
 * prices the detour around bits held for the whole segment. The bitboards persist across calls and
 * are cleared at the start of each call.
 */
package ch.alnono.b.a.b.search2;

import ch.alnono.baseline.collision.search.BaselineCollisionIndex;
import ch.alnono.flow.graph.BitSet256;
import ch.alnono.commons.Indexes;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.commons.lists.Link;
import ch.alnono.commons.indexed.bits.Bitboard;
import ch.alnono.analysis.cache2.AttackPosition;
import ch.alnono.search.graph.Spp;
import ch.alnono.solver.core.model.graph.arcs.Arc2;
import ch.alnono.trellis.Move;
import ch.alnono.trellis.Position;
import ch.alnono.b.a.b.search.ChangeRecord;
import ch.alnono.b.a.b.search.FrameStack;
import ch.alnono.analysis.frame.AdditionalLandmarkSquareRequest;
import ch.alnono.pss.state.PssHistory;
import ch.alnono.pss.state.PssState;
import ch.alnono.pawns.forbidden.Assignment;

import java.util.List;

public final class ConflictResolver {
    private final FrameStack pool;
    private final Position state;
    /**
     * One bitboard per step, sized from state.context.context.size.
     */
    private final Bitboard[] bitsets;
    private final BaselineCollisionIndex ranges;
    private final AlnonoParameters params;

    public ConflictResolver(AlnonoParameters params, Position state, FrameStack pool, BaselineCollisionIndex ranges) {
        this.params = params;
        this.state = state;
        this.pool = pool;
        bitsets = new Bitboard[state.context.context.size];
        this.ranges = ranges;
        for (int i = 0; i < bitsets.length; i++) {
            bitsets[i] = Bitboard.initial();
        }
    }

    final public int resolveConflicts() {

        for (int step = 0; step < bitsets.length; ++step) {
            bitsets[step].bits = 0L;
        }

        // Mark, per step, the node bits that are held by each line
        for (int side = 0; side <= 1; ++side) {
            // With more than one count left, slots 0 to 7 are treated as early.
            boolean shortBranch = state.counts[side] > 1;

            for (int b = 0; b <= 15; ++b) {
                Line line = state.slots[side][b];
                boolean early = shortBranch && b < 8;
                boolean open = line.getHigh() < 0;

                Link p;
                // A line holding one link that is closed marks the node on the opposite line whose
                // hIndex (the captured piece) is b.
                if ((p = line.getFirst()) == line.getSecond() && !open) {
                    // Slots 8 to 15 always mark. Slots 0 to 7 mark only when not early, or when
                    // they are slot 4 or 5 and the matching left or right flag is set.
                    if (b >= 8 || !early || b == 4 && state.context.items[side].leftMatch
                            || b == 5 && state.context.items[side].rightMatch) {
                        int otherSide = Indexes.otherSides[side];
                        Line opposite;
                        Link node = (opposite = state.slots[otherSide][line.getHigh()]).getFirst().next();
                        int role = Encoding.pieceRoles[opposite.getLow()];

                        // Walks the opposite line from its second link to the link whose hIndex is
                        // b; a kind 2 link passed on the way switches role from the piece role to
                        // the piece kind.
                        while (((Spp) node.item).hIndex != b) {
                            if (((Spp) (node = node.next()).item).kind == 2) {
                                role = Encoding.pieceKinds[opposite.getLow()];
                            }
                        }

                        // A node that is not the last is held only up to its backward earliest
                        // step. A last node on an open opposite line is held at every step when
                        // role is 6 or the other side has no count left.
                        if (node.next() != null) {
                            for (int step = 0; step < ((Spp) node.item).backwardArcs.earliest && step < this.bitsets.length; ++step) {
                                this.bitsets[step].bits |= 1L << ((Spp) node.item).gIndex;
                            }
                        } else if (opposite.getHigh() < 0 && (role == 6 || state.counts[otherSide] <= 0)) {
                            for (int step = 0; step < bitsets.length; ++step) {
                                this.bitsets[step].bits |= 1L << ((Spp) node.item).gIndex;
                            }
                        }
                    }
                } else {
                    for (; p != null; p = p.next()) {
                        Spp item;
                        if ((item = (Spp) p.item).kind == 2) {
                            // From the first kind 2 link onward, early depends on the count alone,
                            // whatever the slot index.
                            early = shortBranch;
                        }

                        if (item.iffMax >= 2147483547 && (p.next() != null || open)) {
                            Arc2 forward;
                            // from is the forward latest step, or the side number without a
                            // forward arc. to is the backward earliest step; without one it is
                            // forward earliest plus 2 (or side) for early lines, else 1000, which
                            // the loop caps at bitsets.length. Example: side 1 with neither arc,
                            // not early, marks steps 1 to the last.
                            int from = (forward = item.forwardArcs).node != -1 ? forward.latest : side;
                            Arc2 backward;
                            int to = (backward = item.backwardArcs).node != -1 ? backward.earliest
                                    : (early ? (forward.node != -1 ? forward.earliest + 2 : side) : 1000);
                            if (from <= to) {
                                // Steps run from from up to but not including to; nothing is
                                // marked when from equals to.
                                for (int step = from; step < to && step < this.bitsets.length; ++step) {
                                    this.bitsets[step].bits |= 1L << item.gIndex;
                                }
                            }
                        }
                    }
                }
            }
        }

        int result = 0;

        // The costly pass runs when the mode is "on", or "default" with at least 28 half-moves.
        if (params.expensiveCollisionDetectionMode.equals("on") ||
                params.expensiveCollisionDetectionMode.equals("default") && state.context.context.halves >= 28) {

            int changed = 0;

            Bitboard free = new Bitboard(0L);
            List assignments = state.generators[0].moves;

            for (int i = 0; i < assignments.size(); ++i) {
                Assignment assignment;
                Line line;
                Spp last;
                // Only open lines with at least two links are widened, and only when flag bit 0 is
                // set, no 0x318 flag bit is set, the type is not 4 and the earliest arrival falls
                // within the step range.
                if (((assignment = (Assignment) assignments.get(i)).flags & 1) != 0 && assignment.type() != 4
                        && (assignment.flags & 0x318) == 0
                        && (line = state.slots[assignment.side][assignment.line]).getFirst() != line.getSecond()
                        && line.getHigh() < 0
                        && (last = (Spp) line.getSecond().item).forwardArcs.earliest < this.bitsets.length) {
                    // Starts full and is narrowed to bits held at every step from the earliest arrival
                    // onward.
                    free.bits = -1L;

                    for (int step = last.forwardArcs.earliest; step < this.bitsets.length; ++step) {
                        free.bits &= this.bitsets[step].bits;
                    }

                    // Out-arc bits in the first and third words that also lie in the second colour
                    // set are mapped to gIndex bits of sides 0 and 1 and added to the free set.
                    long primary = last.forwardArcs.outSet.word0.bits & this.ranges.secondColorSet.word0.bits;
                    long secondary = last.forwardArcs.outSet.word2.bits & this.ranges.secondColorSet.word2.bits;
                    if (primary != 0L) {
                        free.bits |= this.mapToSecondary(primary, 0);
                    }
                    if (secondary != 0L) {
                        free.bits |= this.mapToSecondary(secondary, 1);
                    }

                    long squares;
                    // A change is queued only when the free set strictly contains the history's
                    // squares; equal or incomparable sets leave it alone. Example: squares 0b0110
                    // with free 0b1110 queue 0b1110.
                    if ((squares = last.chain.history.squares.bits) != free.bits && (free.bits & squares) == squares) {
                        ChangeRecord changes;
                        (changes = this.pool.frame.context.getChanges()).setAddValue(last.chain.history, free.bits);
                        changed = -2;
                    }
                }
            }
            result = changed;
        }

        Bitboard span = Bitboard.initial();
        int side = 0;
        int outcome;

        search:
        while (true) {
            if (side > 1) {
                outcome = 0;
                break;
            }

            for (int b = 0; b <= 15; ++b) {
                Line line;
                int low;
                // Only lines with at least two links whose low value lies outside 8 to 15 are
                // walked, starting at the marker when there is one.
                if ((line = this.state.slots[side][b]).getFirst() != line.getSecond() && ((low = line.getLow()) < 8 || low > 15)) {
                    Link node = line.marker != null ? line.marker : line.getFirst();
                    int pieceKind = Encoding.pieceKinds[low];
                    AttackPosition board = state.generators[side].boards[pieceKind];
                    Link previous = null;
                    for (; node != null; node = node.next()) {
                        // A segment is priced between consecutive nodes passing the iffMax test,
                        // provided the earlier one has no flag 2 and is not the first link of a
                        // line whose low is 24, 25, 30 or 31.
                        if (((Spp) node.item).iffMax >= 2147483547 && previous != null
                                && (((Spp) previous.item).flags & 2) == 0
                                && (previous.previous() != null || low != 24 && low != 25 && low != 30 && low != 31)) {
                            int from = ((Spp) previous.item).backwardArcs.earliest;
                            int to = ((Spp) node.item).forwardArcs.latest;
                            // span keeps the bits held at every step from previous's backward
                            // earliest to node's forward latest, both included; if from exceeds to
                            // or the last step, nothing narrows it.
                            span.bits = -1L;

                            for (int step = from; step <= to && step < this.bitsets.length; ++step) {
                                span.bits &= this.bitsets[step].bits;
                            }

                            if (!((Spp) previous.item).backwardArcs.outSet.isEmpty() || !((Spp) node.item).forwardArcs.inSet.isEmpty()) {
                                BitSet256 outSet = ((Spp) previous.item).backwardArcs.outSet;
                                BitSet256 inSet = ((Spp) node.item).forwardArcs.inSet;
                                BitSet256 sideA = this.ranges.firstColorSet;
                                BitSet256 sideB = this.ranges.secondColorSet;
                                long extra = 0L;

                                // Out-set and in-set words are paired, 0 with 1 and 2 with 3, then
                                // mapped back to gIndex bits of side 0 and side 1.
                                long first = outSet.word0.bits & inSet.word1.bits | sideA.word1.bits & inSet.word1.bits
                                        | outSet.word0.bits & sideB.word0.bits;
                                if (first != 0L)
                                    extra |= this.mapToPrimary(first, 0);

                                long second = outSet.word2.bits & inSet.word3.bits | sideA.word3.bits & inSet.word3.bits
                                        | outSet.word2.bits & sideB.word2.bits;
                                if (second != 0L)
                                    extra |= this.mapToPrimary(second, 1);

                                span.bits |= extra;
                            }

                            int fromIndex = ((Spp) previous.item).gIndex;
                            int toIndex = ((Spp) node.item).gIndex;
                            // The segment's own end squares never count as blocking it.
                            span.bits &= ~(1L << fromIndex | 1L << toIndex);
                            if (span.bits != 0L) {
                                long blocked = span.bits;
                                if (((Spp) previous.item).chain != null) {
                                    blocked |= ((Spp) previous.item).chain.history.squareBits();
                                }

                                int cost;
                                // The attack board's route cost around blocked, minus the direct
                                // distance between the two nodes, gives the extra steps the detour
                                // needs. Needing more than the side's count stops the walk with
                                // -1.
                                if ((cost = board.cost(fromIndex, toIndex, blocked, Move.isChainableLine(node, line, this.state),
                                        line.getHigh() < 0, 0L, board.routes[fromIndex][toIndex])
                                        - ((Spp) previous.item).distanceTo((Spp) node.item)) > state.counts[side]) {
                                    outcome = -1;
                                    break search;
                                }

                                // A positive extra cost makes the segment start's history cover
                                // the blocked bits.
                                if (cost > 0) {
                                    Spp start = (Spp) previous.item;
                                    long needed = blocked;

                                    // When the start has no chain yet, a plan step is added and a
                                    // search is run to widen the state found for it, then -1 is
                                    // returned.
                                    if (start.chain == null) {
                                        int lineIndex = start.fIndex;
                                        int level = start.level;
                                        AdditionalLandmarkSquareRequest plan;
                                        (plan = pool.frame.context.getPlan()).addStep(level, lineIndex,
                                                Move.findNextPss(state.slots[level][lineIndex], start, state.state.cells), start.gIndex);
                                        // Inside the search the change is queued on the state
                                        // findAddPss returns for the plan, and pool.board.run() is
                                        // called whether or not a change was needed.
                                        pool.runSearch(() -> {
                                            PssState planned = Move.findAddPss(plan, state.state.cells);
                                            if ((needed & ~planned.history.squareBits()) != 0L) {
                                                ChangeRecord changes;
                                                (changes = pool.frame.context.getChanges()).setAddValue(planned.history,
                                                        needed | planned.history.squareBits());
                                            }
                                            pool.board.run();
                                        });
                                        outcome = -1;
                                        break search;
                                    }

                                    PssHistory history = start.chain.history;
                                    if ((needed & ~history.squareBits()) != 0L) {
                                        ChangeRecord changes;
                                        (changes = pool.frame.context.getChanges()).setAddValue(history,
                                                needed | history.squareBits());
                                    }
                                    outcome = -2;
                                    break search;
                                }
                            }
                        }

                        // previous moves only to nodes passing the iffMax test, so nodes that fail
                        // it lie inside a segment.
                        if (((Spp) node.item).iffMax >= 2147483547) {
                            previous = node;
                        }
                    }
                }
            }

            ++side;
        }

        // A -1 or -2 from the segment walk overrides the costly pass result.
        if (outcome != -2 && outcome != -1) {
            return result;
        }
        return outcome;
    }

    /**
     * Translates bit positions that index state.moves[side].sppArray into gIndex bits. It keeps
     * nodes on open lines whose side has fewer than two counts or whose piece kind is 6. Example:
     * bit 5 with sppArray[5].gIndex 20 gives bit 20.
     */
    private long mapToSecondary(long mask, int side) {

        long result = 0L;
        for (int n = 0; n < 64; ++n) {
            if ((mask & 1L << n) != 0) {
                Spp node = this.state.moves[side].sppArray[n];
                Line line = this.state.slots[side][node.fIndex];
                if ((this.state.counts[side] < 2 || Encoding.pieceKinds[line.getLow()] == 6) &&
                        line.getHigh() < 0) {
                    result |= 1L << node.gIndex;
                }
            }
        }
        return result;
    }

    /**
     * Same translation, keeping nodes that have a backward arc node, or that sit on an open line
     * while the side has fewer than two counts.
     */
    private long mapToPrimary(long mask, int side) {
        long result = 0L;
        for (int n = 0; n < 64; ++n) {
            Spp node;
            if ((mask & 1L << n) != 0 &&
                   ((node = this.state.moves[side].sppArray[n]).backwardArcs.node != -1 ||
                   (this.state.counts[side] < 2 && this.state.slots[side][node.fIndex].getHigh() < 0))) {
                result |= 1L << node.gIndex;
            }
        }
        return result;
    }
}
