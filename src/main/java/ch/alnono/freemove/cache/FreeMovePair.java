/*
 * Immutable white/black free-move pair used as a sorted-map key. Equality and hashing use both
 * counts, and compareTo returns 0 only when both counts match, so ordering agrees with equals.
 */
package ch.alnono.freemove.cache;

import java.util.Objects;

/**
 * Пара количеств свободных ходов белых и чёрных.
 */
public final class FreeMovePair implements Comparable {
    final public int whiteFreeMoves, blackFreeMoves;

    public FreeMovePair(int whiteFreeMoves, int blackFreeMoves) {
        this.whiteFreeMoves = whiteFreeMoves;
        this.blackFreeMoves = blackFreeMoves;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FreeMovePair that = (FreeMovePair) o;
        return this.whiteFreeMoves == that.whiteFreeMoves && this.blackFreeMoves == that.blackFreeMoves;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(whiteFreeMoves, blackFreeMoves);
    }

    @Override
    public final String toString() {
        return "FreeMovePair{" +
                "whiteFreeMoves=" + whiteFreeMoves +
                ", blackFreeMoves=" + blackFreeMoves +
                "}";
    }

    @Override
    public final int compareTo(Object o) {
        // Casts without a check, so comparing with anything but a FreeMovePair throws
        // ClassCastException.
        FreeMovePair that = (FreeMovePair) o;
        int delta;
        // A higher sum sorts first: this (3,2) against (4,0) gives 4 - 5 = -1, so (3,2) comes
        // first. For equal sums the larger white count leads, so (2,1) precedes (1,2). Counts near
        // the int limits would make these differences wrap.
        if ((delta = that.whiteFreeMoves + that.blackFreeMoves - this.whiteFreeMoves - this.blackFreeMoves) != 0) return delta;
        if ((delta = that.whiteFreeMoves - this.whiteFreeMoves) != 0) return delta;
        return that.blackFreeMoves - this.blackFreeMoves;
    }
}
