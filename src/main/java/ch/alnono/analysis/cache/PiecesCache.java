/*
 * Keeps four maps, one for each type level from 1 to 4, from a ForbiddenPawnSet board to its
 * CacheEntry. store files an entry under its key's piece level and board, and lookup finds it
 * again when given the same board with that level as the type.
 */
package ch.alnono.analysis.cache;

import ch.alnono.pawns.forbidden.ForbiddenPawnSet;
import ch.alnono.pawns.tables.maps.DistanceMap;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Map;

public final class PiecesCache
{
    private final int color;
    private final Map kingMap;
    private final Map queenMap;
    private final Map rookMap;
    private final Map bishopMap;

    private final Map[] mapsByType;

    
    public PiecesCache(int color)
    {
        this.color = color;

        kingMap = new HashMap();
        queenMap = new HashMap();
        rookMap = new HashMap();
        bishopMap = new HashMap();

        // Slot 0 stays null, so type 0 fails with a NullPointerException and a type above 4 with
        // an index error.
        mapsByType = (Map[])Array.newInstance(Map.class, 5);
        mapsByType[1] = kingMap;
        mapsByType[2] = queenMap;
        mapsByType[3] = rookMap;
        mapsByType[4] = bishopMap;
    }

    
    public final CacheEntry lookup(ForbiddenPawnSet board, int type)
    {
        Map map = mapsByType[type];
        // Returns null on a miss; matching depends on ForbiddenPawnSet's equals and hashCode.
        CacheEntry entry = (CacheEntry)map.get(board);

        return entry;
    }
    
    
    public final void store(PieceAttacks key, DistanceMap[] moves)
    {   
        Map map = mapsByType[key.piece.level];
        // A second store for the same board and level replaces the earlier entry.
        map.put(key.board, new CacheEntry(key, moves));
    }

    
    /** Other names of lookup and store, as 002's DistanceTableTask calls them. */
    public final CacheEntry find(ForbiddenPawnSet board, int type)
    {
        return lookup(board, type);
    }

    public final void add(PieceAttacks key, DistanceMap[] moves)
    {
        store(key, moves);
    }

    public final String toString()
    {
        StringBuilder s = new StringBuilder();

        s.append("ProblemAnalysisPiecesCache{");
        s.append("color=");
        s.append(color);
        s.append(", kingMap=");
        s.append(kingMap.size());
        s.append(", queenMap=");
        s.append(queenMap.size());
        s.append(", rookMap=");
        s.append(rookMap.size());
        s.append(", bishopMap=");
        s.append(bishopMap.size());
        s.append("}");

        return s.toString();
    }
}
