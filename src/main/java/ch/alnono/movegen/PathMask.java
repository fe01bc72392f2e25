/*
 * Pairs a settable bits word with a fixed mask word for the position searches in PathPlanner.
 */
package ch.alnono.movegen;

public final class PathMask {
    public long bits;
    public final long mask;

    public PathMask(long bits, long mask) {
        this.bits = bits;
        this.mask = mask;
    }

    public final void setBit(int vec) {
        this.bits = this.bits | 1L << vec;
    }
}
