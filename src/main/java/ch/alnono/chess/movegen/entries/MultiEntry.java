package ch.alnono.chess.movegen.entries;

import ch.alnono.commons.paths.Encoding;

import java.util.Arrays;

/**
 * The entry of a pawn promoting on a square to a kind still open: per start and target square the
 * smallest value of the entries of the kinds it may become.
 */
public final class MultiEntry extends Entry {

    private final Entry[] children;

    public MultiEntry(Encoding encoding, Entry[] children) {
        super(encoding);
        this.children = children;
        // Owns four fresh tables, so updateDistances never writes the children's.
        distances = new byte[64][64];
        captures = new byte[64][64];
        levels = new byte[64][64];
        maxLevels = new byte[64][64];
        updateDistances();
    }

    /** Recomputes the minimums over the children (after their tables changed). */
    public final void updateDistances() {
        // With no children, all tables stay at these unreachable values.
        for (int src = 0; src <= 63; src++) {
            Arrays.fill(distances[src], (byte) 62);
            Arrays.fill(captures[src], (byte) 62);
            Arrays.fill(levels[src], (byte) 16);
            Arrays.fill(maxLevels[src], (byte) 16);
        }
        // Each table takes its minimum on its own, so a cell's distance and level may come from
        // different children.
        for (Entry c : children) {
            for (int src = 0; src <= 63; src++) {
                for (int dst = 0; dst <= 63; dst++) {
                    if (c.levels[src][dst] < levels[src][dst]) {
                        levels[src][dst] = c.levels[src][dst];
                    }
                    if (c.distances[src][dst] < distances[src][dst]) {
                        distances[src][dst] = c.distances[src][dst];
                    }
                    if (c.captures[src][dst] < captures[src][dst]) {
                        captures[src][dst] = c.captures[src][dst];
                    }
                    if (c.maxLevels[src][dst] < maxLevels[src][dst]) {
                        maxLevels[src][dst] = c.maxLevels[src][dst];
                    }
                }
            }
        }
    }
}
