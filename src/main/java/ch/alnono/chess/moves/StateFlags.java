/*
 * Builds an int bit set from a board's Position and keeps it in the final field flags. The
 * constructor reads the pieces and colors arrays at fixed indices and combines them with
 * bitboards. Four independent square patterns set bits 1, 2, 4 and 8. Bits 0x10 and 0x20 come from
 * tests that use thresholds and checkMasks, index 0 for 0x10 and index 1 for 0x20. The static
 * tables are filled once, when the class loads.
 */
package ch.alnono.chess.moves;

import ch.alnono.commons.BoardConstants;
import ch.alnono.commons.chess.Position;
import ch.alnono.commons.board.Board;

public class StateFlags {
    /**
     * These are the same four single-bit values that the constructor ORs into res for its square
     * patterns.
     */
    public static final int[]   bitValues    = { 1, 2, 4, 8 };

    public static final int[][] cellMasks;
    static {
        // Only columns 2 and 3 are filled, so row 0 gives 1 and 2, row 1 gives 4 and 8, and
        // columns 0 and 1 stay 0.
        cellMasks = new int[2][4];
        cellMasks[0][2] = bitValues[0];
        cellMasks[0][3] = bitValues[1];
        cellMasks[1][2] = bitValues[2];
        cellMasks[1][3] = bitValues[3];
    }

    /**
     * Sized 9 so that a bitValues entry (1, 2, 4 or 8) can index it directly; every other index
     * stays 0.
     */
    public static final int[]   leftMasks    = new int[9];
    static {
        leftMasks[1] = 0x00;
        leftMasks[2] = 0x38;
        leftMasks[4] = 0x07;
        leftMasks[8] = 0x3F;
    }

    public static final int[] rightMasks    = new int[9];
    static {
        rightMasks[1] = 0x0A;
        rightMasks[2] = 0x32;
        rightMasks[4] = 0x0D;
        rightMasks[8] = 0x35;
    }

    public static final int[]  shifts        = { 16, 32 };
    /**
     * Both arrays, and thresholds below, are indexed by side: 0 feeds bit 0x10 and 1 feeds bit
     * 0x20.
     */
    public static final long[] checkMasks    = { 66053L, 8405152L };
    private static long[]      thresholds    = { 33818624L, 1075843072L };

    // bit set built from the cell contents of the given board
    public final int           flags;

    public StateFlags(Board b) {
        Position pos = b.position;
        int res = 0;

        // Plain assignment is enough here because res is still 0; the later tests OR, so any mix
        // of 1, 2, 4 and 8 can result.
        if (pos.pieces[7] == 5 && pos.pieces[13] == 6 && pos.pieces[22] == 6 && pos.colors[22] == 1) {
            res = 4;
        }
        if (pos.pieces[63] == 5 && pos.pieces[53] == 6 && pos.pieces[46] == 6 && pos.colors[46] == 1) {
            res |= 8;
        }

        if (pos.pieces[0] == 5 && pos.pieces[10] == 6 && pos.pieces[17] == 6 && pos.colors[17] == 0) {
            res |= 1;
        }
        if (pos.pieces[56] == 5 && pos.pieces[50] == 6 && pos.pieces[41] == 6 && pos.colors[41] == 0) {
            res |= 2;
        }

        long kingReachMap = pos.bitboards[0][6] | pos.bitboards[1][6];

        long blackToCheck = (kingReachMap | pos.bitboards[0][5]);
        // Passes only if every bit of thresholds[0] is present in the union, not just some of
        // them.
        if ((blackToCheck & thresholds[0]) == thresholds[0]) {
            if (pos.pieces[11] == 6 && ((pos.bitboards[BoardConstants.opponent[0]][4] & checkMasks[0]) != 0L)) {
                res |= 0x10;
            }
        }
        // A second way to set 0x10; OR makes a repeat hit from several paths harmless.
        if (pos.pieces[8] == 5 && pos.colors[8] == 0 && pos.pieces[11] == 6) {
            if ((pos.bitboards[BoardConstants.opponent[0]][4] & checkMasks[0]) != 0L) {
                // The first pattern also requires that bitboards[0][4] misses checkMasks[0]; the
                // else branch needs only its own squares.
                if (pos.pieces[25] == 6 && pos.pieces[18] == 0 && pos.pieces[9] == 3 && pos.colors[9] == 0) {
                    if ((pos.bitboards[0][4] & checkMasks[0]) == 0L) {
                        res |= 0x10;
                    }
                }
                else if (pos.pieces[18] == 6 && pos.pieces[25] == 0 && pos.pieces[34] == 6 && pos.pieces[41] == 6) {
                    res |= 0x10;
                }
            }
        }
        if (pos.pieces[8] == 5 && pos.colors[8] == 0 && pos.pieces[25] == 6 && pos.pieces[18] == 0
                && pos.pieces[11] == 6 && pos.pieces[9] == 3 && pos.colors[9] == 0) {
            if ((pos.bitboards[BoardConstants.opponent[0]][4] & checkMasks[0]) != 0L && (pos.bitboards[0][4] & checkMasks[0]) == 0L) {
                res |= 0x10;
            }
        }

        // Mirrors the side-0 block, using index 1 tables and bit 0x20.
        long whiteToCheck = (kingReachMap | pos.bitboards[1][5]);
        if ((whiteToCheck & thresholds[1]) == thresholds[1]) {
            if (pos.pieces[12] == 6 && ((pos.bitboards[BoardConstants.opponent[1]][4] & checkMasks[1]) != 0L)) {
                res |= 0x20;
            }
        }
        if (pos.pieces[15] == 5 && pos.colors[15] == 1 && pos.pieces[12] == 6) {
            if ((pos.bitboards[BoardConstants.opponent[1]][4] & checkMasks[1]) != 0L) {
                if (pos.pieces[30] == 6 && pos.pieces[21] == 0 && pos.pieces[14] == 3 && pos.colors[14] == 1) {
                    if ((pos.bitboards[1][4] & checkMasks[1]) == 0L) {
                        res |= 0x20;
                    }
                }
                else if (pos.pieces[30] == 0 && pos.pieces[21] == 6 && pos.pieces[46] == 6 && pos.pieces[37] == 6) {
                    res |= 0x20;
                }
            }
        }
        flags = res;
    }
}
