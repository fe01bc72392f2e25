package ch.alnono.commons.bitboards;

import ch.alnono.commons.chesstables.MoveTable;

/**
 * Contact attacks: attacks[square][side][kind][from] is true when a piece of that side and kind
 * standing on from attacks square in one step (MoveTable.contactAttacks).
 */
public final class AttackTables {

    /**
     * The square comes first here, unlike bitboards.AttackTable, whose order is
     * [side][kind][from][to].
     */
    public static final boolean[][][][] attacks = MoveTable.contactAttacks;

    private AttackTables() {
    }
}
