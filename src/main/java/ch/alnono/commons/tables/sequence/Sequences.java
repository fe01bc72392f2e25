package ch.alnono.commons.tables.sequence;

import ch.alnono.commons.paths.Encoding;

/**
 * initial[side][code]: the square a piece code starts on.
 */
public final class Sequences {

    /**
     * The same array as Encoding.squares, indexed [side][code]; no copy is made.
     */
    public static final int[][] initial = Encoding.squares;

    private Sequences() {
    }
}
