/*
 * For each side, looks for one of two shapes of that side's slot 0, then tests slots 2 and 3 and
 * the kind-3 slots among 8 to 15, on both sides, against a side-specific bit mask. The first slot
 * that covers the mask ends the scan through reportResult. reportResult returns -1, or records a
 * removal of the link-checker head's history and returns -2. scan returns 0 when nothing matches.
 */
package ch.alnono.trellis;

import ch.alnono.commons.lists.Link;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.search.graph.Classifier;
import ch.alnono.search.graph.Spp;
import ch.alnono.b.a.b.search2.Line;
import ch.alnono.b.a.b.search.ChangeRecord;
import ch.alnono.b.a.b.search.Frame;
import ch.alnono.pss.state.Cell;
import ch.alnono.pss.state.PssState;

public final class PatternScanner {

    private final Position board;
    private final Classifier table;
    private final Frame helper;

    /**
     * Each array is indexed by side. The D and F values are compared with the gIndex of slot 0's
     * second link; the E and shift values are bit positions tested in context.spare.
     */
    private static final int[] castleMaskD = { 16, 23 };
    private static final int[] castleMaskE = { 25, 30 };
    private static final int[] castleMaskF = { 48, 55 };
    private static final int[] squareShifts = { 41, 46 };

    /**
     * Per-side masks for matchesMask: state is used in the castleMaskD case, tables in the
     * castleMaskF case.
     */
    private static final long[] state = { 4311810048L, 551911686144L };

    private static final long[] tables = { 282578783305728L, 36170084263133184L };

    public PatternScanner(Position board, Classifier table, Frame helper) {
        this.board = board;
        this.table = table;
        this.helper = helper;
    }

    public final int scan() {
        for (int s = 0; s <= 1; ++s) {
            Line castling1;
            // Slot 0 must have depth 2 and low end 0. Any failed test below moves on to the next
            // side rather than ending the scan.
            if ((castling1 = board.slots[s][0]).depth == 2 && castling1.getLow() == 0) {
                Spp castling2;
                if ((castling2 = (Spp) castling1.getSecond().value).gIndex == castleMaskD[s]) {
                    if ((board.context.spare & (1L << castleMaskE[s])) != 0) {
                        Cell cast = board.state.linkChecker.tryLink(s, 0);
                        PssState location = (PssState) cast.getHead().value;
                        // The checker's cell must have its head followed directly by its tail. The
                        // head's history must have mask 2 and none of the bits in 0x27.
                        if (cast.getHead().getNext() == cast.getTail()) {
                            if (location.history.mask == 2) {
                                if ((location.history.flags & 0x27) == 0) {
                                    long mask = state[s];
                                    // n covers both sides' slots, so a match in either side's
                                    // slots is reported for side s.
                                    for (int n = 0; n <= 1; ++n) {
                                        if (matchesMask(board.slots[n][2], mask))
                                            return reportResult(s, cast);
                                        if (matchesMask(board.slots[n][3], mask))
                                            return reportResult(s, cast);
                                        for (int ix = 8; ix <= 15; ++ix) {
                                            Line slot;
                                            if (Encoding.kinds[(slot = board.slots[n][ix]).getLow()] == 3)
                                                if (matchesMask(slot, mask))
                                                    return reportResult(s, cast);
                                        }
                                    }
                                } else
                                    continue;
                            } else
                                continue;
                        } else
                            continue;
                    } else
                        continue;
                } else if (castling2.gIndex == castleMaskF[s]) {
                    // Same checks as the castleMaskD case, but with a different spare bit and
                    // mask.
                    if ((board.context.spare & (1L << squareShifts[s])) != 0) {
                        Cell cast;
                        if ((cast = board.state.linkChecker.tryLink(s, 0)).getHead().getNext() == cast.getTail()) {
                            if (((PssState) cast.getHead().value).history.mask == 2) {
                                if ((((PssState) cast.getHead().value).history.flags & 0x27) == 0) {
                                    long mask = tables[s];
                                    for (int n = 0; n <= 1; ++n) {
                                        if (matchesMask(board.slots[n][2], mask))
                                            return reportResult(s, cast);
                                        if (matchesMask(board.slots[n][3], mask))
                                            return reportResult(s, cast);
                                        for (int ix = 8; ix <= 15; ++ix) {
                                            Line slot;
                                            if (Encoding.kinds[(slot = board.slots[n][ix]).getLow()] == 3)
                                                if (matchesMask(slot, mask))
                                                    return reportResult(s, cast);
                                        }
                                    }
                                } else
                                    continue;
                            } else
                                continue;
                        } else
                            continue;
                    } else
                        continue;
                } else
                    continue;
            } else
                continue;
        }
        return 0;
    }

    private boolean matchesMask(Line chain, long mask) {
        Link start = chain.getFirst();
        int source = ((Spp) chain.getFirst().value).level;
        // The last link is never a candidate, since each candidate needs a following link. Only
        // links with iffMax at least 2147483547 are tried.
        for (; start != null && start.getNext() != null; start = start.getNext()) {
            if (((Spp) start.value).iffMax >= 2147483547) {
                Spp spp = (Spp) start.value;
                // The bucket is chosen from the chain's first level and this link's iffMax. Its
                // value adds covered bits beside the link's own gIndex bit.
                long bits = spp.ats2.values[table.pickBucket(source, spp.iffMax)].value;
                if ((mask & ((1L << spp.gIndex) | bits)) != 0) {
                    Spp next = (Spp) start.getNext().value;
                    long changes = next.iffMax >= 2147483547 ? 1L << next.gIndex : 0;
                    // True when the link's bit, its bucket bits and, if the next link also has a
                    // high iffMax, the next gIndex bit together cover the whole mask. Example:
                    // mask bits 3 and 7, gIndex 3, no bucket bits, next gIndex 7 with a high
                    // iffMax: covered. With a low next iffMax, bit 7 stays uncovered and the loop
                    // moves on.
                    if ((mask & ~((1L << spp.gIndex) | bits | changes)) == 0)
                        return true;
                }
            }
        }
        return false;
    }

    // -1 when the side has no count left, otherwise records a removal and returns -2
    private int reportResult(int side, Cell cast) {
        if (board.counts[side] == 0)
            return -1;
        ChangeRecord rec;
        (rec = helper.sink.nextChangeRecord()).setRemove(((PssState) cast.getHead().value).history, side, 1);
        return -2;
    }

}
