package ch.alnono.commons.routes;

import ch.alnono.commons.moves2.MoveTables;

/**
 * Squares of the back rank the castling men pass, [side][castling]: 4 the long castling (b, c, d
 * files), 2 the short castling (f, g files); the other entries are empty.
 */
public final class RouteTables {

    /**
     * The same array object as MoveTables.pathSquares; the castling index is the class value
     * itself, 2 or 4.
     */
    public static final int[][][] SQUARES = MoveTables.pathSquares;

    private RouteTables() {
    }
}
