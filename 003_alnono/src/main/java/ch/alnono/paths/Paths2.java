/*
 * Reachability test for a board at a ply, with access to the PathTree behind it.
 */
package ch.alnono.paths;

import ch.alnono.cache.position.Bitboard;

public interface Paths2 {

    public boolean isReachable(Bitboard board, int ply);

    public PathTree getPaths();
}
