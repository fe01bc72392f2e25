/*
 * Contract for checking whether a board state is allowed at a ply count, and for exposing its
 * PathGraph.
 */
package ch.alnono.cache.hash.paths;

import ch.alnono.cache.BoardState;

public interface Paths2 {

    boolean allowsMove(BoardState boardState, int numPly);

    PathGraph getGraph();
}
