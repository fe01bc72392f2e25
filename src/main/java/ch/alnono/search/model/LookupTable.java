/*
 * Bit masks over nine index positions. SIZES[3a + b] equals 1 << (4a + b) for a and b in 0 to 2,
 * so index 7 maps to 0x200. TABLE_A[0][k] holds the SIZES bits with a at most k, and TABLE_A[1][k]
 * those with b at most k. TABLE_B[r][c] holds the bits with a at most r and b at most c.
 */
package ch.alnono.search.model;

/**
 * Битовые маски групп.
 */
public final class LookupTable {
    public final static int[] SIZES = new int[]{
            0x000000001,
            0x000000002,
            0x000000004,
            0x000000010,
            0x000000020,
            0x000000040,
            0x000000100,
            0x000000200,
            0x000000400
    };

    public final static int SIZE_COUNT = SIZES.length;

    public final static int MAX_INDEX = SIZES.length - 1;

    public static int[][] TABLE_A = new int[][]{
            {0b00000000111, 0b00001110111, 0b11101110111},
            {0b00100010001, 0b01100110011, 0b11101110111}
    };

    public static int[][] TABLE_B = new int[][]{
            {1, 3, 0b0111},
            {0b0001_0001, 0b0011_0011, 0b0111_0111},
            {0b0001_0001_0001, 0b0011_0011_0011, 0b0111_0111_0111}
    };
}
