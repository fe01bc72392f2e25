package ch.alnono.commons.bitboards;

import ch.alnono.commons.chesstables.StepRelations;

/**
 * Moves and attacks on an empty board, [side][piece kind][from][to].
 */
public final class AttackTable {

    /** A move from to to; for pawns the pushes (double step included). */
    public static final boolean[][][][] attacks = StepRelations.directReach;
    /**
     * rays and pawnPushes are the same array as attacks. For pawns it holds pushes; captures sit
     * in pawnAttacks.
     */
    public static final boolean[][][][] rays = StepRelations.directReach;
    public static final boolean[][][][] pawnPushes = StepRelations.directReach;

    /** An attack of to from from; for pawns the diagonal captures. */
    public static final boolean[][][][] pawnAttacks = StepRelations.indirectReach;

    private AttackTable() {
    }
}
