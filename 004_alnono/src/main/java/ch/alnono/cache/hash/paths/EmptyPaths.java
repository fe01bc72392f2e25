/*
 * Paths2 that allows no board state at any ply and has no graph, so getGraph returns null.
 */
package ch.alnono.cache.hash.paths;

import ch.alnono.cache.BoardState;

public final class EmptyPaths implements Paths2 {

    @Override
    public final boolean allowsMove(BoardState boardState, int numMoves) {
        return false;
    }

    @Override
    public final PathGraph getGraph() {
        return null;
    }

}
