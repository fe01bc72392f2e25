package ch.alnono.commons.indexed.bits;

import java.io.Serializable;

/**
 * A mutable long bits.
 */
public final class LongHolder2 implements Serializable {

    /**
     * hashCode and equals read this public field, so change it only while the holder is not a hash
     * key.
     */
    public long bits;

    public LongHolder2(long bits) {
        this.bits = bits;
    }

    public static LongHolder2 zero() {
        return new LongHolder2(0L);
    }

    public static LongHolder2 allOnes() {
        // -1L sets all 64 bits.
        return new LongHolder2(-1L);
    }

    /**
     * Same as zero(): a new holder with no bits set.
     */
    public static LongHolder2 create() {
        return zero();
    }

    @Override
    public int hashCode() {
        return Long.hashCode(bits);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return bits == ((LongHolder2) obj).bits;
    }

    @Override
    public String toString() {
        return Long.toHexString(bits);
    }
}
