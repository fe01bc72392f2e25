package ch.alnono.search.graph;

import ch.alnono.commons.indexed.Copyable;
import ch.alnono.commons.indexed.bits.LongHolder2;

/**
 * Fixed 320-bit set of arc numbers (0 to 319, the numbers an ArcSet gives) held in five 64-bit
 * words, bits 0-63 in castleMaskA, 64-127 in castleMaskB, 128-191 in castleMaskC, 192-255 in
 * castleMaskD, 256-319 in castleMaskE.
 */
public final class ArcMask implements Copyable {

    public LongHolder2 castleMaskA;
    public LongHolder2 castleMaskB;
    public LongHolder2 castleMaskC;
    public LongHolder2 castleMaskD;
    public LongHolder2 castleMaskE;

    public static ArcMask create() {
        return new ArcMask();
    }

    // Used by SubGraph.EMPTY and the group of no free move.
    public static ArcMask full() {
        // All bits start set here, unlike create(), so the shared empty subgraph reports every
        // arc.
        return new ArcMask(LongHolder2.allOnes(), LongHolder2.allOnes(), LongHolder2.allOnes(),
                LongHolder2.allOnes(), LongHolder2.allOnes());
    }

    /**
     * All five words start at zero, so a new mask is the empty set and isEmpty() is true.
     */
    public ArcMask() {
        this(LongHolder2.zero(), LongHolder2.zero(), LongHolder2.zero(), LongHolder2.zero(),
                LongHolder2.zero());
    }

    private ArcMask(LongHolder2 castleMaskA, LongHolder2 castleMaskB, LongHolder2 castleMaskC,
                    LongHolder2 castleMaskD, LongHolder2 castleMaskE) {
        this.castleMaskA = castleMaskA;
        this.castleMaskB = castleMaskB;
        this.castleMaskC = castleMaskC;
        this.castleMaskD = castleMaskD;
        this.castleMaskE = castleMaskE;
    }

    public final void clear() {
        // Zeroes the existing holders in place rather than replacing them.
        this.castleMaskA.bits = 0L;
        this.castleMaskB.bits = 0L;
        this.castleMaskC.bits = 0L;
        this.castleMaskD.bits = 0L;
        this.castleMaskE.bits = 0L;
    }

    /**
     * No range check: a bit of 320 or more lands in castleMaskE with Java's shift count taken mod
     * 64, so bit 320 sets bit 0 of castleMaskE.
     */
    public final void add(final int bit) {
        if (bit < 64) {
            this.castleMaskA.bits |= 1L << bit;
        } else if (bit < 128) {
            // Each branch subtracts its word's base. Bit 70 sets bit 6 of castleMaskB.
            this.castleMaskB.bits |= 1L << (bit - 64);
        } else if (bit < 192) {
            this.castleMaskC.bits |= 1L << (bit - 128);
        } else if (bit < 256) {
            this.castleMaskD.bits |= 1L << (bit - 192);
        } else {
            this.castleMaskE.bits |= 1L << (bit - 256);
        }
    }

    public final void add(final int bit, final int other) {
        // Same as two single adds, so equal bits set one bit once.
        add(bit);
        add(other);
    }

    public final boolean contains(final int bit) {
        final LongHolder2 word = bit < 64 ? this.castleMaskA : bit < 128 ? this.castleMaskB
                : bit < 192 ? this.castleMaskC : bit < 256 ? this.castleMaskD : this.castleMaskE;
        // No subtraction is needed here because Java takes a long shift count mod 64. Bit 130
        // tests bit 2 of castleMaskC, the same bit add(130) sets with 1L << (130 - 128).
        return (word.bits & 1L << bit) != 0L;
    }

    public final boolean isEmpty() {
        // Or-ing the five words gives 0 only when no bit is set in any of them.
        return (this.castleMaskA.bits | this.castleMaskB.bits | this.castleMaskC.bits
                | this.castleMaskD.bits | this.castleMaskE.bits) == 0L;
    }

    /** Other names of union, as cache2/SlaveSearch adds the arcs one or two vertices reach to its snapshot. */
    public final void add(final ArcMask other) {
        union(other);
    }

    public final void add(final ArcMask first, final ArcMask second) {
        union(first);
        union(second);
    }

    public final void union(final ArcMask other) {
        // Changes only this mask, never other. A union with itself changes nothing.
        this.castleMaskA.bits |= other.castleMaskA.bits;
        this.castleMaskB.bits |= other.castleMaskB.bits;
        this.castleMaskC.bits |= other.castleMaskC.bits;
        this.castleMaskD.bits |= other.castleMaskD.bits;
        this.castleMaskE.bits |= other.castleMaskE.bits;
    }

    /**
     * Ors both operands into the existing contents; it does not replace them, so clear first to
     * get a plain union.
     */
    public final void unionOf(final ArcMask firstOperand, final ArcMask secondOperand) {
        // Example: this={5}, first={1}, second={2} gives {1,2,5}. The 5 survives because nothing
        // clears this mask first.
        this.castleMaskA.bits |= firstOperand.castleMaskA.bits | secondOperand.castleMaskA.bits;
        this.castleMaskB.bits |= firstOperand.castleMaskB.bits | secondOperand.castleMaskB.bits;
        this.castleMaskC.bits |= firstOperand.castleMaskC.bits | secondOperand.castleMaskC.bits;
        this.castleMaskD.bits |= firstOperand.castleMaskD.bits | secondOperand.castleMaskD.bits;
        this.castleMaskE.bits |= firstOperand.castleMaskE.bits | secondOperand.castleMaskE.bits;
    }

    // True when every bit set in both this and mask is also set in reached: all the arcs this one
    // waits for in that group have been played.
    public final boolean allows(final ArcMask reached, final ArcMask mask) {
        // Example: this=0b110, mask=0b011, reached=0b010 gives 0b110 & 0b011 & ~0b010 = 0, so
        // covered.
        return (this.castleMaskA.bits & mask.castleMaskA.bits & ~reached.castleMaskA.bits) == 0
                && (this.castleMaskB.bits & mask.castleMaskB.bits & ~reached.castleMaskB.bits) == 0
                && (this.castleMaskC.bits & mask.castleMaskC.bits & ~reached.castleMaskC.bits) == 0
                && (this.castleMaskD.bits & mask.castleMaskD.bits & ~reached.castleMaskD.bits) == 0
                && (this.castleMaskE.bits & mask.castleMaskE.bits & ~reached.castleMaskE.bits) == 0;
    }

    @Override
    public final void copyTo(final Copyable target) {
        // Copies the word values into the target's own holders, so the two sets stay independent.
        final ArcMask t = (ArcMask) target;
        // The cast above requires an ArcMask target. Any other Copyable fails with
        // ClassCastException.
        final ArcMask s = this;
        t.castleMaskA.bits = s.castleMaskA.bits;
        t.castleMaskB.bits = s.castleMaskB.bits;
        t.castleMaskC.bits = s.castleMaskC.bits;
        t.castleMaskD.bits = s.castleMaskD.bits;
        t.castleMaskE.bits = s.castleMaskE.bits;
    }

    @Override
    public final String toString() {
        StringBuilder b = new StringBuilder("{");
        // Walks all 320 numbers, so the cost does not depend on how many bits are set.
        for (int i = 0; i < 320; i++) {
            if (contains(i)) {
                // The "{" already in the builder gives length 1, so only the second and later
                // numbers get a comma. Bits 3 and 70 print as {3,70}.
                b.append(b.length() > 1 ? "," : "").append(i);
            }
        }
        return b.append('}').toString();
    }
}
