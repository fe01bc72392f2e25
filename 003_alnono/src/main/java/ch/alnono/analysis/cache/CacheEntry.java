package ch.alnono.analysis.cache;

import ch.alnono.distances.PapmTable;

/**
 * Pairs an attack table with the move tables computed from it.
 */
public final class CacheEntry
{
    public PieceAttacks key;
    public PapmTable[] moves;

    public CacheEntry(PieceAttacks key, PapmTable[] moves)
    {
        this.key = key;
        this.moves = moves;
    }
}
