/*
 * A fixed 256-bit set made of four 64-bit words, used for per-mode edge masks on vertices and for
 * subgraph bits. Bits are set by edge index, tested against a mask and a topology set, and cleared
 * or copied by accept in place, so the LongBits holders are never swapped.
 */
package ch.alnono.flow.network;

import ch.alnono.commons.collections.Item;
import ch.alnono.commons.bitset.LongBits;

public final class QuadBitSet
implements Item {

    public LongBits word0;
    public LongBits word1;
    public LongBits word2;
    public LongBits word3;

    public static QuadBitSet newEmpty () {
        return new QuadBitSet(LongBits.ofZero(), LongBits.ofZero(), LongBits.ofZero(), LongBits.ofZero());
    }

    public static QuadBitSet newFull () {
        return new QuadBitSet(LongBits.ofAllOnes(), LongBits.ofAllOnes(), LongBits.ofAllOnes(), LongBits.ofAllOnes());
    }

    private QuadBitSet (LongBits word0, LongBits word1, LongBits word2, LongBits word3) {
        this.word0 = word0;
        this.word1 = word1;
        this.word2 = word2;
        this.word3 = word3;
    }

    public final void clear () {
        this.word0.bits = 0L;
        this.word1.bits = 0L;
        this.word2.bits = 0L;
        this.word3.bits = 0L;
    }

    /**
     * Picks the word by range, then shifts within it: i = 130 sets bit 2 of word2. Indices belong
     * in 0..255; a long shift uses only its low six bits, so 260 would set bit 4 of word3 and a
     * negative index lands in word0.
     */
    public final void setBit (int i) {
        if (i < 128) {
            if (i < 64) {
                this.word0.bits |= (1L << i);
            }
            else {
                this.word1.bits |= (1L << (i - 64));
            }
        }
        else {
            if (i < 192) {
                this.word2.bits |= (1L << (i - 128));
            }
            else {
                this.word3.bits |= (1L << (i - 192));
            }
        }
    }

    // true when no bit set both here and in topo lies outside mask
    public final boolean matchesMask (QuadBitSet mask, QuadBitSet topo) {
        // Example: bit 5 set here and in topo but clear in mask makes that word nonzero, so the
        // result is false; bits absent from topo never matter.
        return (
            (this.word0.bits & topo.word0.bits & ~mask.word0.bits) == 0L
                && (this.word1.bits & topo.word1.bits & ~mask.word1.bits) == 0L
                && (this.word2.bits & topo.word2.bits & ~mask.word2.bits) == 0L
                && (this.word3.bits & topo.word3.bits & ~mask.word3.bits) == 0L
        );
    }

    @Override
    public final void accept (Item i) {
        QuadBitSet i_Cast = (QuadBitSet) i;
        QuadBitSet this_Tail = this;

        i_Cast.word0.bits = this_Tail.word0.bits;
        i_Cast.word1.bits = this_Tail.word1.bits;
        i_Cast.word2.bits = this_Tail.word2.bits;
        i_Cast.word3.bits = this_Tail.word3.bits;
    }
}
