package ch.alnono.chess.movegen.entries;

import ch.alnono.analysis.tables.BoardTables;
import ch.alnono.commons.paths.Encoding;

import java.util.Arrays;

/**
 * The entry of a castling piece whose castling is still open (king 26 to 29, rooks 32 and 33):
 * the smallest distance over the codes it may stand for, each from its own start square.
 */
public final class LinkedEntry extends Entry {

    /**
     * Each target is an index into entries and must be in range.
     */
    private final int[] targets;
    private final Entry[] entries;

    public LinkedEntry(Encoding encoding, int[] targets, Entry[] entries) {
        super(encoding);
        this.targets = targets;
        this.entries = entries;
        distances = new byte[64][64];
        // the shared all-zero table: no captures needed
        levels = BoardTables.squareTable;
        maxLevels = BoardTables.squareTable;
        updateDistances();
    }

    @Override
    public final int distanceFrom(int square) {
        // Starting at 62 gives 62 when targets is empty. It also caps larger child values, so a
        // child's 63 becomes 62.
        int min = 62;
        for (int target : targets) {
            // Uses the child's method, so the castling move of codes 24 and 25 counts here but not
            // in the table built by updateDistances.
            int d = entries[target].distanceFrom(square);
            if (d < min) {
                min = d;
            }
        }
        return min;
    }

    @Override
    public final int moveDistance(int square) {
        int min = 62;
        for (int target : targets) {
            int d = entries[target].moveDistance(square);
            if (d < min) {
                min = d;
            }
        }
        return min;
    }

    /** Recomputes the minimums over the codes (after their tables changed). */
    public final void updateDistances() {
        for (int src = 0; src <= 63; src++) {
            // Reset to 62 before taking minimums, so a value that grew in a child is picked up.
            Arrays.fill(distances[src], (byte) 62);
        }
        for (int target : targets) {
            Entry c = entries[target];
            for (int src = 0; src <= 63; src++) {
                for (int dst = 0; dst <= 63; dst++) {
                    if (c.distances[src][dst] < distances[src][dst]) {
                        distances[src][dst] = c.distances[src][dst];
                    }
                }
            }
        }
        // The same array as distances, so captures equal moves, and every recompute changes both.
        captures = distances;
    }
}
