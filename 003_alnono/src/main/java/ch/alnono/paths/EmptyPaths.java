/*
 * A Paths2 with no path tree: no board is ever reachable and getPaths returns null.
 */
package ch.alnono.paths;

import ch.alnono.cache.position.Bitboard;

public final class EmptyPaths implements Paths2 {

    @Override
    public final boolean isReachable(Bitboard board, int ply) {
        return false;
    }

    @Override
    public final PathTree getPaths() {
        return null;
    }
}
