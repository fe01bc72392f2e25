/*
 * Looks, per side, for an open line whose last links run in one straight direction, where at least
 * one square of that straight stretch is occupied on the board. It then searches for another open
 * line that ends inside the stretch and whose last segment covers the first line's end square. For
 * the first such pair it queues a change through the frame's change context and returns -2. It
 * returns -1 when a blocker is found but no change can be made, and 0 when no pair exists. Both
 * fields are set once in the constructor, and the method writes only to the sink.
 */
package ch.alnono.b.a.b.search2;

import ch.alnono.commons.bitboards.BetweenMasks;
import ch.alnono.commons.bitboards.LineMasks;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.commons.lists.Link;
import ch.alnono.analysis.cache2.AttackPosition;
import ch.alnono.search.graph.Spp;
import ch.alnono.trellis.Move;
import ch.alnono.trellis.Position;
import ch.alnono.b.a.b.search.ChangeRecord;
import ch.alnono.b.a.b.search.Frame;
import ch.alnono.pss.state.PssState;

public final class ChainExtender {

    private final Position state;
    private final Frame sink;
    /**
     * Indexed by the direction code from LineMasks.directionCodes, with entries 1 to 8 set and
     * entry 0 left zero; it is read only when pricing a chained blocker, to decide whether the
     * square behind the stretch start must be tested.
     */
    private final static long[] masks;

    static {
        masks = new long[9];
        masks[1] = 72340172838076673l;
        masks[2] = 72340172838076927l;
        masks[3] = 255l;
        masks[4] = -9187201950435737345l;
        masks[5] = -9187201950435737472l;
        masks[6] = -35887507618889600l;
        masks[7] = -72057594037927936l;
        masks[8] = -71775015237779199l;
    }

    public ChainExtender(Position state, Frame sink) {
        this.state = state;
        this.sink = sink;
    }

