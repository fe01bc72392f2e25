/*
 * Represents a 256-bit set as four 64-bit words, each in a LongHolder2: word0 holds bits 0–63,
 * word1 bits 64–127, word2 bits 128–191 and word3 bits 192–255. set and get choose the word with a
 * two-level range test, then shift within that word. union and clear change this set in place,
 * intersect builds a new set, and copyTo writes the words into an existing target. The word fields
 * are public and are changed through their bits field, so the holder objects are state shared with
 * anyone who holds a reference to them.
 */
package ch.alnono.flow.graph;

import ch.alnono.commons.indexed.Copyable;
import ch.alnono.commons.indexed.bits.LongHolder2;

public final class BitSet256 implements Copyable {

    public LongHolder2 word0;

    public LongHolder2 word1;

    public LongHolder2 word2;

    public LongHolder2 word3;

    public static BitSet256 create() {
        return new BitSet256(LongHolder2.zero(), LongHolder2.zero(),
                LongHolder2.zero(), LongHolder2.zero());
    }

    public static BitSet256 createEmpty() {
        return new BitSet256(LongHolder2.allOnes(), LongHolder2.allOnes(),
                LongHolder2.allOnes(), LongHolder2.allOnes());
    }

    /**
     * Both arguments stay unchanged, and the result is a newly allocated set whose words are the
     * bitwise AND of the inputs; for example, word0 values 0b1100 and 0b1010 give 0b1000.
     */
    public static BitSet256 intersect(BitSet256 dst, BitSet256 src) {
        BitSet256 result = new BitSet256(LongHolder2.zero(), LongHolder2.zero(),
                LongHolder2.zero(), LongHolder2.zero());
        result.word0.bits = dst.word0.bits & src.word0.bits;
        result.word1.bits = dst.word1.bits & src.word1.bits;
        result.word2.bits = dst.word2.bits & src.word2.bits;
        result.word3.bits = dst.word3.bits & src.word3.bits;
        return result;
    }

    private BitSet256(LongHolder2 word0, LongHolder2 word1, LongHolder2 word2, LongHolder2 word3) {
        this.word0 = word0;
        this.word1 = word1;
        this.word2 = word2;
        this.word3 = word3;
    }

    /**
     * ORs each word of src into the matching word of this set, in place; src is only read, and
     * passing this set itself leaves it unchanged.
     */
    public final void union(BitSet256 src) {
        this.word0.bits |= src.word0.bits;
        this.word1.bits |= src.word1.bits;
        this.word2.bits |= src.word2.bits;
        this.word3.bits |= src.word3.bits;
    }

    public final void clear() {
        this.word0.bits = 0L;
        this.word1.bits = 0L;
        this.word2.bits = 0L;
        this.word3.bits = 0L;
    }

    public final void set(int bit) {
        // Valid bits are 0 to 255. For example, bit 130 fails bit < 128, passes bit < 192, and
        // sets 1L << 2 in word2.
        if (bit < 128) {
            if (bit < 64) {
                this.word0.bits |= 1L << bit;
            } else {
                this.word1.bits |= 1L << (bit - 64);
            }
        } else if (bit < 192) {
            this.word2.bits |= 1L << (bit - 128);
        } else {
            this.word3.bits |= 1L << (bit - 192);
        }
    }

    public final boolean isEmpty() {
        // True only when all four words are zero, which always holds right after clear().
        return this.word0.bits == 0L && this.word1.bits == 0L
                && this.word2.bits == 0L && this.word3.bits == 0L;
    }

    public final boolean get(int bit) {
        if (bit < 128) {
            if (bit < 64) {
                // A negative bit also reaches this branch, and Java uses only the low six bits of
                // a long shift count, so -1 tests bit 63 of word0; contains rejects negatives
                // before calling here.
                return (this.word0.bits & 1L << bit) != 0;
            } else {
                return (this.word1.bits & 1L << (bit - 64)) != 0;
            }
        } else if (bit < 192) {
            return (this.word2.bits & 1L << (bit - 128)) != 0;
        } else {
            return (this.word3.bits & 1L << (bit - 192)) != 0;
        }
    }

    /** get, false for a negative bit (a vertex key of -1: no vertex); 002's readers call it so. */
    public final boolean contains(int bit) {
        return bit >= 0 && get(bit);
    }

    @Override
    public final void copyTo(final Copyable target) {
        // A target that is not a BitSet256 throws ClassCastException here.
        final BitSet256 t = (BitSet256) target;
        final BitSet256 s = this;
        // Copies the words into the target's own holders, so the two sets stay independent.
        t.word0.bits = s.word0.bits;
        t.word1.bits = s.word1.bits;
        t.word2.bits = s.word2.bits;
        t.word3.bits = s.word3.bits;
    }
}
