/*
 * Holds the standard opening setup as a single shared Position, built once in a static initializer
 * from a fixed placement string. It also carries two integer tables: knightTable, an array created
 * per instance, and squareTable, a static table filled once in a second static block. That block
 * writes the first 34 entries of each side one by one and fills the rest by loops over
 * Squares.squareAt.
 */
package ch.alnono.commons.chess;

import ch.alnono.commons.board.Squares;

public final class StartPosition extends Position {

    /**
     * The private constructor makes this the only instance.
     */
    public static final StartPosition START;

    static {
        final int[] kindAt = new int[64];
        final int[] sideAt = new int[64];
        final int[][][] squaresByPiece = new int[2][7][];
        long[][] bitboardsByPiece = new long[2][7];
        final int[][] pieceCounts = new int[2][7];
        final int[] sideCounts = new int[2];
        int[] kingSquares = new int[2];
        kingSquares[0] = -1;
        kingSquares[1] = -1;
        final long[] sideOccupancy = new long[2];

        // The occupancy returned here is not kept; the constructor passes a mask built from the
        // back-rank and pawn-rank masks of Squares instead.
        fillFromFen("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR", kindAt, sideAt, squaresByPiece, bitboardsByPiece, pieceCounts, sideCounts, kingSquares, sideOccupancy);
        START = new StartPosition(kindAt, sideAt, squaresByPiece, bitboardsByPiece, pieceCounts, sideCounts, kingSquares, sideOccupancy);
    }

    /**
     * Declared after the block that sets START, and static fields initialize in textual order, so
     * this alias receives a non-null value.
     */
    public static final StartPosition standard = START;

    /**
     * An instance field, so each construction creates its own array, including the one made for
     * START.
     */
    public final int[] knightTable = new int[] {
            2, 8, -1, -1, -1, -1, 8, 2,
            6, 9, -1, -1, -1, -1, 9, 6,
            4, 10, -1, -1, -1, -1, 10, 4,
            1, 11, -1, -1, -1, -1, 11, 1,
            0, 12, -1, -1, -1, -1, 12, 0,
            5, 13, -1, -1, -1, -1, 13, 5,
            7, 14, -1, -1, -1, -1, 14, 7,
            3, 15, -1, -1, -1, -1, 15, 3
    };

    /**
     * Indexed [side][m] for m from 0 to 393; the assignments and loops below write every slot for
     * both sides.
     */
    public static final int[][] squareTable = new int[2][394];

    static {
        squareTable[0][0] = 32;
        squareTable[0][1] = 24;
        squareTable[0][2] = 0;
        squareTable[0][3] = 56;
        squareTable[0][4] = 16;
        squareTable[0][5] = 40;
        squareTable[0][6] = 8;
        squareTable[0][7] = 48;
        squareTable[0][8] = 1;
        squareTable[0][9] = 9;
        squareTable[0][10] = 17;
        squareTable[0][11] = 25;
        squareTable[0][12] = 33;
        squareTable[0][13] = 41;
        squareTable[0][14] = 49;
        squareTable[0][15] = 57;
        squareTable[0][16] = 1;
        squareTable[0][17] = 9;
        squareTable[0][18] = 17;
        squareTable[0][19] = 25;
        squareTable[0][20] = 33;
        squareTable[0][21] = 41;
        squareTable[0][22] = 49;
        squareTable[0][23] = 57;
        squareTable[0][24] = 16;
        squareTable[0][26] = 32;
        squareTable[0][27] = 32;
        squareTable[0][28] = 16;
        squareTable[0][29] = 32;
        squareTable[0][25] = 48;
        squareTable[0][30] = 24;
        squareTable[0][32] = 0;
        squareTable[0][31] = 40;
        squareTable[0][33] = 56;

        //=========================================== black =================
        squareTable[1][0] = 39;
        squareTable[1][1] = 31;
        squareTable[1][2] = 7;
        squareTable[1][3] = 63;
        squareTable[1][4] = 23;
        squareTable[1][5] = 47;
        squareTable[1][6] = 15;
        squareTable[1][7] = 55;
        squareTable[1][8] = 6;
        squareTable[1][9] = 14;
        squareTable[1][10] = 22;
        squareTable[1][11] = 30;
        squareTable[1][12] = 38;
        squareTable[1][13] = 46;
        squareTable[1][14] = 54;
        squareTable[1][15] = 62;
        squareTable[1][16] = 6;
        squareTable[1][17] = 14;
        squareTable[1][18] = 22;
        squareTable[1][19] = 30;
        squareTable[1][20] = 38;
        squareTable[1][21] = 46;
        squareTable[1][22] = 54;
        squareTable[1][23] = 62;
        squareTable[1][24] = 23;
        squareTable[1][26] = 39;
        squareTable[1][27] = 39;
        squareTable[1][28] = 23;
        squareTable[1][29] = 39;
        squareTable[1][25] = 55;
        squareTable[1][30] = 31;
        squareTable[1][32] = 7;
        squareTable[1][31] = 47;
        squareTable[1][33] = 63;

        // remaining entries map to squares of the second and seventh row
        int count = 0;
        int row = 0;
        for (int m = 34; m <= 289; m++) {
            // The column cycles with m: m=34 gives 32 % 8 = 0, m=41 gives 7 and m=42 gives 0
            // again, across 256 entries.
            int col = (m - 2) % 8;

            squareTable[0][m] = Squares.squareAt[1]  [col];
            squareTable[1][m] = Squares.squareAt[6]  [col];
        }

        for (int m = 290; m <= 329; m++) {
            // Here row serves as the column index. The count != 1 test skips the first entry, so
            // the column steps every five entries: m=290..294 use column 0, m=295..299 column 1,
            // up to column 7 at m=325..329.
            if (count++ % 5 == 0 && count != 1) {
                row++;
            }
            squareTable[0][m] = Squares.squareAt[1][row];
            squareTable[1][m] = Squares.squareAt[6][row];
        }
        // Reset for the next block, which steps the column every eight entries: m=330..337 use
        // column 0 and m=386..393 use column 7.
        count = 0;
        row = 0;
        for (int m = 330; m <= 393; m++) {
            if (count++ % 8 == 0 && count != 1) {
                row++;
            }
            squareTable[0][m] = Squares.squareAt[1][row];
            squareTable[1][m] = Squares.squareAt[6][row];
        }
    }

    private StartPosition(int[] kindAt, int[] sideAt, int[][][] squaresByPiece, long[][] bitboardsByPiece, int[][] pieceCounts,
                          int[] sideCounts, int[] kingSquares, long[] sideOccupancy) {
        super("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR", kindAt, sideAt, squaresByPiece, bitboardsByPiece, pieceCounts, sideCounts, kingSquares,
                Squares.backRankMask[0] | Squares.pawnRankMask[0] | Squares.pawnRankMask[1] | Squares.backRankMask[1], sideOccupancy);
    }

}
