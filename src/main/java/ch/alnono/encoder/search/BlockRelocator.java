/*
 * Scans the slot lines of each side with a positive count for runs of live links that end at a
 * boundary link. For the first run whose computed span fits that side's count, it queues one
 * landmark request through the Frame's journal and returns -2. A call returns 0 when no run
 * qualifies, so it queues at most one request.
 */
package ch.alnono.encoder.search;

import ch.alnono.commons.lists.Link;
import ch.alnono.search.graph.Spp;
import ch.alnono.solver.core.model.graph.arcs.Arc2;
import ch.alnono.trellis.Position;
import ch.alnono.b.a.b.search.Frame;
import ch.alnono.b.a.b.search2.Line;
import ch.alnono.chess.board.model.graph.Graph;

public final class BlockRelocator {

    private final Position state;
    private final Frame costs;
    public Graph pages;

    public BlockRelocator(Position state, Frame costs) {
        this.state = state;
        this.costs = costs;
    }

    public final int relocatePairs() {
        state:
        for (int side = 0; side <= 1; side++) {
            if (state.counts[side] <= 0) continue state;
            for (int i = 0; i <= 15; i++) {
                Line path = state.slots[side][i];
                Link prev = path.getFirst();
                Link sppi = prev.next();
                for (boolean live = false; sppi != null; ) {
                    // A link is live when iffMax is below Integer.MAX_VALUE - 100; anything at or
                    // above that value ends the current run.
                    if (((Spp) sppi.value).iffMax < 0x7fffffff - 100) {
                        live = true;
                    } else {
                        if (live && prev != null) {
                            int proc;
                            prevNext:
                            while (true) {
                                proc = 0;
                                Link sppj = sppi;
                                Link sppj_prev = prev;
                                Arc2 ei = ((Spp) sppj.value).forwardArcs;
                                Arc2 ej = ((Spp) sppj_prev.value).backwardArcs;
                                // Shift binds looser than + and -, so the whole difference is
                                // halved. For example, latest 10, earliest 3 and distance 1 give
                                // (10 + 2 - 3) >> 1 = 4, so span is 3.
                                int span = (ei.latest + 2 - ej.earliest >> 1) - ((Spp) sppj_prev.value).distanceTo(((Spp) sppj.value));
                                if (span <= state.counts[ei.owner.level]) {
                                    Link sppj_next = sppj_prev.next();
                                    // Only links strictly between prev and the boundary are tried,
                                    // and the first whose iffMax reaches span is the one
                                    // requested.
                                    while (sppj_next != null && sppj_next != sppj) {
                                        int spwj_next_i = ((Spp) sppj_next.value).iffMax;
                                        if (spwj_next_i >= span) {
                                            costs.journal.nextLandmarkRequest().set(
                                                    ((Spp) sppj_next.value).level, ((Spp) sppj_next.value).slot, ((Spp) sppj_prev.value).chain,
                                                    ((Spp) sppj_next.value).square
                                            );
                                            proc = -2;
                                            break prevNext;
                                        }
                                        sppj_next = sppj_next.next();
                                    }
                                    break prevNext;
                                }
                                break prevNext;
                            }
                            if (proc == -2) return -2;
                        }
                        // The request uses prev's chain, so a boundary without a chain clears
                        // prev, and the following run is ignored even if it is live.
                        prev = ((Spp) sppi.value).chain != null ? sppi : null;
                        live = false;
                    }
                    sppi = sppi.next();
                }
            }
        }
        return 0;
    }
}
