package ch.alnono.commons.collections.bits;

import java.util.Arrays;

/**
 * A bit set of fixed size held in longs; bit i is bit (i & 63) of word i >> 6.
 */
public final class LongBitSet {

    public final int size;
    public final int wordCount;
    public final long[] words;

    public LongBitSet(long size) {
        // size is narrowed to int; nextSetBit searches only bits below it.
        this.size = (int) size;
        // Rounds up to whole words: size 65 needs (65 + 63) >> 6 = 2 words, and size 0 needs none.
        this.wordCount = (int) ((size + 63) >> 6);
        this.words = new long[wordCount];
    }

    /** Every word set to fill. */
    public LongBitSet(long size, long fill) {
        this(size);
        // fill goes into every word, including bits at or above size in the last word, and
        // cardinality and isEmpty count those too.
        Arrays.fill(this.words, fill);
    }

    public LongBitSet(int size, long[] words) {
        this(size);
        // Copies at most wordCount words; a shorter array leaves the remaining words zero.
        System.arraycopy(words, 0, this.words, 0, Math.min(wordCount, words.length));
    }

    public LongBitSet(LongBitSet other) {
        // Copies other's words, so the two sets share no storage.
        this(other.size, other.words);
    }

    public static LongBitSet create(long size) {
        return new LongBitSet(size);
    }

    public static LongBitSet empty(long size) {
        return new LongBitSet(size);
    }

    public static LongBitSet zeros(long size) {
        return new LongBitSet(size);
    }

    /** The first count bits set. */
    public static LongBitSet prefix(int size, int count) {
        LongBitSet result = new LongBitSet(size);
        // Sets bits 0 to count - 1; count 0 gives an empty set.
        for (int i = 0; i < count; i++) {
            result.set(i);
        }
        return result;
    }

    public static LongBitSet full(long size) {
        return prefix((int) size, (int) size);
    }

    public static LongBitSet filled(long size) {
        return full(size);
    }

    public final boolean get(int i) {
        // A long shift uses only the low 6 bits of i, so 1L << i is 1L << (i & 63); i = 70 tests
        // bit 6 of word 1.
        return (words[i >> 6] & (1L << i)) != 0;
    }

    public final void set(int i) {
        words[i >> 6] |= 1L << i;
    }

    public final void clear(int i) {
        words[i >> 6] &= ~(1L << i);
    }

    public final void clearAll() {
        Arrays.fill(words, 0L);
    }

    public final boolean isEmpty() {
        for (long w : words) {
            if (w != 0) {
                return false;
            }
        }
        return true;
    }

    public final int cardinality() {
        int n = 0;
        for (long w : words) {
            n += Long.bitCount(w);
        }
        return n;
    }

    /** The lowest set bit, -1 if none. */
    public final int first() {
        return nextSetBit(0);
    }

    public final int firstSetBit() {
        return nextSetBit(0);
    }

    /** The lowest set bit at or above from, -1 if none. */
    public final int nextSetBit(int from) {
        // A start at or past size returns -1 before any word is read.
        if (from >= size) {
            return -1;
        }
        int w = from >> 6;
        // -1L << from clears the bits below from in the first word; from = 70 keeps bits 6 and up
        // of word 1.
        long word = words[w] & (-1L << from);
        while (true) {
            if (word != 0) {
                // w << 6 is the index of bit 0 of word w, so bit 3 of word 1 is 67.
                return (w << 6) + Long.numberOfTrailingZeros(word);
            }
            if (++w == wordCount) {
                return -1;
            }
            word = words[w];
        }
    }

    public final void and(LongBitSet other) {
        // Loops over this set's wordCount, so other needs at least as many words.
        for (int i = 0; i < wordCount; i++) {
            words[i] &= other.words[i];
        }
    }

    public final void or(LongBitSet other) {
        for (int i = 0; i < wordCount; i++) {
            words[i] |= other.words[i];
        }
    }

    public final void andNot(LongBitSet other) {
        for (int i = 0; i < wordCount; i++) {
            words[i] &= ~other.words[i];
        }
    }

    public final boolean intersects(LongBitSet other) {
        for (int i = 0; i < wordCount; i++) {
            if ((words[i] & other.words[i]) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when every bit of other is set here; an empty other is contained in every set.
     */
    public final boolean containsAll(LongBitSet other) {
        for (int i = 0; i < wordCount; i++) {
            if ((other.words[i] & ~words[i]) != 0) {
                return false;
            }
        }
        return true;
    }

    public final boolean isSubsetOf(LongBitSet other) {
        return other.containsAll(this);
    }

    public final BitIterator iterator() {
        return new BitIterator(this);
    }

    @Override
    public final int hashCode() {
        // Uses size and words, the same fields equals compares.
        return 31 * size + Arrays.hashCode(words);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LongBitSet)) {
            return false;
        }
        LongBitSet other = (LongBitSet) obj;
        return size == other.size && Arrays.equals(words, other.words);
    }

    @Override
    public final String toString() {
        StringBuilder b = new StringBuilder("{");
        // Lists the set bits in ascending order, e.g. {0, 5, 64}.
        for (int i = nextSetBit(0); i != -1; i = nextSetBit(i + 1)) {
            if (b.length() > 1) {
                b.append(", ");
            }
            b.append(i);
        }
        return b.append('}').toString();
    }
}
