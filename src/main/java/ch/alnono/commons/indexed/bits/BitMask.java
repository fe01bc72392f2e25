package ch.alnono.commons.indexed.bits;

import java.io.Serializable;

/**
 * A mutable 64-bit mask.
 */
public final class BitMask implements Serializable {

    public long bits;

    public BitMask(long bits) {
        this.bits = bits;
    }

    public static BitMask empty() {
        return new BitMask(0L);
    }

    public static BitMask full() {
        return new BitMask(-1L);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(bits);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BitMask && ((BitMask) obj).bits == bits;
    }

    @Override
    public String toString() {
        return Long.toHexString(bits);
    }
}
