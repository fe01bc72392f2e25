package ch.alnono.commons.attack;

import ch.alnono.commons.chesstables.MoveTable;

/**
 * Contact attacks, [square][side][piece kind][from] as in MoveTable.contactAttacks.
 */
public final class AttackTable {

    /**
     * Both names are the MoveTable.contactAttacks array itself, indexed square first.
     */
    public static final boolean[][][][] attacks = MoveTable.contactAttacks;
    public static final boolean[][][][] reachable = MoveTable.contactAttacks;

    private AttackTable() {
    }
}
