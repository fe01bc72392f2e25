package ch.alnono.commons.board;

/**
 * Letters of the files, a to h.
 */
public final class ColumnNames {

    /**
     * Indexed by file, 0 = a. letters is the same array, not a copy.
     */
    public static final String[] names = {"a", "b", "c", "d", "e", "f", "g", "h"};
    public static final String[] letters = names;

    private ColumnNames() {
    }
}
