/*
 * Fills per-candidate target bitsets (rows 0 to 2 of ats0, ats1 and ats2) for the cells of both
 * sides held in a shared Workspace. solve visits each side with a positive limit and each eligible
 * cell, optionally presets a single target, then walks the cell's linked candidate list as
 * segments split by flagged nodes. In each segment, consecutive non-free candidates form head/tail
 * pairs that are scored through the SapTable chosen by the cell's symbol. A first pass writes row
 * 1 from the row-0 data. A second pass, run only when the side's limit exceeds 1, writes row 2
 * from the row-1 results, so the passes must run in that order.
 */
package ch.alnono.search;

import ch.alnono.commons.RowMap;
import ch.alnono.commons.board.Offsets;
import ch.alnono.commons.board.Tables;
import ch.alnono.commons.code.SymbolInfo;
import ch.alnono.commons.lookup.MoveDescriptor;
import ch.alnono.commons.moves.Move;
import ch.alnono.commons.collections.Node;
import ch.alnono.commons.bitset.LongBits;
import ch.alnono.search.memo.SapTable;
import ch.alnono.search.model.Candidate;
import ch.alnono.search.model.ModeTable;
import ch.alnono.engine.search.core.model.SearchNode;
import ch.alnono.engine.search.solver.cells.SearchCell;

/**
 * Computes the per-candidate target bitsets for the cells of both sides.
 */
public final class SegmentSolver {

    /**
     * Shared search state: per-side limits, cells, layers, status and opposite-side data, read and
     * written in place.
     */
    private final Workspace state;
    /**
     * Scratch mask reused across cells and segments; reloaded per cell, reset at flagged nodes and
     * narrowed after single-weight pairs in the first pass, so its value depends on the walk
     * order.
     */
    private final LongBits leftMask = new LongBits(0);
    private final LongBits rightMask = new LongBits(0);
    /**
     * Unlike the left and right masks, this one is only widened by guard masks after a weight-1
     * pair and cleared only at cell start or a flagged node.
     */
    private final LongBits flagMask = new LongBits(0);
    /**
     * Maps a side or block and a threshold to a mode index, used as a free-candidate test and as
     * an ats2 row index in the second pass.
     */
    private final ModeTable context;

    public SegmentSolver(final Workspace st, final ModeTable ctx) {
        this.state = st;
        this.context = ctx;
    }

