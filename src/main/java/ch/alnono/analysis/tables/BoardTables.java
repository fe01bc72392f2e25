/*
 * Holds shared static lookup rows and a text formatter for boards. squareTable is created
 * zero-filled and is not written here; level table i is filled with the value i, and row 0 stays
 * zero.
 */
package ch.alnono.analysis.tables;

import ch.alnono.commons.board.Squares;

import java.util.Arrays;

public final class BoardTables
{
    public static final byte[][] squareTable = new byte[64][64];

    public static final byte[][] levelTables = new byte[10][64];
    public static final byte[] sixteenRow = new byte[64];
    /**
     * These refer to the same arrays as levelTables and sixteenRow; they are not copies.
     */
    public static final byte[][] levelTable = levelTables;
    public static final byte[] defaultRow = sixteenRow;

    static
    {
        // fill level tables
        levelTables[0] =  new byte[64];

        for (int i=1; i<10; i++)
        {
            levelTables[i] = new byte[64];
            Arrays.fill(levelTables[i], (byte)i);
        }

        Arrays.fill(sixteenRow, (byte)16);
    }


    public static String formatBoard(String[] pieces)
    {
        StringBuilder result = new StringBuilder();
        result.append("**************************\n");

        // Ranks run from 7 down to 0, so rank 7 prints first; with one-character names each row is
        // 26 characters wide, matching the border.
        for (int rank=7; rank>=0; rank--)
        {
            result.append("*");

            for (int file=0; file<=7; file++)
            {
                int square = Squares.squareIds[rank][file];
                result.append(" ").append(pieces[square]).append(" ");
            }

            result.append("*\n");
        }

        result.append("**************************");

        return result.toString();
    }
}
