/*
 * Tests reachability against a fixed PathTree, with a margin of spare plies.
 */
package ch.alnono.paths;

import ch.alnono.cache.position.Bitboard;

public final class NEPPaths implements Paths2 {

    private final PathTree paths;
    private final int freeMTrunc;

    public NEPPaths(PathTree paths, int ply) {
        this.paths = paths;
        // Spare plies, rounded down to an even count: ply 11 with a tree size of 4 gives 2 * (7 /
        // 2) = 6.
        this.freeMTrunc = 2 * ((ply - paths.getTree().size()) / 2);
    }

    @Override
    public final boolean isReachable(Bitboard board, int ply) {
        Integer index;
        // For a board at index 3, any odd ply up to 3 + freeMTrunc passes; a board absent from the
        // tree gives null and so false.
        return (index = this.paths.indexOf(board)) != null && (((index - ply) & 1) == 0) && ply <= index + freeMTrunc;
    }

    @Override
    public final PathTree getPaths() {
        return this.paths;
    }

    @Override
    public final String toString() {
        return "NEPPaths(freeMTrunc: " + this.freeMTrunc + "): \n" + this.paths;
    }
}