    /**
     * Walks every candidate list segment by segment and fills the
     * ats0/ats1/ats2 rows of the candidates.
     */
    public final void solve() {
        // Side 0 then side 1; each side is processed on its own except where the tail check reads
        // the opposite side's cells and status.
        for (int side = 0; side <= 1; side++) {

            // The side's limit also decides whether row 2 is written: rows 2 are only filled when
            // it is above 1.
            int limit;
            // Only sides with candidates need per-cell processing.
            if ((limit = state.limits[side]) <= 0) {
                continue;
            }

            // Cell indices run from 1 to 15; index 0 is never visited.
            for (int cellIndex = 1; cellIndex <= 15; cellIndex++) {

                SearchNode cell;

                int symbol;

                // Cells 6 and 7, cells with a single node and symbol type 5 are skipped.
                if (cellIndex == 6 || cellIndex == 7 || (cell = state.cells[side][cellIndex]).getPrimary() == cell.getSecondary()
                        || (symbol = SymbolInfo.blockSize[cell.getIndex()]) == 5) {
                    continue;
                }

                // Starts at the cell's primary node; for cells 8 and above this may move forward
                // to the first kind-2 node below.
                Node first = cell.getPrimary();

                // Cells 8 to 15 get the preset and may be skipped entirely, while cells 1 to 5 go
                // straight to the segment walk.
                if (cellIndex >= 8) {
                    // The second node stands on the side's rank: preset the single target.
                    if (Offsets.sideRank[side] == Tables.rankOf[((Candidate) first.getNext().item).column])
                    {
                        // The single target is one side-specific step from the first node's
                        // column; the same bit goes into the first node's ats0 and ats2 rows and
                        // the second node's ats1 row so both passes start from it.
                        int target = ((Candidate) first.item).column + Offsets.sideStep[side];

                        ((Candidate) first.item).ats0.rows[0].bits = 1L << target;
                        ((Candidate) first.item).ats2.rows[0].bits = 1L << target;
                        ((Candidate) first.getNext().item).ats1.rows[0].bits = 1L << target;
                        ((Candidate) first.item).ats0.rows[1].bits = 1L << target;
                        ((Candidate) first.item).ats2.rows[1].bits = 1L << target;
                        ((Candidate) first.getNext().item).ats1.rows[1].bits = 1L << target;

                        // Row 2 is only used by the second pass, which runs only when the limit
                        // exceeds 1.
                        if (limit > 1) {
                            ((Candidate) first.item).ats0.rows[2].bits = 1L << target;
                            ((Candidate) first.item).ats2.rows[2].bits = 1L << target;
                            ((Candidate) first.getNext().item).ats1.rows[2].bits = 1L << target;
                        }
                    }

                    // Symbol 6 cells keep only the preset targets and skip the segment walk.
                    if (symbol == 6) {
                        continue;
                    }

                    // Advance to the first node of kind 2.
                    while (((Candidate) first.item).kind != 2) {
                        // The walk has no end check, so a list reaching here must contain a kind-2
                        // node.
                        first = first.getNext();
                    }
                }

                // The SapTable for this side and symbol supplies the move generator masks, reverse
                // moves, live masks and the evaluators for the whole cell.
                SapTable sap = state.layers[side].layout[symbol];

                // Each mask starts from the generator's table entry for the first node's column,
                // before any segment narrows it.
                leftMask.bits = sap.generator.leftMasks()[((Candidate) first.item).column];
                rightMask.bits = sap.generator.rightMasks()[((Candidate) first.item).column];
                flagMask.bits = sap.generator.flagMasks()[((Candidate) first.item).column];

                // run: start of the current segment; isp: first zero-threshold candidate seen in it
                Node run = first;
                // The head node is never itself a tail: pairing starts with its successor.
                Node current = run.getNext();
                Candidate isp = null;
                // First pass: each non-free, non-flagged candidate becomes the tail of a pair
                // whose head is the segment's current start, and then becomes the start itself.
                while (current != null) {
                    Candidate candidate = (Candidate) current.item;
                    if ((candidate.flagsV & (Candidate.FLAG_C | Candidate.FLAG_B)) != 0) {
                        // A flagged node ends the segment; the next one starts after it.
                        run = current.getNext();
                        // A flagged node must have a successor, which becomes the new start; the
                        // walk resumes two nodes later so that start is not paired with itself.
                        current = current.getNext().getNext();
                        // Masks collected in one segment must not carry over into the next.
                        leftMask.bits = 0;
                        rightMask.bits = 0;
                        flagMask.bits = 0;
                        isp = null;
                        continue;
                    }

                    // Zero-threshold candidates are free: they are not paired, but the first one
                    // after the start is remembered as an extra target for the head.
                    if (candidate.threshold == 0) {
                        if (isp == null) {
                            isp = (Candidate) current.item;
                        }
                        current = current.getNext();
                        continue;
                    }

                    boolean sawOpp = false;

                    // sawOpp is only set for the cell's secondary item, and only when the cell's
                    // state is -1.
                    if (cell.getState() == -1 && candidate == cell
                            .getSecondary().item) {
                        sawOpp = true;
                    }

                    // sawFree is the first free candidate after the head; ksp is the free
                    // candidate directly before the tail, if any, used as an extra target for the
                    // tail.
                    Candidate sawFree = isp, ksp = null;

                    if (((Candidate) current.getPrev().item)
                            .threshold == 0) {

                        ksp = (Candidate) current.getPrev().item;
                    }

                    Candidate head = (Candidate) run.item;

                    // or1 is the sum of freeMovesA from the head up to, but not including, the
                    // tail; or1 + 1 is the bound every evaluation in this pass must exceed.
                    int or1 = sumWeight(run, (Candidate) current.item);

                    // Head targets start from the head's row-0 ats0 bits, which include any
                    // preset.
                    long or2 = head.ats0.rows[0].bits;

                    // The free candidate joins as a target only if it lies at ray distance 1 from
                    // the head.
                    if (sawFree != null) {
                        or2 |= Tables.distanceMasks[head.column][1] & 1L << sawFree.column;
                    }

                    long headBits = 0;

                    // Without any target the head keeps its row-1 ats0 bits unchanged.
                    if (or2 != 0) {
                        boolean found = false;

                        // Scan the targets by ray distance, nearest first.
                        for (int sgi = 1; sgi <= 7; sgi++) {
                            long rayBits;
                            // Once the masks at some distance above 1 give nothing and a free
                            // candidate exists, its square is tried instead and sgi is set to 100
                            // so the loop ends after this step; for example, with no target at
                            // distances 1 and 2 the free square is evaluated at sgi 2 and nothing
                            // further.
                            if ((rayBits = Tables.distanceMasks[head.column][sgi] & or2) == 0 && sgi > 1 && sawFree != null) {
                                rayBits = 1L << sawFree.column;
                                sgi = 100;
                            }

                            if (rayBits == 0) {
                                continue;
                            }

                            // Only the highest set square of each distance ring is evaluated.
                            int square = Tables.highestBit(rayBits);

                            int nxt;
                            // The first square whose score does not exceed or1 + 1 ends the scan,
                            // so only an unbroken run of passing distances, nearest first, is
                            // collected.
                            if ((nxt = sap.evaluateCached(
                                    head.column,
                                    ((Candidate) current.item).column,
                                    1L << square, sawOpp,
                                    0,
                                    leftMask.bits, rightMask.bits,
                                    flagMask.bits,
                                    or1 + 1)) > or1 + 1) {
                                headBits |= 1L << square;
                                // The path check runs only for a passing square at distance 1;
                                // currOf is the offset from that square to the head, so head +
                                // currOf is the square mirrored through the head.
                                if (sgi == 1) {
                                    int currOf;

                                    // A live two-step path from the head through the
                                    // mirrored square to the candidate blocks the row update.
                                    if (((1L << head.column) & MoveDescriptor.tableFor(
                                            currOf = (head.column - square)).bits) != 0
                                            && sap.reverseMoves[head.column][head.column + currOf] != null

                                            && (sap.liveMasks[head.column] & 1L << sap.reverseMoves[head.column][head.column + currOf].piece) != 0

                                            && sap.reverseMoves[currOf + head.column][((Candidate) current.item).column] != null

                                            && (sap.liveMasks[currOf + head.column] & 1L << sap.reverseMoves[currOf + head.column][((Candidate) current.item).column].piece) != 0) {

                                        // A found path leaves the head's row-1 ats0 bits as they
                                        // were.
                                        found = true;
                                    }
                                }
                            } else {
                                break;
                            }
                        }
                        // found is only set at distance 1, so without such a path the collected
                        // head bits replace row 1 even when empty.
                        if (!found) {
                            head.ats0.rows[1].bits = headBits;
                        }
                    }

                    // The tail side mirrors the head side, starting from the tail's row-0 ats1
                    // bits and scanning rings around the tail's column.
                    or2 = ((Candidate) current.item).ats1.rows[0].bits;

                    // The free candidate just before the tail counts only if it is one ring from
                    // the tail.
                    if (ksp != null) {
                        or2 |= Tables.distanceMasks[((Candidate) current.item).column][1] & 1L << ksp.column;
                    }

                    long tailBits = 0;

                    // An empty target set leaves the tail's row-1 ats1 bits untouched.
                    if (or2 != 0) {
                        boolean found = false;

                        // Scan the targets by ray distance, nearest first.
                        for (int sgi = 1; sgi <= 7; sgi++) {
                            long rayBits;
                            // Same fallback as for the head, using the preceding free candidate's
                            // square and ending the scan after it.
                            if ((rayBits = Tables.distanceMasks[((Candidate) current.item).column][sgi] & or2) == 0 && sgi > 1 && ksp != null) {
                                rayBits = 1L << ksp.column;
                                sgi = 100;
                            }

                            if (rayBits == 0) {
                                continue;
                            }

                            int square = Tables.highestBit(rayBits);

                            int nxt;
                            // The score still takes the head and tail columns; only the probed
                            // square changes.
                            if ((nxt = sap.evaluateCached(
                                    head.column,
                                    ((Candidate) current.item).column,
                                    1L << square, sawOpp,
                                    0,
                                    leftMask.bits, rightMask.bits,
                                    flagMask.bits,
                                    or1 + 1)) > or1 + 1) {
                                tailBits |= 1L << square;
                                if (sgi == 1) {
                                    // A candidate whose opposite cell is resolved or
                                    // reduced to one node skips the path check.
                                    boolean settled = false;
                                    // A negative cellIndex means the candidate belongs to no
                                    // opposite cell, so it is never settled and always gets the
                                    // path check.
                                    if (candidate.cellIndex >= 0) {
                                        int opponent = RowMap.opposite[candidate.block];
                                        // Settled when the opposite side has resolved this cell
                                        // index in its status bits, or, when the opposite side's
                                        // limit is at most 1, when its matching cell has a single
                                        // node.
                                        if (!(settled = (state.status.resolved[opponent] & 1 << candidate.cellIndex) != 0)
                                                && state.limits[opponent] <= 1) {
                                            SearchCell other = state.cells[opponent][candidate.cellIndex];
                                            settled = other.getPrimary() == other.getSecondary();
                                        }
                                    }
                                    if (!settled) {
                                        // via is the tail-side square mirrored from the target
                                        // through the tail; the path must run from the head to via
                                        // and then from via to the tail, both by live reverse
                                        // moves.
                                        int currOf = candidate.column - square;
                                        if ((1L << candidate.column & MoveDescriptor.tableFor(currOf).bits) != 0) {
                                            int via = candidate.column + currOf;
                                            Move step;
                                            Move last;
                                            if ((step = sap.reverseMoves[head.column][via]) != null
                                                    && (sap.liveMasks[head.column] & 1L << step.piece) != 0
                                                    && (last = sap.reverseMoves[via][candidate.column]) != null
                                                    && (sap.liveMasks[via] & 1L << last.piece) != 0) {
                                                found = true;
                                            }
                                        }
                                    }
                                }
                            } else {
                                break;
                            }
                        }

                        // As for the head, a live two-step path keeps the old row-1 ats1 bits;
                        // otherwise tailBits replace them.
                        if (!found)
                { ((Candidate) current.item).ats1.rows[1].bits = tailBits; }

                    }

                    // Collects row-0 ats2 targets of every node from the segment start up to the
                    // tail, including skipped free ones.
                    long pending = 0;

                    // Targets of the segment's earlier candidates not covered above.
                    for (Node node = run; node.item != (Candidate) current.item; node = node.getNext()) {
                        pending |= ((Candidate) node.item).ats2.rows[0].bits;
                    }

                    // Squares already scored by the head or tail scans are not scored again.
                    pending &= ~(tailBits | headBits);

                    long extra = 0;

                    if (pending != 0) {
                        int tmpX = Tables.highestBit(pending);
                        int tmpI2 = Tables.lowestBit(pending);

                        // Scans every bit position between the lowest and highest pending square
                        // and scores only the set ones with the uncached evaluator; for example
                        // pending bits 3 and 9 give positions 3 to 9 with two evaluations.
                        for (; tmpI2 <= tmpX; tmpI2++) {
                            int nxt;
                            if (((pending & (1L << tmpI2)) != 0) &&
                            (nxt = sap.evaluate(
                                    head.column,
                                    ((Candidate) current.item).column,
                                    1L << tmpI2,
                                    sawOpp, 0,
                                    or1 + 1)) > or1 + 1) {
                                extra |= 1L << tmpI2;
                            }
                        }
                    }
                    // Row 1 of the head's ats2 is always overwritten, even with 0, for every pair
                    // in this pass.
                    head.ats2.rows[1].bits = headBits | tailBits |
                             extra;

                    // When the pair's combined weight is exactly 1, the scratch masks are narrowed
                    // by the reverse move from head to tail, which must then exist; other weights
                    // clear the left and right masks.
                    if (or1 == 1) {

                        Move tmpMB;

                        // Attack, pin and guard masks of a piece are computed lazily; -1 marks a
                        // piece not yet computed.
                        if (sap.attackMask[(tmpMB = sap.reverseMoves[head
                                .column][((Candidate) current.item).column]).piece]
                                == -1) {
                            sap.computeMasks(tmpMB);
                        }

                        long tmpMsk = sap.attackMask[tmpMB.piece];
                        long tmpMs2 = sap.pinMask[tmpMB.piece];
                        long tmpMs3 = sap.guardMask[tmpMB.piece];

                        // The new left and right masks are the move's masks plus the part of the
                        // old masks kept at the move's destination square.
                        leftMask.bits = tmpMsk
                        | (sap.generator.keepMasks()[tmpMB.to] & leftMask.bits);
                        rightMask.bits = tmpMs2
                        | (sap.generator.keepMasks()[tmpMB.to] & rightMask.bits);
                        // Guard masks only accumulate within a segment.
                        flagMask.bits |= tmpMs3;

                    } else {

                        // The flag mask is left as it is here.
                        leftMask.bits = 0;
                        rightMask.bits = 0;

                    }

                    // The tail becomes the next head, and the free-candidate memory starts over.
                    isp = null;
                    run = current;
                    current = current.getNext();
                }

                // Second pass: rebuilds row 2 from the row-1 results of the first pass, with a
                // stricter bound and without the scratch masks.
                if (limit > 1) {

                    run = first;
                    current = first.getNext();
                    isp = null;

                    // Segments split the same way, but free means a mode of at most 1 from the
                    // context rather than a zero threshold.
                    while (current != null) {

                        Candidate candidate = (Candidate) current.item;
                        if ((candidate.flagsV & (Candidate.FLAG_C | Candidate.FLAG_B)) != 0) {

                            // The scratch masks are not reset here because this pass does not use
                            // them.
                            run = current.getNext();
                            current = current.getNext().getNext();

                            isp = null;
                            continue;
                        }

                        if (context.computeFor(side, candidate.threshold) <= 1) {
                            if (isp == null) {
                                isp = (Candidate) current.item;
                            }
                            current = current.getNext();
                            continue;
                        }

                        boolean sawOpp = false;

                        if (cell.getState() == -1 && candidate == cell
                                .getSecondary().item) {
                            sawOpp = true;
                        }

                        Candidate sawFree = isp, ksp = null;

                        // The predecessor check uses the same mode test, so a node with a mode of
                        // at most 1 before the tail becomes ksp.
                        if (context.computeFor(side, ((Candidate) current.getPrev().item).threshold) <= 1) {
                            ksp = (Candidate) current.getPrev().item;
                        }

                        Candidate head = (Candidate) run.item,

                                tail = (Candidate) current
                                        .item;

                        // Same weight sum as in the first pass; for example head weights 1 and 2
                        // before the tail give or1 = 3.
                        int or1 = sumWeight(run, tail);

                        // Head targets now come from the row-1 ats0 bits written by the first
                        // pass.
                        long or2 = head.ats0.rows[1].bits;

                        if (sawFree != null) {
                            or2 |= Tables.distanceMasks[head.column][1]
                                    & 1L << sawFree.column;
                        }

                        // Bound an evaluation has to exceed in this pass.
                        int tmpX = or1 + state.limits[head.block];

                        // A square passes only if its score exceeds or1 plus the limit of the
                        // head's block, though the evaluator still receives or1 + 1.
                        long headBits = 0;

                        if (or2 != 0) {
                            // Scan the targets by ray distance, nearest first.
                            for (int sgi = 1; sgi <= 7; sgi++) {
                                long rayBits;
                                if ((rayBits = Tables.distanceMasks[head.column][sgi] & or2) == 0 && sgi > 1 && sawFree != null) {
                                    rayBits = 1L << sawFree.column;
                                    sgi = 100;
                                }

                                if (rayBits == 0) {
                                    continue;
                                }

                                int square = Tables.highestBit(rayBits);

                                int nxt;
                                // As before, the first square that does not beat the bound ends
                                // the scan.
                                if ((nxt = sap.evaluate(
                                        head.column,
                                        tail.column,
                                        1L << square, sawOpp,
                                        0,
                                        or1 + 1)) > tmpX) {

                                    headBits |= 1L << square;

                                    // The alternative-step search runs only at distance 1 and only
                                    // when the head opens the whole list.
                                    if (sgi == 1 && run.getPrev() == null) {

                                        boolean found = false;

                                        // Look for a live step of the head along any
                                        // direction that beats the bound.
                                        outer:
                                        for (int i = 0; i
                                                < sap.board.directions.length;
                                             i++) {

                                            MoveDescriptor direction = sap.board.directions[i];

                                            // The direction leading straight onto the target
                                            // square is skipped.
                                            if (head.column
                                                    + direction.step ==
                                                    square) {
                                                continue;
                                            }

                                            // Walks up to 7 steps while the direction's filter
                                            // allows the current square; each step checks the
                                            // square one further along.
                                            for (int j = 1, dst =
                                                 head.column; j
                                                         <= 7 && (direction
                                                        .filter.bits & (1L << dst))
                                                         != 0; dst += direction.step, j++) {

                                                int next = dst + direction.step;
                                                Move proMove;
                                                // A missing or dead reverse move from the head stops
                                                // this direction.
                                                if ((proMove = sap.reverseMoves[head.column][next]) == null
                                                        || (sap.liveMasks[head.column] & (1L << proMove.piece)) == 0) {
                                                    break;
                                                }

                                                // A reachable square whose score falls below the
                                                // bound counts as an alternative and ends the search
                                                // across all directions.
                                                if (sap.evaluate(next, tail.column, 0, false, 0,
                                                        or1 + 1) < tmpX) {
                                                    found = true;
                                                    break outer;
                                                }
                                            }

                                        }

                                        // Row 2 of the head's ats0 is written only at distance 1
                                        // for a list-opening head, and only when no alternative
                                        // step was found.
                                        if (!found) {
                                            head.ats0.rows[2].bits = headBits;
                                        }
                                    }

                                } else {
                                    break;
                                }

                            }

                        }

                        // Tail targets come from the row-1 ats1 bits written by the first pass.
                        or2 = tail.ats1.rows[1].bits;

                        if (ksp != null) {
                            or2 |= Tables.distanceMasks[tail.column][1]
                                    & 1L << ksp.column;
                        }

                        long tailBits = 0;
                        if (or2 != 0) {
                            // Scan the targets by ray distance, nearest first.
                            for (int sgi = 1; sgi <= 7; sgi++) {
                                long rayBits;
                                if ((rayBits = Tables.distanceMasks[tail.column][sgi] & or2) == 0 && sgi > 1 && ksp != null) {
                                    rayBits = 1L << ksp.column;
                                    sgi = 100;
                                }

                                if (rayBits == 0) {
                                    continue;
                                }

                                int square = Tables.highestBit(rayBits);

                                int nxt;
                                if ((nxt = sap.evaluate(
                                        head.column,
                                        tail.column,
                                        1L << square, sawOpp,
                                        0,
                                        or1 + 1)) > tmpX) {

                                    tailBits |= 1L << square;

                                    // The mirrored search for the tail runs only at distance 1 and
                                    // only when the tail is the last node of the list.
                                    if (sgi == 1 && current.getNext() == null) {

                                        boolean found = false;

                                        // Look for a live step into the tail along any
                                        // direction that beats the bound.
                                        outer:
                                        for (int i = 0; i
                                                < sap.board.directions.length;
                                             i++) {

                                            MoveDescriptor direction = sap.board.directions[i];

                                            if (tail.column
                                                    + direction.step ==
                                                    square) {
                                                continue;
                                            }

                                            for (int j = 1, dst =
                                                 tail.column; j
                                                         <= 7 && (direction
                                                        .filter.bits & (1L << dst))
                                                         != 0; dst += direction.step, j++) {

                                                int next = dst + direction.step;
                                                Move proMove;
                                                // A missing reverse move into the tail does not stop
                                                // the direction: the walk goes on to the next
                                                // square; only a dead one stops it.
                                                if ((proMove = sap.reverseMoves[next][tail.column]) != null) {
                                                    if ((sap.liveMasks[next] & (1L << proMove.piece)) == 0) {
                                                        break;
                                                    }
                                                    // Here the tail is replaced by the probed square,
                                                    // while the head stays fixed.
                                                    if (sap.evaluate(head.column, next, 0, false, 0,
                                                            or1 + 1) < tmpX) {
                                                        found = true;
                                                        break outer;
                                                    }
                                                }
                                            }

                                        }

                                        // Row 2 of the tail's ats1 is written only in this branch
                                        // and only when no alternative step was found.
                                        if (!found) {
                                            tail.ats1.rows[2].bits = tailBits;
                                        }
                                    }

                                } else {
                                    break;
                                }

                            }
                        }

                        long pending = 0;

                        // Each earlier candidate contributes the ats2 row chosen by its mode.
                        for (Node node = run; node != current; node = node.getNext()) {
                            // The row index comes from the context using the node's block and
                            // threshold, so it must be a valid ats2 row.
                            pending |= ((Candidate) node.item).ats2.rows[
                                    context.computeFor(((Candidate) node.item).block,
                                            ((Candidate) node.item).threshold)].bits;
                        }

                        // As in the first pass, squares already scored by the head or tail scans
                        // are excluded.
                        pending &= ~(tailBits | headBits);

                        long extra = 0;

                        if (pending != 0) {
                            int currOf = Tables.highestBit(pending);

                            // Every set bit between the lowest and highest pending square is
                            // scored against the pass's stricter bound.
                            for (int bit = Tables.lowestBit(pending); bit <= currOf; bit++) {
                                int nxt;
                                if (((pending & (1L << bit)) != 0) &&
                                (nxt = sap.evaluate(
                                        head.column,
                                        tail.column,
                                        1L << bit, sawOpp, 0, or1 + 1)) > tmpX) {

                                    extra |= 1L << bit;
                                }

                            }
                        }
                        // Row 2 of the head's ats2 is always overwritten for each pair in this
                        // pass.
                        head.ats2.rows[2].bits = tailBits | headBits |
                                 extra;

                        isp = null;
                        run = current;
                        current = current.getNext();
                    }
                }

            }

        }

    }

    // Sum of freeMovesA from start up to the node holding stop.
    private static int sumWeight(Node start, Candidate stop) {
        // One-node segment: returns the start's weight directly, which is what the loop below
        // would give as well.
        if (start.getNext().item == stop) {
            return ((Candidate)start.item).freeMovesA;
        }
        int res = 0;
        // Stop must be reachable from start along the next links; for example weights 1, 0 and 2
        // before stop give 3.
        for (Node i = start; i.item != stop; i = i.getNext()) {
            res += ((Candidate)i.item).freeMovesA;
        }
        return res;
    }
}
