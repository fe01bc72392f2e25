package ch.alnono.search.strategy.pool;

import java.io.Serializable;

/**
 * Key of the strategy histogram: the free moves of white and of black. Ordered descending by
 * their total, then by white's, then by black's count.
 */
public final class HistogramKey implements Comparable<HistogramKey>, Serializable {

    public final int first;
    public final int second;
    /** Other names of first and second. */
    public final int whiteCount;
    public final int blackCount;

    public HistogramKey(int first, int second) {
        this.first = first;
        this.second = second;
        this.whiteCount = first;
        this.blackCount = second;
    }

    @Override
    public int compareTo(HistogramKey other) {
        int delta;
        // For this = 3+4 against other = 2+2, delta is 4 - 7 = -3, so 3+4 sorts first.
        if ((delta = other.first + other.second - first - second) != 0) {
            return delta;
        }
        // With equal totals the higher first count comes first, e.g. 5+1 before 3+3.
        return first != other.first ? other.first - first : other.second - second;
    }

    @Override
    public int hashCode() {
        // Reads the same two fields as equals, so equal keys always hash alike.
        return 31 * first + second;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        HistogramKey other = (HistogramKey) obj;
        return first == other.first && second == other.second;
    }

    @Override
    public String toString() {
        return first + "+" + second;
    }
}
