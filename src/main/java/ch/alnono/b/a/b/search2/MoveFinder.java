/*
 * For each side, looks for fixed shapes in the opposite side's guard, pair and target slots while
 * this side has a kind 5 line in a given mask group. On a match it removes two counts from the
 * pair line's chain history through the frame's change context. findMove fills the ConflictMasks
 * for the checked side before reading slotMasks. The first match ends the scan and its result, 0,
 * -1 or -2, is returned as is; 0 also comes back when nothing matches.
 */
package ch.alnono.b.a.b.search2;

import ch.alnono.commons.Indexes;
import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.search.graph.Spp;
import ch.alnono.trellis.Position;
import ch.alnono.b.a.b.search.ChangeRecord;
import ch.alnono.b.a.b.search.Frame;
import ch.alnono.pss.state.PssHistory;

public final class MoveFinder {
    private final Position state;
    private final ConflictMasks masks;

    /**
     * Each table is indexed by k: k = 0 checks guard slot 9, pair slot 6, mask group 1, target
     * slot 11 and expected bit 2, while k = 1 uses 14, 7, 6, 12 and 5.
     */
    private static int[] slotA = {1, 6};
    private static int[] slotB = {6, 7};
    private static int[] slotC = {9, 14};
    private static int[] slotD = {11, 12};
    private static int[] slotE = {2, 5};
    private final Frame sink;

    public MoveFinder(Position state, ConflictMasks masks, Frame sink) {
        this.state = state;
        this.masks = masks;
        this.sink = sink;
    }

    public final int findMove() {
        for (int side = 0; side <= 1; side++) {
            int other = Indexes.otherSide(side);
            for (int k = 0; k <= 1; k++) {
                int guardSlot = slotC[k];
                Line guard;
                // The guard line must be open with exactly two links, its first shared by one spp,
                // and its two squares must map to different bit indexes.
                if ((guard = state.slots[other][guardSlot]).getHigh() == -1
                        && guard.getFirst().next() == guard.getSecond()
                        && ((Spp) guard.getFirst().item).sppCount == 1
                        && BoardTables.bitIndexes[((Spp) guard.getSecond().item).gIndex]
                        != BoardTables.bitIndexes[((Spp) guard.getFirst().item).gIndex]) {
                    int maskSlot = slotA[k];
                    int pairSlot = slotB[k];
                    int expectedBit = slotE[k];
                    int targetSlot = slotD[k];
                    Line pair;
                    // The pair line must be open with two links on the same gIndex, the first
                    // shared by two spps.
                    if ((pair = state.slots[other][pairSlot]).getFirst().next() == pair.getSecond()
                            && ((Spp) pair.getFirst().item).gIndex == ((Spp) pair.getSecond().item).gIndex
                            && ((Spp) pair.getFirst().item).sppCount == 2 && pair.getHigh() == -1) {
                        this.masks.fillMasks(side);
                        if (masks.slotMasks[side][maskSlot] != 0) {
                            for (int ix = 8; ix <= 15; ix = ix + 1) {
                                if ((masks.slotMasks[side][maskSlot] & 1 << ix) != 0) {
                                    Line candidate = state.slots[side][ix];
                                    Line target;
                                    // A kind 5 candidate qualifies while links remain after its
                                    // marker or its line is open.
                                    if (Encoding.pieceKinds[candidate.getLow()] == 5
                                            && (candidate.marker.next() != null || candidate.getHigh() == -1)
                                            && (target = state.slots[other][targetSlot]).getHigh() == -1) {
                                        // A one-link target, or a two-link target whose end falls
                                        // in the expected bit group, triggers the move.
                                        if (target.getFirst() == target.getSecond()) {
                                            // This return ends the search even when emitMove gives
                                            // 0.
                                            return emitMove(((Spp) pair.getFirst().item).chain.history, other);
                                        }
                                        if (target.getFirst().next() == target.getSecond()
                                                && ((Spp) target.getFirst().item).sppCount == 1
                                                && BoardTables.bitIndexes[((Spp) target.getSecond().item).gIndex] == expectedBit) {
                                            return emitMove(((Spp) pair.getFirst().item).chain.history, other);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Only a history whose last move is 2 is changed. Two counts are removed from side, or -1 is
     * returned when fewer than two remain; any other history gives 0.
     */
    private int emitMove(PssHistory history, int side) {
        int lastMove = history.lastMove;
        if (lastMove == 2) {
            if (state.counts[side] < 2) {
                return -1;
            } else {
                ChangeRecord changes;
                (changes = sink.context.getChanges()).setRemove(history, side, 2);
                return -2;
            }
        }
        return 0;
    }
}
