/*
 * Builds per-side bitmasks that group a side's slots 8 to 15 by the bit index of the kind their
 * low value maps to. For each side it records which groups occur more than once, and which slots
 * have the same bit index as the square before their marker. Among those it also marks the ones
 * whose kind 4 or kind 2 piece is still unsettled. Results stay in public arrays read by other
 * classes, and fillMasks fills a side only on its first call. The arrays other than activeMasks
 * are ORed into and never cleared here.
 */
package ch.alnono.b.a.b.search2;

import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.search.graph.Spp;
import ch.alnono.trellis.Position;

public final class ConflictMasks {
    /**
     * Per side, bits 0 to 7 mark groups with a slot matching its marker bit, bits 8 to 15 the same
     * groups holding an unsettled kind 4 piece, and bits 16 to 23 those holding an unsettled kind
     * 2 piece.
     */
    public final int[] activeMasks;
    public final int[][] slotMasks;
    /**
     * Per side, one bit per slot index from 8 to 15 whose marker bit is 4 while its own group
     * differs and its piece kind is at most 3.
     */
    public final int[] extraMasks;
    public final boolean[] usesKind3;
    public final boolean[] usesKind5;
    /**
     * Per side, group bits seen on two or more slots.
     */
    public final int[] deferredMasks;
    /**
     * Holds the bit set of groups seen on the side, not a count.
     */
    public final int[] conflictCounts;
    /** Other names of slotMasks and extraMasks (encoder/search/ChannelRouter). */
    public final int[][] masks;
    public final int[] captureMasks;
    private final Position state;

    public ConflictMasks(Position state) {
        this.state = state;
        activeMasks = new int[2];
        deferredMasks = new int[2];
        conflictCounts = new int[2];
        activeMasks[0] = -1;
        activeMasks[1] = -1;
        usesKind3 = new boolean[2];
        usesKind5 = new boolean[2];
        slotMasks = new int[2][8];
        extraMasks = new int[2];
        masks = slotMasks;
        captureMasks = extraMasks;
    }

    /**
     * After a side's first fill this changes nothing, since fillMasks returns at once.
     */
    public final void update(int side) {
        fillMasks(side);
    }

    // Computed lazily once per side; -1 marks a side that has not been filled yet
    public final void fillMasks(int side) {
        if (activeMasks[side] == -1) {
            activeMasks[side] = 0;
            int ix;
            Line line;
            int seen = 0;
            for (ix = 8; ix <= 15; ix = ix + 1) {
                line = state.slots[side][ix];
                int low;
                // Slots whose low value equals their own index are skipped.
                if ((low = line.getLow()) != ix) {
                    int kind = Encoding.sideKinds[side][low];
                    int bit = BoardTables.bitIndexes[kind];
                    // Example: if slots 9 and 12 both map to bit 3, slot 9 sets bit 3 in seen and
                    // slot 12 sets bit 3 in deferredMasks.
                    if ((seen & 1 << bit) != 0) {
                        deferredMasks[side] = deferredMasks[side] | 1 << bit;
                    } else {
                        seen = seen | 1 << bit;
                    }
                    int markerBit = BoardTables.bitIndexes[((Spp) line.marker.previous().item).gIndex];
                    if (bit == markerBit) {
                        activeMasks[side] = activeMasks[side] | 1 << bit;
                        slotMasks[side][bit] |= 1 << ix;
                        int pieceKind = Encoding.pieceKinds[low];
                        if (pieceKind == 4) {
                            // A line counts as settled when nothing follows its marker and its
                            // high value is non-negative; only unsettled lines set the upper
                            // bytes.
                            boolean settled = line.marker.next() == null && line.getHigh() >= 0;
                            if (!settled) {
                                activeMasks[side] = activeMasks[side] | 1 << bit + 8;
                            }
                        } else if (pieceKind == 2) {
                            boolean settled = line.marker.next() == null && line.getHigh() >= 0;
                            if (!settled) {
                                activeMasks[side] = activeMasks[side] | 1 << bit + 16;
                            }
                        }
                    } else if (markerBit == 4 && Encoding.pieceKinds[line.getLow()] <= 3) {
                        extraMasks[side] |= 1 << ix;
                    }

                    if (markerBit == 3) {
                        usesKind3[side] = true;
                    }
                    if (markerBit == 5) {
                        usesKind5[side] = true;
                    }
                }
            }
            conflictCounts[side] = seen;
        }
    }
}
