package ch.alnono.chess.movegen.entries;

import ch.alnono.commons.paths.Encoding;

import java.util.Arrays;

/**
 * The entry of a code that needs more moves than are free: no square can be reached.
 */
public final class FixedEntry extends Entry {

    /**
     * Every FixedEntry shares these tables, and each table repeats one row. A write to any cell
     * changes all rows of every instance.
     */
    private static final byte[][] UNREACHABLE = new byte[64][];
    private static final byte[][] NO_CAPTURES = new byte[64][];

    static {
        byte[] row = new byte[64];
        Arrays.fill(row, (byte) 62);
        // every row is the same shared array, never written
        Arrays.fill(UNREACHABLE, row);
        byte[] captures = new byte[64];
        Arrays.fill(captures, (byte) 16);
        Arrays.fill(NO_CAPTURES, captures);
    }

    public FixedEntry(Encoding encoding) {
        super(encoding);
        distances = UNREACHABLE;
        // Captures share the table of 62s, not the table of 16s.
        captures = UNREACHABLE;
        levels = NO_CAPTURES;
        maxLevels = NO_CAPTURES;
    }
}
