package ch.alnono.commons.indexed.bits;

import java.io.Serializable;

/**
 * A mutable set of squares, one bit per square.
 */
public final class Bitboard implements Serializable {

    public long bits;

    public Bitboard(long bits) {
        this.bits = bits;
    }

    public static Bitboard empty() {
        return new Bitboard(0L);
    }

    public static Bitboard initial() {
        return empty();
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
        return bits == ((Bitboard) obj).bits;
    }

    @Override
    public String toString() {
        return Long.toHexString(bits);
    }
}
