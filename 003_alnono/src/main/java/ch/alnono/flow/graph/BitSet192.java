package ch.alnono.flow.graph;

import ch.alnono.commons.indexed.Copyable;
import ch.alnono.commons.indexed.bits.LongHolder2;

/**
 * Fixed 192-bit set held in three 64-bit words, bits 0-63 in lowWord, 64-127 in midWord, 128-191
 * in highWord.
 */
public final class BitSet192 implements Copyable {

    public LongHolder2 lowWord;
    public LongHolder2 midWord;
    public LongHolder2 highWord;

    public static BitSet192 create() {
        return new BitSet192(LongHolder2.zero(), LongHolder2.zero(), LongHolder2.zero());
    }

    // Used by SubGraph.EMPTY.
    public static BitSet192 createEmpty() {
        // All bits start set here, unlike create(), so the shared empty subgraph reports every
        // arc.
        return new BitSet192(LongHolder2.allOnes(), LongHolder2.allOnes(), LongHolder2.allOnes());
    }

    private BitSet192(LongHolder2 lowWord, LongHolder2 midWord, LongHolder2 highWord) {
        this.lowWord = lowWord;
        this.midWord = midWord;
        this.highWord = highWord;
    }

    public final void clear() {
        this.lowWord.bits = 0L;
        this.midWord.bits = 0L;
        this.highWord.bits = 0L;
    }

    /**
     * No range check: a bit of 192 or more lands in highWord with Java's shift count taken mod 64,
     * so bit 192 sets bit 0 of highWord.
     */
    public final void set(final int bit) {
        if (bit < 64) {
            this.lowWord.bits |= 1L << bit;
        } else if (bit < 128) {
            this.midWord.bits |= 1L << (bit - 64);
        } else {
            this.highWord.bits |= 1L << (bit - 128);
        }
    }

    public final void union(final BitSet192 other) {
        this.lowWord.bits |= other.lowWord.bits;
        this.midWord.bits |= other.midWord.bits;
        this.highWord.bits |= other.highWord.bits;
    }

    /**
     * Ors both operands into the existing contents; it does not replace them, so clear first to
     * get a plain union.
     */
    public final void unionOf(final BitSet192 firstOperand, final BitSet192 secondOperand) {
        this.lowWord.bits |= firstOperand.lowWord.bits | secondOperand.lowWord.bits;
        this.midWord.bits |= firstOperand.midWord.bits | secondOperand.midWord.bits;
        this.highWord.bits |= firstOperand.highWord.bits | secondOperand.highWord.bits;
    }

    // True when every bit set in both this and mask is also set in reached.
    public final boolean isCoveredBy(final BitSet192 reached, final BitSet192 mask) {
        // Example: this=0b110, mask=0b011, reached=0b010 gives 0b110 & 0b011 & ~0b010 = 0, so
        // covered.
        return (this.lowWord.bits & mask.lowWord.bits & ~reached.lowWord.bits) == 0
                && (this.midWord.bits & mask.midWord.bits & ~reached.midWord.bits) == 0
                && (this.highWord.bits & mask.highWord.bits & ~reached.highWord.bits) == 0;
    }

    @Override
    public final void copyTo(final Copyable target) {
        // Shares the word holders rather than copying values, so later writes through either set
        // show in both.
        final BitSet192 t = (BitSet192) target;
        final BitSet192 s = this;
        t.lowWord = s.lowWord;
        t.midWord = s.midWord;
        t.highWord = s.highWord;
    }
}
