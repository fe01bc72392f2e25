package ch.alnono.commons.indexed.bits;

import java.io.Serializable;

/**
 * A mutable long value.
 */
public final class LongHolder2 implements Serializable {

    public long value;

    public LongHolder2(long value) {
        this.value = value;
    }

    public static LongHolder2 zero() {
        return new LongHolder2(0L);
    }

    public static LongHolder2 allOnes() {
        return new LongHolder2(-1L);
    }

    public static LongHolder2 create() {
        return zero();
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
        return value == ((LongHolder2) obj).value;
    }

    @Override
    public String toString() {
        return Long.toHexString(value);
    }
}
