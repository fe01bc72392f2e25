/*
 * Spreads pass by pass over squares 0 to 63 from a start square, using a SapTable's move lists and
 * per-piece masks, to find the pass at which a target square is reached. propagate reads three
 * consecutive PssData nodes as the start, intermediate and target squares, resets the shared
 * PropagationState with them, and seeds the start square's saved masks from the table's generator.
 * It then compares the resulting depth with the summed timer values. propagateMask runs the
 * passes: each visits the squares reached in the previous pass, merges masks into destinations by
 * intersection, and stops when the target is reached or nothing changes. One state object is
 * reused and reset on every call.
 */
package ch.alnono.search;

import ch.alnono.commons.bitmask.SquarePair;
import ch.alnono.commons.code.SymbolInfo;
import ch.alnono.commons.collections.Node;
import ch.alnono.search.memo.SapFactory;
import ch.alnono.search.memo.SapTable;
import ch.alnono.pss.events.state.PssData;
import ch.alnono.pss.events.state.PssTimers;

public final class Propagator {

    /**
     * One SapFactory per slot; propagate picks the table by slotA and SymbolInfo.stateCount[side].
     */
    private final SapFactory[] layers;
    private final PropagationState state;

    public Propagator(SapFactory[] layers) {
        this.layers = layers;
        this.state = new PropagationState();
    }

    // Returns -1 when there is nothing to propagate, otherwise the larger of the summed timer
    // values and the propagation result; a larger propagation result also sets FLAG_A.
    public final int propagate(final int side, final int slotA, final Node cur, final boolean searchForPivot) {
        final Node next = cur.getNext();
        final int index = SymbolInfo.stateCount[side];

        final SapTable zobristTbl = this.layers[slotA].tables[index];

        // There is nothing to do when FLAG_A is clear and either no second following node exists
        // or the intermediate square's file mask is zero. A set FLAG_A skips this test, so the
        // caller must then supply at least two following nodes.
        if ((((PssData) cur.item).timers.flags & PssTimers.FLAG_A) == 0
                && (next == null || next.getNext() == null
                || zobristTbl.generator.getFileMasks()[((PssData) next.item).sq] == 0)) {
            return -1;
        }

        final int sq3 = ((PssData) next.getNext().item).sq;
        final int sq1 = ((PssData) cur.item).sq;
        final int sq2 = ((PssData) next.item).sq;
        // Reversed mode is on only when searching for a pivot with the target node last in the
        // list; it adds a linkMasks condition on reaching the target.
        final boolean isBlockTail = searchForPivot && next.getNext().getNext() == null;


        final int localTime = ((PssData) cur.item).timers.first;
        // For example, timers.first of 2 on cur and 3 on next gives fullTime 5. A propagation
        // result of 7 would then set FLAG_A and return 7, and so would 2222.
        final int fullTime = ((PssData) next.item).timers.first + localTime;


        // The intermediate square becomes minDepth and the target becomes maxDepth. reset clears
        // all arrays, so the seeding below must come after it.
        state.reset(sq2, sq3, zobristTbl.generator, zobristTbl, isBlockTail);

        state.savedZeros[sq1] = zobristTbl.generator.getRankMasks()[sq1];
        state.savedOnes[sq1] = zobristTbl.generator.getAntiDiagonalMasks()[sq1];
        state.savedUnknown[sq1] = zobristTbl.generator.getDiagonalMasks()[sq1];

        // Starts from the single bit of the start square at depth 1.
        final int resp = propagateMask(1l << sq1, 1, zobristTbl);

        if (fullTime < resp) {
            (((PssData) cur.item).timers).flags |= PssTimers.FLAG_A;
            return resp;
        }
        return fullTime;
    }

