package ch.alnono.commons.collections.bits;

/**
 * Walks the set bits of a LongBitSet upward.
 */
public final class BitIterator {

    private final LongBitSet set;
    private int position;

    public BitIterator(LongBitSet set) {
        this.set = set;
        this.position = 0;
    }

    /** The next set bit, -1 when there is none. */
    public final int next() {
        // Once position is -1 the walk has ended, and later calls return -1 without searching.
        if (position < 0) {
            return -1;
        }
        int bit = set.nextSetBit(position);
        // The next search starts one past the bit just returned.
        position = bit < 0 ? -1 : bit + 1;
        return bit;
    }
}
