package ch.alnono.chess.movegen.state;

import java.util.Arrays;

/**
 * Outcome of MoveState.evaluate: the extra moves the castling men need at least (reservedMoves),
 * per man (targets), the men that block the castling (manMask) and their partitions
 * (partitionMask).
 */
public final class MoveDelta {

    public int reservedMoves;
    public int manMask;
    public int partitionMask;
    /** By man 0 to 7; 0 unless the man needs between 1 and 61 extra moves. */
    public final int[] targets = new int[8];

    @Override
    public String toString() {
        return "RR [minEM=" + reservedMoves + ", allAcceptedObstructingMT=" + manMask + ", minEMByMt=" + Arrays.toString(targets) + "]";
    }
}
