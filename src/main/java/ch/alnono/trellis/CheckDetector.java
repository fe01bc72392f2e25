/*
 * Reports whether either side's slot-0 line has a kind other than 1 whose per-side, per-kind mask
 * is fully set in the shared occupancy mask, and is not covered by an opponent partner of piece
 * type 5. For kind 4 it checks the partners on slots 4 and 1; for every other kind it checks the
 * partner on slot 5.
 */
package ch.alnono.trellis;

import ch.alnono.commons.Indexes;
import ch.alnono.commons.moves.Engine;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.search.graph.Spp;
import ch.alnono.b.a.b.search2.Line;

public final class CheckDetector {
    /**
     * Indexed by side, then kind; only kinds 2 and 4 are filled, so kinds 0 and 3 read a zero
     * mask, which any occupancy matches, and go straight to the partner test.
     */
    private static final long[][] masks = new long[2][5];
    private final Position state;

    static {
        masks[0][4] = 8623620610L;
        masks[0][2] = 144680345642467328L;
        masks[1][4] = 275955859520L;
        masks[1][2] = 4629771060558954496L;
    }

    public CheckDetector(Position state) {
        this.state = state;
    }

    public final boolean hasThreat() {
        for (int side = 0; side <= 1; side++) {
            Line king = this.state.slots[side][0];
            int code = king.getLow();
            int kind = Encoding.kindSlots[code];
            if (kind != 1) {
                long occupied = this.state.context.mask;
                if ((occupied & masks[side][kind]) == masks[side][kind]) {
                    int opponent = Indexes.opposite[side];
                    Line line;
                    int partner;
                    if (kind == 4) {
                        line = this.state.slots[side][4];
                        partner = line.getHigh();
                        if (partner >= 0 && Encoding.pieceType[this.state.slots[opponent][partner].getLow()] == 5) {
                            line = this.state.slots[side][1];
                            partner = line.getHigh();
                            // With a type-5 partner on slot 4, a threat is still reported unless
                            // slot 1 also has a type-5 partner whose line ends on a square set in
                            // this side's attack mask for the kind.
                            if (partner < 0
                                    || (Engine.attackMasks[side][kind] & 1L << ((Spp) line.getSecond().value).square)
                                    == 0L ||
                                    Encoding.pieceType[this.state.slots[opponent][partner].getLow()] != 5) {
                                return true;
                            }
                        } else
                            return true;
                    } else {
                        line = this.state.slots[side][5];
                        partner = line.getHigh();
                        if (partner < 0 || Encoding.pieceType[this.state.slots[opponent][partner].getLow()] !=
                                5)
                            return true;
                    }
                }
            }
        }
        return false;
    }
}
