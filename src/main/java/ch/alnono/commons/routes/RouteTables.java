package ch.alnono.commons.routes;

/**
 * Squares of the back rank the castling men pass, [side][castling]: 4 the long castling (b, c, d
 * files), 2 the short castling (f, g files); the other entries are empty.
 */
public final class RouteTables {

    public static final int[][][] SQUARES = {
            {{}, {}, {40, 48}, {}, {8, 16, 24}},
            {{}, {}, {47, 55}, {}, {15, 23, 31}}};

    private RouteTables() {
    }
}
