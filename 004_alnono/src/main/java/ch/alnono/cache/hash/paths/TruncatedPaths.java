/*
 * Allows a board state only at ply counts close to where it was recorded in a PathGraph.
 */
package ch.alnono.cache.hash.paths;

import ch.alnono.cache.BoardState;

public final class TruncatedPaths implements Paths2 {

    private final int truncation;
    private final PathGraph paths;

    public TruncatedPaths(PathGraph paths, int numMoves) {
        this.paths = paths;
        // moves beyond the recorded ones, rounded down to an even number
        this.truncation = 2 * ((numMoves - paths.getTrellis().size()) / 2);
    }

    @Override
    public final boolean allowsMove(BoardState boardState, int numPly) {
        Integer index = paths.indexOf(boardState);
        // The state must be recorded, numPly must share the parity of its index and may exceed it
        // by at most truncation; e.g. index 4 and truncation 2 allow plies 2, 4 and 6 but not 5 or
        // 8.
        return index != null && ((index - numPly) & 1) == 0 && numPly <= index + truncation;
    }

    @Override
    public final PathGraph getGraph() {
        return paths;
    }

    @Override
    public final String toString() {
        return "NEPPaths(freeMTrunc: " + truncation + "): \n" + paths;
    }

}
