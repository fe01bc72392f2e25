/*
 * Holds the working data for one merge pass: white and black 64-entry mask arrays with a saved
 * copy of each, a running count and hash, and the attack and piece mask arrays passed to the
 * constructor. isLegal tests a square against every filter in the list through the Conflicts
 * tables. reset wipes the counters and all four mask arrays so the same object can be used again.
 */
package ch.alnono.a.a.merge;

import ch.alnono.commons.conflict.Conflicts;
import ch.alnono.commons.square.Square;
import ch.alnono.engine.core.filter.AssignmentDiff;

import java.util.List;

final class BitState {
	
    final boolean strict;

    int[] ranks;
    int[] files;

    long[] whiteMasks;
    long[] blackMasks;
    long[] savedWhiteMasks;
    long[] savedBlackMasks;
    long count;

    long hash;


    final long[] whiteAttacks;
    final long[] blackAttacks;
    final long[] pieceMasks;

    final List filters;
    
    long elapsed;
    
    int index;

    BitState(final List filters,
            final long[] whiteAttacks,
            final long[] blackAttacks,
            final long[] pieceMasks,
            final boolean strict) {
        this.filters = filters;
        this.whiteAttacks = whiteAttacks;
        this.blackAttacks = blackAttacks;
        this.pieceMasks = pieceMasks;
        this.strict = strict;
        whiteMasks = new long[64];
        blackMasks = new long[64];
        savedWhiteMasks = new long[64];
        savedBlackMasks = new long[64];
        // Starts at -1, and reset leaves it as it is.
        index = -1;
    }

    final void saveState() {
        System.arraycopy(savedWhiteMasks, 0, whiteMasks, 0, 64);
        System.arraycopy(savedBlackMasks, 0, blackMasks, 0, 64);
    }


    /**
     * Clears hash, count and all four mask arrays; index, elapsed and the arrays passed to the
     * constructor keep their values.
     */
    final void reset() {
        hash = 0L;
        count = 0L;
        for (int i = 0; i < 64; i++) {
            whiteMasks[i] = 0L;
            blackMasks[i] = 0L;
            savedWhiteMasks[i] = 0L;
            savedBlackMasks[i] = 0L;
        }
    }

    final boolean isLegal(final 
    		Square square) {
        // Every element of filters must be an AssignmentDiff, or the unchecked cast fails. A
        // filter whose first and second are equal, say both 3, is tested against PAIR[x][y][3][3]
        // and SINGLE[x][y][3], and any hit rejects the square at once.
        for (final AssignmentDiff l : (List<AssignmentDiff>) filters) {
            if (Conflicts.PAIR[square.x][square.y][l.first][l.second]
                    || l.first == l.second && Conflicts.SINGLE[square.x][square.y][l.first])
                return false;
        }
        // An empty filter list accepts every square.
        return true;
    }

    @Override
    public final String toString() {
        return "MMRH [fp=" + filters + "]";
    }
}
