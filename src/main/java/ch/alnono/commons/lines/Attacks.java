package ch.alnono.commons.lines;

import ch.alnono.commons.chesstables.MoveTable;

/**
 * MoveTable.contactAttacks under the names its callers use: [square][side][type][from] is true
 * when a piece of that side and type on from attacks square in one step.
 */
public final class Attacks {
    public static final boolean[][][][] table = MoveTable.contactAttacks;

    /**
     * The same array as table, not a copy; a write through either name changes both.
     */
    public static final boolean[][][][] REACH = MoveTable.contactAttacks;
}