    // Returns the depth at which the target is reached, or 2222 when nothing changes any more.
    private int propagateMask(long squares, int depth, SapTable zobristTbl) {

        // Each iteration is one pass: squares holds the bits reached in the previous pass, and
        // depth is that pass's number.
        while (true) {
            // The first pass reads the seeds that propagate wrote into the saved arrays; each
            // later pass first copies the current arrays over them.
            if (depth > 1) {
                this.state.saveState();
            }

            long nextMask = 0x00L;
            long proxyHint = 0x00L;
            // ss marks destinations already written in this pass, so a second move into the same
            // square intersects instead of overwriting.
            long ss = 0x00L;

            for (int sq = 0; sq <= 63; sq++) {
                if ((squares & 1l << sq) == 0) {
                    continue;
                }

                final SquarePair[] legalMovesToPropagate = this.state.layer.moves[sq];
                final int liveMask = this.state.layer.liveMasks[sq];

                for (SquarePair move : legalMovesToPropagate) {
                    // A move is tried only when its piece bit is set in the source square's live
                    // mask.
                    if ((liveMask & 1 << move.piece) == 0) {
                        continue;
                    }
                    // If we already marked it up then just ignore the
                    // redundant information.
                    if ((this.state.doneMask & 1l << move.to) != 0) {
                        continue;
                    }


                    // -1 marks per-piece masks not yet computed; computeMasks fills them on first
                    // use.
                    if (zobristTbl.attackMask[move.piece] == -1) {
                        zobristTbl.computeMasks(move);
                    }

                    final long attackMask = zobristTbl.attackMask[move.piece];
                    // A move is dropped when the source's saved masks overlap the piece's attack,
                    // pin or check mask.
                    if ((this.state.savedOnes[sq] & zobristTbl.attackMask[move.piece]) != 0) {
                        continue;
                    }

                    final long pinMask = zobristTbl.pinMask[move.piece];
                    if ((this.state.savedZeros[sq] & zobristTbl.pinMask[move.piece]) != 0) {
                        continue;
                    }

                    if ((this.state.savedUnknown[sq] & zobristTbl.checkMask[move.piece]) != 0) {
                        continue;
                    }

                    // From the second pass on, a move out of the intermediate square finishes if
                    // it lands on the target; otherwise its destination is hinted for later
                    // passes.
                    if (move.from == this.state.minDepth && depth > 1) {

                        // In reversed mode the target counts only when its linkMasks entry does
                        // not overlap the piece's pin mask or the source's saved ones.
                        if (move.to == this.state.maxDepth
                                && (!this.state.reversed
                                || (this.state.linkMasks[move.to] & (zobristTbl.pinMask[move.piece] | this.state.savedOnes[sq])) == 0)) {
                            return depth;

                        } else {
                            proxyHint |= 1l << move.to;
                        }
                    }

                    // A source hinted in an earlier pass that reaches the target also finishes the
                    // search from the second pass on.
                    if (depth > 1 && move.to == this.state.maxDepth && (this.state.hintMask & 1l << move.from) != 0
                            && (!this.state.reversed
                            || (this.state.linkMasks[move.to] & (zobristTbl.pinMask[move.piece] | this.state.savedOnes[sq])) == 0)) {
                        return depth;
                    } else if ((this.state.hintMask & 1l << move.from) != 0) {
                        proxyHint |= 1l << move.to;
                    }

                    // These are the bits of the source's saved masks that the destination's
                    // linkMasks entry carries over into the destination.
                    final long auxBlack = this.state.linkMasks[move.to] & this.state.savedZeros[sq];
                    final long auxWhite = this.state.linkMasks[move.to] & this.state.savedOnes[sq];

                    final long newUnknownState = this.state.savedUnknown[sq] | zobristTbl.guardMask[move.piece];

                    // It affirms if the given move.to was not already
                    // registered as a changed mark.
                    if ((this.state.changedMask & 1l << move.to) == 0) {

                        // The first write to a square in this pass replaces its value; later
                        // writes in the same pass intersect with it.
                        if ((ss & 1l << move.to) == 0) {
                            this.state.zeros[move.to] = attackMask | auxBlack;

                        } else {
                            this.state.zeros[move.to] =
                                    this.state.zeros[move.to] & (attackMask | auxBlack);
                        }

                        if ((ss & 1l << move.to) == 0) {
                            this.state.ones[move.to] = pinMask | auxWhite;

                        } else {
                            this.state.ones[move.to] =
                                    this.state.ones[move.to] & (pinMask | auxWhite);
                        }

                        if ((ss & 1l << move.to) == 0) {
                            this.state.unknown[move.to] = newUnknownState;

                        } else {
                            this.state.unknown[move.to] = this.state.unknown[move.to] & newUnknownState;
                        }

                        ss |= 1l << move.to;

                        // Every first-time destination joins the next pass.
                        nextMask |= 1l << move.to;
                        // A destination becomes done, and is ignored as a destination from then
                        // on, when its masks lie within lowMasks, highMasks and lowMasks
                        // respectively and it carries a hint.
                        if ((this.state.zeros[move.to] & ~this.state.lowMasks[move.to]) == 0) {
                            if ((this.state.ones[move.to] & ~this.state.highMasks[move.to]) == 0) {
                                if ((this.state.unknown[move.to] & ~this.state.lowMasks[move.to]) == 0) {
                                    if (((proxyHint | this.state.hintMask) & 1l << move.to) != 0) {
                                        this.state.doneMask |= 1l << move.to;
                                    }
                                }
                            }
                        }

                    } else {
                        // A square changed in an earlier pass can only narrow, because its new
                        // value is intersected with its saved value.
                        if ((ss & 1l << move.to) == 0) {
                            this.state.zeros[move.to] = this.state.savedZeros[move.to]
                                    & (attackMask | auxBlack);
                        } else {
                            this.state.zeros[move.to] =
                                    this.state.zeros[move.to] & (this.state.savedZeros[move.to]
                                            & (attackMask | auxBlack));
                        }

                        if ((ss & 1l << move.to) == 0) {
                            this.state.ones[move.to] = this.state.savedOnes[move.to]
                                    & (pinMask | auxWhite);
                        } else {
                            this.state.ones[move.to] =
                                    this.state.ones[move.to] & (this.state.savedOnes[move.to]
                                            & (pinMask | auxWhite));
                        }

                        if ((ss & 1l << move.to) == 0) {
                            this.state.unknown[move.to] = this.state.savedUnknown[move.to]
                                    & newUnknownState;
                        } else {
                            this.state.unknown[move.to] =
                                    this.state.unknown[move.to] & (this.state.savedUnknown[move.to]
                                            & newUnknownState);
                        }

                        ss |= 1l << move.to;
                        // Such a square rejoins the next pass only if some mask actually narrowed,
                        // or if it gained a hint in this pass that it lacked before.
                        if (this.state.savedZeros[move.to] != this.state.zeros[move.to]
                                || this.state.savedOnes[move.to] != this.state.ones[move.to]
                                || this.state.savedUnknown[move.to] != this.state.unknown[move.to]) {

                            nextMask |= 1l << move.to;

                            if ((this.state.zeros[move.to] & ~this.state.lowMasks[move.to]) == 0) {
                                if ((this.state.ones[move.to] & ~this.state.highMasks[move.to]) == 0) {
                                    if ((this.state.unknown[move.to] & ~this.state.lowMasks[move.to]) == 0) {
                                        if (((proxyHint | this.state.hintMask)
                                                & 1l << move.to) != 0) {
                                            this.state.doneMask |= 1l << move.to;
                                        }
                                    }
                                }
                            }
                        } else if ((proxyHint & 1l << move.to) != 0
                                && (this.state.hintMask & 1l << move.to) == 0) {

                            nextMask |= 1l << move.to;
                            if ((this.state.zeros[move.to] & ~this.state.lowMasks[move.to]) == 0) {
                                if ((this.state.ones[move.to] & ~this.state.highMasks[move.to]) == 0) {
                                    if ((this.state.unknown[move.to] & ~this.state.lowMasks[move.to]) == 0) {
                                        if (((proxyHint | this.state.hintMask)
                                                & 1l << move.to) != 0) {
                                            this.state.doneMask |= 1l << move.to;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // A pass that adds no square ends the search with 2222.
            if (nextMask == 0) {
                return 2222;
            }

            // This pass's bits are folded into the running masks before the next pass starts.
            this.state.changedMask |= nextMask;
            this.state.hintMask |= proxyHint;

            depth++;
            squares = nextMask;
        }

    }

}
