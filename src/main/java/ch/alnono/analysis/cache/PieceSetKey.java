/*
 * Turns a list of FeaturePoints into a map key that compares the white and black piece-index masks
 * first, then the set of points itself.
 */
package ch.alnono.analysis.cache;

import ch.alnono.chess.feature.FeaturePoint;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class PieceSetKey
{
    private int whiteMask = 0;
    private int blackMask = 0;
    private Set pieces = new HashSet();


    public PieceSetKey(List frames)
    {
        FeaturePoint frame;

        for (int i=0; i<frames.size(); i++)
        {
            frame = (FeaturePoint)frames.get(i);

            if (frame.piece == 0)
            {
                // Sets bit pieceIndex, so index 3 adds 8; an index of 32 or more wraps, because
                // Java uses only the low five bits of an int shift count.
                whiteMask |= 1<<frame.pieceIndex;
            }
            else
            {
                blackMask |= 1<<frame.pieceIndex;
            }
        }

        pieces.clear();
        // The set ignores order and duplicates, and later changes to the list do not alter the
        // key.
        pieces.addAll(frames);
    }


    public final boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        else if ((o == null) || (getClass() != o.getClass()))
        {
            return false;
        }

        PieceSetKey that = (PieceSetKey)o;

        if (whiteMask != that.whiteMask)
        {
            return false;
        }

        if (blackMask != that.blackMask)
        {
            return false;
        }

        if (pieces != null)
        {
            return pieces.equals(that.pieces);
        }

        if (that.pieces == null)
        {
            return true;
        }

        return false;
    }


    public final int hashCode()
    {
        // Only the masks feed the hash, which keeps it consistent with equals; keys with the same
        // masks share a hash and are told apart by the set comparison.
        int hash = whiteMask*31+blackMask;

        return hash;
    }
}