    /**
     * The first qualifying blocker ends the whole scan, so at most one change is queued per call.
     */
    public final int tryExtend() {
        for (int side = 0; side <= 1; side++) {
            int hands;
            outer:
            for (int square = (hands = state.counts[side]) == 0 ? 0 : 8; square <= 15; square++) {
                Line line = state.slots[side][square];
                // A slot qualifies when its side has no count left, its piece kind is 6, or
                // exactly one count remains and its last link is kind 2.
                if (hands == 0 || Encoding.pieceKinds[line.getLow()] == 6
                        || hands == 1 && ((Spp) line.getSecond().item).kind == 2) {
                    Link p;
                    // The line must be open with depth above 1, its second link must not be its
                    // last, and the link before the end must be shared by at most one spp; piece
                    // kind 5 passes only when the last link is kind 2.
                    if (line.depth > 1 && line.getHigh() == -1 && line.getFirst().next() != line.getSecond()
                            && (Encoding.pieceKinds[line.getLow()] != 5 || ((Spp) line.getSecond().item).kind == 2)
                            && ((Spp) (p = line.getSecond().previous()).item).sppCount <= 1) {
                        int end = ((Spp) line.getSecond().item).gIndex;
                        int g = ((Spp) p.item).gIndex;
                        // arcRole is the direction from the last-but-one square to the end square;
                        // the walk below extends the stretch while each earlier step keeps this
                        // same direction.
                        byte arcRole = LineMasks.directionCodes[g][end];
                        Link start = null;
                        // Walk back while the chain keeps the same direction
                        do {
                            // Running off the front means the whole line is straight, so the
                            // stretch starts at its first link.
                            if ((p = p.previous()) == null) {
                                start = line.getFirst();
                            } else {
                                Spp item;
                                if (((item = (Spp) p.item).flags & 2) != 0) {
                                    // A flag 2 link anywhere on the straight stretch rules this
                                    // line out, and the labelled continue moves to the next slot.
                                    continue outer;
                                }

                                int previousIndex = g;
                                g = item.gIndex;
                                // A turn, or a link shared by more than one spp, ends the stretch
                                // just after the current link. Example: links on 10, 11, 12, 13 in
                                // one direction with a bend before 10 give start at 10.
                                if (arcRole != LineMasks.directionCodes[g][previousIndex] || ((Spp) p.item).sppCount > 1) {
                                    start = p.next();
                                }
                            }
                        } while (start == null);
                        int startIndex = ((Spp) start.item).gIndex;

                        // The start square is ORed in so that a piece standing on it also counts
                        // as occupying the stretch.
                        long span = BetweenMasks.betweenMasks[startIndex][end] | 1l << startIndex;
                        // A blocking line is searched for only when at least one square of the
                        // stretch is occupied.
                        if ((state.context.context.board.occupancy & span) != 0l) {
                            for (int side2 = 0; side2 <= 1; side2++) {
                                for (int line2 = 0; line2 <= 15; line2++) {
                                    if (line2 != square || side2 != side) {
                                        Line other;
                                        int otherEnd = ((Spp) (other = state.slots[side2][line2]).getSecond().item).gIndex;
                                        Spp before;
                                        // The other line must be open, end inside span and have
                                        // more than one link. Its next-to-last link must carry no
                                        // flag 2 and be shared by exactly one spp. Its last
                                        // segment, both ends included, must cover this line's end
                                        // square.
                                        if (other.getHigh() == -1 && (span & 1l << otherEnd) != 0l
                                                && other.getFirst() != other.getSecond()
                                                && ((before = (Spp) other.getSecond().previous().item).flags & 2) == 0
                                                && before.sppCount == 1
                                                && ((BetweenMasks.betweenMasks[before.gIndex][otherEnd] | 1l << otherEnd
                                                | 1l << before.gIndex) & 1l << end) != 0l) {
                                            // With a chain attached, a removal count k0 is priced
                                            // from side2's count; without one, the next planned
                                            // state is looked up below.
                                            if (before.chain != null) {
                                                // A last link of kind 2 costs a flat 2, recorded as
                                                // a change on slot line2 rather than on a history.
                                                if (((Spp) other.getSecond().item).kind == 2) {
                                                    if (state.counts[side2] < 2) {
                                                        return -1;
                                                    }
                                                    sink.context.newChange().set(side2, line2, false, 2);
                                                    return -2;
                                                }
                                                // The same flat price of 2 applies to a two-link
                                                // line whose low value is 24, 25, 30 or 31.
                                                if (other.getFirst().next() == other.getSecond() && (other.getLow() == 24
                                                        || other.getLow() == 25 || other.getLow() == 31 || other.getLow() == 30)) {
                                                    if (state.counts[side2] < 2) {
                                                        return -1;
                                                    }
                                                    sink.context.newChange().set(side2, line2, false, 2);
                                                    return -2;
                                                }
                                                int k0;
                                                int k2;
                                                // Piece kind 6 is priced at 62, so this case returns
                                                // -1 unless side2's count is at least 62.
                                                if ((k2 = Encoding.pieceKinds[other.getLow()]) == 6) {
                                                    k0 = 62;
                                                } else {
                                                    int g3 = ((Spp) start.item).gIndex;
                                                    int g4;
                                                    // s is 1 when the stretch starts at the line's first
                                                    // link or the start square is in the direction's
                                                    // mask; g4 is then 1 without a further test.
                                                    int s = (start.previous() != null
                                                            && (masks[arcRole] & 1l << g3) == 0) ? 0 : 1;
                                                    if (s != 0) {
                                                        g4 = 1;
                                                    } else if ((~masks[arcRole] & 1l << g3) != 0) {
                                                        // Otherwise the square one direction step behind the
                                                        // start is tested, and g4 is 1 only when its bit is
                                                        // clear in state.context.mask.
                                                        int shifted = g3 - LineMasks.directionDeltas[arcRole];
                                                        boolean open = (~state.context.mask & 1l << shifted) != 0;
                                                        g4 = open ? 1 : 0;
                                                    } else {
                                                        g4 = 0;
                                                    }
                                                    int k1 = g4;
                                                    // With g4 set, kinds 3 and 4 cost 2, while kind 2
                                                    // costs the attack board's route cost for the other
                                                    // line's last segment avoiding this end square,
                                                    // minus one, capped at 2. Every other case costs 1.
                                                    if (g4 != 0 && (k2 == 3 || k2 == 4)) {
                                                        k0 = 2;
                                                    } else if (k1 != 0 && k2 == 2) {
                                                        AttackPosition board = state.generators[((Spp) other.getFirst().item).level].boards[2];
                                                        int g6 = ((Spp) other.getSecond().previous().item).gIndex;
                                                        int g7 = ((Spp) other.getSecond().item).gIndex;
                                                        k0 = Math.min(2, board.cost(g6, g7, 1l << end, true,
                                                                true, 0L, board.routes[g6][g7]) - 1);
                                                    } else {
                                                        k0 = 1;
                                                    }
                                                }
                                                // Example: k0 = 2 with state.counts[side2] = 1
                                                // returns -1; with a count of 2, a removal of 2 is
                                                // queued on the chain's history and -2 is returned.
                                                if (k0 > state.counts[side2]) {
                                                    return -1;
                                                } else {
                                                    ChangeRecord changes;
                                                    (changes = sink.context.getChanges()).setRemove(before.chain.history, side2, k0);
                                                    return -2;
                                                }
                                            }
                                            // Without a chain, a removal of 1 on the next planned
                                            // state is queued only for a last link that is not
                                            // kind 2 while side2 still has a count.
                                            if (((Spp) other.getSecond().item).kind != 2 && state.counts[side2] != 0) {
                                                PssState planned = Move.findNextPss(other, before, state.state.cells);
                                                ChangeRecord changes;
                                                (changes = sink.context.getChanges()).setRemove(planned.history, side2, 1);
                                                return -2;
                                            }
                                            return -1;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Neither side had a straight, partly occupied stretch with a qualifying blocker.
        return 0;
    }
}
