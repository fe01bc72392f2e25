/*
 * Holds the working state for one check over a list of FeaturePoint pieces: three masks,
 * per-square counts and flags, and saved copies of both. saveState copies the working arrays into
 * the saved ones. reset clears all four arrays and the two running totals, but it leaves total,
 * bitsA, bitsB and lastIndex as they are.
 */
package ch.alnono.analysis.cache;

import ch.alnono.chess.feature.FeaturePoint;
import ch.alnono.commons.chesstables.ThreatPatterns;
import ch.alnono.commons.moves2.SquarePair;

import java.util.List;

final class MmrhState
{
    final List pieces;
    final long[] maskWhite;
    final long[] maskBlack;
    final long[] maskAll;

    final boolean checkOnly;

    final long[] savedCounts;
    final long[] savedFlags;

    final long[] counts;
    final long[] flags;

    /** Other names of counts, flags, savedCounts and savedFlags. */
    final long[] attack;
    final long[] defense;
    final long[] savedAttack;
    final long[] savedDefense;

    long countTotal;
    long flagTotal;
    long total;

    byte[] bitsA;
    byte[] bitsB;
    int lastIndex;

    MmrhState(List pieces, long[] maskWhite, long[] maskBlack, long[] maskAll, boolean checkOnly)
    {
        this.pieces = pieces;
        this.maskWhite = maskWhite;
        this.maskBlack = maskBlack;
        this.maskAll = maskAll;

        this.checkOnly = checkOnly;

        savedCounts = new long[64];
        savedFlags = new long[64];

        counts = new long[64];
        flags = new long[64];
        lastIndex = -1;
        attack = counts;
        defense = flags;
        savedAttack = savedCounts;
        savedDefense = savedFlags;
    }

    final void saveState()
    {
        // Copies all 64 entries of each array, so later changes to counts or flags leave the saved
        // copy unchanged until the next call.
        System.arraycopy(counts, 0, savedCounts, 0, 64);
        System.arraycopy(flags, 0, savedFlags, 0, 64);
    }

    final void reset()
    {
        flagTotal = 0;
        countTotal = 0;

        for (int i=0; i<64; i++)
        {
            savedCounts[i] = 0;
            savedFlags[i] = 0;

            counts[i] = 0;
            flags[i] = 0;
        }
    }

    final boolean isSafeFrom(SquarePair aggressor)
    {
        for (Object o : pieces)
        {
            FeaturePoint t = (FeaturePoint)o;

            // Returns false on the first listed piece that matches. The quads table is checked for
            // each piece's from/to pair, and for a piece whose from and to squares are equal the
            // triples table is checked as well; an empty list gives true.
            if (ThreatPatterns.quads[aggressor.from][aggressor.to][t.fromSquare][t.toSquare] || ((t.fromSquare == t.toSquare) && ThreatPatterns.triples[aggressor.from][aggressor.to][t.fromSquare]))
            {
                return false;
            }
        }

        return true;
    }

    public final String toString()
    {
        return "MMRH [fp=" + pieces + "]";
    }
}
