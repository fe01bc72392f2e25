/*
 * Caches AnalysisFrame objects for each set of FeaturePoints, keyed through PieceSetKey, with one
 * PiecesCache for the same color attached.
 */
package ch.alnono.analysis.cache;

import ch.alnono.pawns.combined.ChessStateSet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PieceFrameCache
{
    public static final AnalysisFrame EMPTY_FRAME = new ChessStateSet(0, false, List.of());
    private final int color;
    private final int sizeLimit;
    private final Map frames;

    public final PiecesCache pieceCache;

    public PieceFrameCache(int color, int sizeLimit)
    {
        this.frames = new HashMap();
        this.color = color;
        this.sizeLimit = sizeLimit;
        this.pieceCache = new PiecesCache(color);
    }

    
    /**
     * The parameter hides the map field, hence this.frames. A hit returns the stored frame. A miss
     * returns null while fewer than sizeLimit frames are stored, and the shared EMPTY_FRAME once
     * that many are stored; sizeLimit 0 makes every miss return EMPTY_FRAME.
     */
    public final AnalysisFrame find(List frames)
    {
        PieceSetKey key = new PieceSetKey(frames);

        AnalysisFrame values = (AnalysisFrame)this.frames.get(key);

        if (values != null)
        {
            return values;
        }
        if (this.frames.size() < sizeLimit)
        {
            return null;
        }

        return EMPTY_FRAME;
    }


    /**
     * put never checks sizeLimit, and an equal key replaces the earlier frame.
     */
    public final void put(List frames, AnalysisFrame value)
    {
        PieceSetKey key = new PieceSetKey(frames);

        this.frames.put(key, value);
    }


    public final String toString()
    {
        StringBuilder s = new StringBuilder();

        s.append("ProblemAnalysisPieceFrameCache{");
        s.append("color=");
        s.append(color);
        s.append(", sizeLimit=");
        s.append(sizeLimit);
        s.append(", map=");
        s.append(frames);
        s.append("}");

        return s.toString();
    }
}
