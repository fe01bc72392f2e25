package ch.alnono.pathing;

/**
 * The blocked squares of a distance evaluation (states, which setLastSquare extends) and a fixed
 * second mask (others), one bit per square (003's movegen/PathMask).
 */
final class CostMask {
    long states;
    final long others;

    CostMask(long states, long others) {
        this.states = states;
        this.others = others;
    }

    void setLastSquare(int square) {
        this.states |= 1L << square;
    }
}
