/*
 * Checks each cell's link chain, walked from tail to head, against sequence bits implied by later
 * links and by other-side cells whose head is their tail. For each history that lacks some of
 * these bits, it queues a change record through the FrameStack's journal to add the union. A
 * further pass handles the paired-slot case for tails whose square value matches offset70.
 * isConverged returns true only when the pass queued no record.
 */
package ch.alnono.encoder.search;

import ch.alnono.commons.Indexes;
import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.board.Geometry;
import ch.alnono.commons.lists.Link;
import ch.alnono.trellis.Position;
import ch.alnono.b.a.b.search.FrameStack;
import ch.alnono.pss.state.Cell;
import ch.alnono.pss.state.PssHistory;
import ch.alnono.pss.state.PssState;

public final class ConvergenceChecker {

    private final Position state;
    private final FrameStack encoder;

    public ConvergenceChecker(Position state, FrameStack encoder) {
        this.state = state;
        this.encoder = encoder;
    }

    public final boolean isConverged(int[] counts) {
        boolean update = false;
        for (int sideX = 0; sideX <= 1; sideX++) {
            for (int i = 0; i <= 15; i++) {
                Cell ei = state.state.root.getCell(sideX, i);
                Link ej = ei.tail();
                // Holds the sequence bits gathered from links after the current one, which earlier
                // histories are compared against.
                long ei_beta = 0;
                while (ej.previous() != null) {
                    Link ejPrev = ej.previous();
                    long ejPrevBits = ((PssState) ejPrev.value).history.getSumBits();
                    // The comparison runs before ej's own bit is merged, so ejPrev is checked only
                    // against links after ej. The head is checked but never adds a bit.
                    if ((ei_beta & ~ejPrevBits) != 0) {
                        update = true;
                        encoder.state.changes.nextChangeRecord().setAddValue(
                                ((PssState) ejPrev.value).history,
                                ei_beta | ((PssState) ejPrev.value).history.getSumBits()
                        );
                    }
                    if (((PssState) ej.value).vMt >= 0) {
                        int vej = ((PssState) ej.value).vMt;
                        int sideY = Indexes.OPPOSITE[sideX];
                        Cell evej = state.state.root.getCell(sideY, vej);
                        // A bit is taken only from an other-side cell whose head is its tail, and
                        // only when its slot is 8 or above, that side's count is below 2, or slot
                        // 4 or 5 has both set bits of its side's mask present in context.mask.
                        if (evej.head() == evej.tail() && (vej >= 8 || counts[sideY] < 2
                                || vej == 4 && (state.context.mask & lowMasks[sideY]) == lowMasks[sideY]
                                || vej == 5 && (state.context.mask & highMasks[sideY]) == highMasks[sideY]))
                            ei_beta |= 1L << ((PssState) evej.head().value).sequence;
                    }
                    ej = ejPrev;
                }
                if (ei.pairedSlot() >= 8 && BoardTables.sideAPieces[((PssState) ei.tail().value).sequence] == Geometry.offset70[Indexes.OPPOSITE[sideX]] && ei.tail() != ei.head()) {

                    Cell eice = state.state.root.getCell(Indexes.OPPOSITE[sideX], ei.pairedSlot());
                    Link ecj = eice.head().next();
                    // The walk has no null check: it needs a link with sign 2 after the paired
                    // cell's head.
                    while (((PssState) ecj.value).sign != 2) {
                        ecj = ecj.next();
                    }
                    if (((PssState) ecj.value).vMt == i && ((PssState) ecj.previous().value).vMt >= 8) {
                        Cell ej_c_i = state.state.root.getCell(sideX, ((PssState) ecj.previous().value).vMt);
                        if (ej_c_i.head() == ej_c_i.tail()) {

                            // The target here is the history of the link just before the tail, not
                            // the tail's own history.
                            PssHistory ei_c_beta = ((PssState) ei.tail().previous().value).history;
                            long ej_c_i_beta = 1L << ((PssState) ej_c_i.head().value).sequence;
                            if ((ej_c_i_beta & ~ei_c_beta.getSumBits()) != 0) {
                                update = true;
                                encoder.state.changes.nextChangeRecord().setAddValue(
                                        ei_c_beta,
                                        ej_c_i_beta | ei_c_beta.getSumBits()
                                );

                            }
                        }

                    }
                }
            }
        }
        return !update;
    }

    private static final long[] lowMasks = {0x02000200L, 0x40004000L};
    private static final long[] highMasks = {0x0002000200000000L, 0x0040004000000000L};
}
