package ch.alnono.analysis.cache;

import ch.alnono.pawns.combined.Matrix;
import ch.alnono.pawns.tables.maps.DistanceMap;

/**
 * Pairs an attack table with the move tables computed from it.
 */
public final class CacheEntry
{
    public PieceAttacks key;
    public DistanceMap[] moves;
    /** Other names of key and moves, as 002's DistanceTableTask reads them (set only here). */
    public final Matrix matrix;
    public final DistanceMap[] maps;

    public CacheEntry(PieceAttacks key, DistanceMap[] moves)
    {
        this.key = key;
        this.moves = moves;
        // the keys stored are 002's Matrix tables
        this.matrix = (Matrix) key;
        this.maps = moves;
    }
}
