package ch.alnono.commons.bits.mutable;

import java.io.Serializable;

/**
 * A mutable long value.
 */
public final class MutableLong implements Serializable {

    /**
     * Public and mutable. hashCode and equals read this value, so changing it while the object is
     * a key in a hash map or set breaks lookups.
     */
    public long value;

    public MutableLong(long value) {
        this.value = value;
    }

    public static MutableLong empty() {
        return new MutableLong(0L);
    }

    public static MutableLong full() {
        return new MutableLong(-1L);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return value == ((MutableLong) obj).value;
    }

    @Override
    public String toString() {
        // Hex with no prefix or padding, for example -1 prints ffffffffffffffff.
        return Long.toHexString(value);
    }
}
