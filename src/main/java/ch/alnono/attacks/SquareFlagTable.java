package ch.alnono.attacks;

import ch.alnono.pattern.ShiftTable;

/**
 * The table entries for the opposing king's square (ShiftTable).
 */
public final class SquareFlagTable extends ShiftTable {

    /**
     * Adds nothing; both arguments go to ShiftTable unchanged.
     */
    public SquareFlagTable(int side, int kingSquare) {
        super(side, kingSquare);
    }
}
