/*
 * Builds, at class load, a set of static int tables keyed by a symbol index from 0 to 393, often
 * paired with a side 0 or 1, and wraps one index in a Symbol. The tables treat each of these index
 * ranges alike: 0..23, 24..33, 34..289 (laid out by matrix16x8x6), 290..329 (laid out by
 * sparse16x6) and 330..393 (laid out by extendedIndices). The constructor copies per-index values
 * out of lengthsA, levels, pairTable and lengthsB, and render turns those fields into text. Static
 * blocks run in source order, so a block that reads another table, as diffs does, must stay below
 * it.
 */
package ch.alnono.commons.moves;

import ch.alnono.commons.board.Squares;
import ch.alnono.commons.chess.StartPosition;
import ch.alnono.commons.collections.IntArrays;
import ch.alnono.commons.indexed.IntList;
import ch.alnono.commons.pieces.Piece;
import ch.alnono.commons.pieces.PieceTables;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Darstellung einer Figur mit ihrem Ausgangsfeld, samt den zugehörigen statischen Indextabellen.
 */
public final class Symbol implements Serializable {
	/**
	 * Maps each of 0..7 to 8..15 by adding 8, so group8[3] is 11. The values 8..15 are also the
	 * levels that levels gives to indices 8..23 and 34..393.
	 */
	public static final int[] group8 = new int[8];

	static {
		group8[0] = 8;
		group8[1] = 9;
		group8[2] = 10;
		group8[3] = 11;
		group8[4] = 12;
		group8[5] = 13;
		group8[6] = 14;
		group8[7] = 15;
	}

	/**
	 * Indizes, deren Darstellung um die Felder aus extraDigits ergänzt wird
	 */
	public static final int[] subset6 = {26, 29, 28, 27, 32, 33};

	/**
	 * Only slots 1, 2 and 4 are set. Slots 0 and 3 keep the default 0, which is also the value
	 * stepA[1] holds, so a 0 read from this array does not show whether its slot was set.
	 */
	public static final int[] stepA = new int[5];

	static {
		stepA[1] = 0;
		stepA[2] = 25;
		stepA[4] = 24;
	}

	/**
	 * Reverses stepA on its three set slots: stepA[1] is 0 and stepB[0] is 1, stepA[2] is 25 and
	 * stepB[25] is 2, and stepA[4] is 24 and stepB[24] is 4. The size 26 is just large enough for
	 * slot 25, and every other slot reads 0.
	 */
	public static final int[] stepB = new int[26];

	static {
		stepB[0] = 1;
		stepB[25] = 2;
		stepB[24] = 4;
	}

	/**
	 * Set on the same slots 1, 2 and 4 as stepA. maskA only holds 2 and 30, values that appear in
	 * table16x8 row 2, and maskB only holds 3 and 31, values that appear in table16x8 row 3. Slots
	 * 0 and 3 stay 0 in both arrays.
	 */
	public static final int[] maskA = new int[5];
	public static final int[] maskB = new int[5];

	static {
		maskA[1] = 2;
		maskA[2] = 2;
		maskA[4] = 30;
		maskB[1] = 3;
		maskB[2] = 31;
		maskB[4] = 3;
	}

	/**
	 * Holds the two ids whose table16x8 rows the fill loop skips so they can be filled by hand
	 * below it. levels also gives level 2 to 2, 30 and 32 and level 3 to 3, 31 and 33.
	 */
	public static final int[] pairSet = {2, 3};

	/**
	 * Returns, in ascending order, the positions of the set bits among bits 0..15 of the argument;
	 * for example 10 (binary 1010) yields {1, 3} and 0 yields an empty array. The result length is
	 * Integer.bitCount of the whole int, so the input must not set bits above 15: such bits are
	 * counted but never copied, and their slots at the end of the array stay 0.
	 */
	public static int[] bitsOf(final int bits) {
		final int[] out = new int[Integer.bitCount(bits)];

		// j counts the filled slots and only advances on a set bit, so the output stays ordered by
		// bit position with no gaps.
		for (int i = 0, j = 0; i <= 15; i++) {

			if ((bits & (1 << i)) != 0) {
				out[j++] = i;
			}
		}

		return out;
	}

	/**
	 * Uses the same set slots 1, 2 and 4 as stepA, maskA and maskB, holding -3, 3 and 2. Slots 0
	 * and 3 are 0.
	 */
	public static final int[] deltaA = new int[5];

	static {
		deltaA[1] = -3;
		deltaA[2] = 3;
		deltaA[4] = 2;
	}

	/**
	 * Only 13 of the 34 slots get values: 0, 2, 3 and 24 through 33. Slot 1 and slots 4..23 keep
	 * 0, so a lookup there reads the same as a weight of zero.
	 */
	public static final int[] weightA = new int[34];

	static {
		weightA[2] = 1;
		weightA[30] = 4;
		weightA[3] = 1;
		weightA[31] = 2;
		weightA[32] = 7;
		weightA[33] = 7;
		weightA[29] = 7;
		weightA[28] = 6;
		weightA[27] = 3;
		weightA[26] = 5;
		weightA[0] = 1;
		weightA[24] = 4;
		weightA[25] = 2;
	}

	/**
	 * Set on exactly the same 13 slots as weightA, and each value is at most the weightA value at
	 * that slot, for example 3 against 7 at slot 32 and 1 against 4 at slot 24.
	 */
	public static final int[] weightB = new int[34];

	static {
		weightB[2] = 1;
		weightB[30] = 1;
		weightB[3] = 1;
		weightB[31] = 1;
		weightB[32] = 3;
		weightB[33] = 3;
		weightB[29] = 3;
		weightB[28] = 2;
		weightB[27] = 2;
		weightB[26] = 2;
		weightB[0] = 1;
		weightB[24] = 1;
		weightB[25] = 1;
	}

	/**
	 * Rows are ids 0..15 and columns 0..7. Every row except 0, 2 and 3 is constant and holds its
	 * own id in all eight columns. Those three rows map their columns to other indices and keep 0
	 * in column 0.
	 */
	public static final int[][] table16x8 = new int[16][8];

	static {
		for (int id = 1; id <= 15; id++) {

			// Id 0 is outside the loop bounds and ids 2 and 3 are left out by this test, because
			// their rows get a different value per column just below.
			if (id != 2 && id != 3) {
				for (int i = 0; i <= 7; i++) {
					table16x8[id][i] = id;
				}
			}
		}
		// Row 2 only ever holds 2, 30 and 32, and row 3 only holds 3, 31 and 33, the indices that
		// levels places at level 2 and level 3. Column 0 of both rows is never written and stays
		// 0.
		table16x8[2][1] = 2;
		table16x8[2][2] = 2;
		table16x8[2][4] = 30;
		table16x8[2][3] = 2;
		table16x8[2][5] = 32;
		table16x8[2][6] = 30;
		table16x8[2][7] = 32;
		table16x8[3][1] = 3;
		table16x8[3][4] = 3;
		table16x8[3][2] = 31;
		table16x8[3][5] = 3;
		table16x8[3][3] = 33;
		table16x8[3][6] = 31;
		table16x8[3][7] = 33;
		// Row 0 spreads columns 1..7 over 0 and 24..29, the indices whose lengthsA is 1 and whose
		// level is 0. Column 0 stays at the default 0, the same value column 1 is given.
		table16x8[0][1] = 0;
		table16x8[0][4] = 24;
		table16x8[0][2] = 25;
		table16x8[0][5] = 26;
		table16x8[0][3] = 27;
		table16x8[0][6] = 28;
		table16x8[0][7] = 29;
	}

	/**
	 * Dimensions are side, row 0..7 and slot 0..4, but only rows 0, 2 and 3 and slots 1, 2 and 4
	 * are written. Every side 1 value is its side 0 value plus 7, for example 32 at [0][0][1] and
	 * 39 at [1][0][1]. All other cells stay 0.
	 */
	public static final int[][][] bitsTable;

	static {
		bitsTable = new int[2][8][5];
		bitsTable[0][0][1] = 32;
		bitsTable[0][0][4] = 16;
		bitsTable[0][0][2] = 48;
		bitsTable[0][2][1] = 0;
		bitsTable[0][2][4] = 24;
		bitsTable[0][2][2] = 0;
		bitsTable[0][3][1] = 56;
		bitsTable[0][3][2] = 40;
		bitsTable[0][3][4] = 56;
		bitsTable[1][0][1] = 39;
		bitsTable[1][0][4] = 23;
		bitsTable[1][0][2] = 55;
		bitsTable[1][2][1] = 7;
		bitsTable[1][2][4] = 31;
		bitsTable[1][2][2] = 7;
		bitsTable[1][3][1] = 63;
		bitsTable[1][3][2] = 47;
		bitsTable[1][3][4] = 63;

	}

	/**
	 * Each value repeats a bitsTable cell: tableBits[s][2] equals bitsTable[s][2][4] and
	 * tableBits[s][3] equals bitsTable[s][3][2]. Side 1 again adds 7, so 24 becomes 31 and 40
	 * becomes 47. Slots 0 and 1 of both sides stay 0.
	 */
	private static int[][] tableBits;

	static {
		tableBits = new int[2][4];

		tableBits[0][2] = 24;
		tableBits[0][3] = 40;

		tableBits[1][2] = 31;
		tableBits[1][3] = 47;

	}

	/**
	 * render reads extraDigits only for indices that mapper contains. Every subset6 value is below
	 * 34, the number of rows in extraDigits, so this membership test also keeps render within that
	 * array for indices 34 and above.
	 */
	private static IntList mapper = IntList.wrap(subset6);

	/**
	 * Row n lists column numbers that render turns into extra squares on row 0 or row 7 of
	 * Squares.squareAt. Only rows 26..29, 32 and 33 are non-empty: 26 gives {2}, 27 gives {6}, 28
	 * gives {6}, 29 gives {2, 6}, 32 gives {3} and 33 gives {5}. Rows 30 and 31 and every row
	 * below 26 are empty.
	 */
	private static int[][] extraDigits;

	static {
		extraDigits = new int[][]{IntArrays.EMPTY, IntArrays.EMPTY, IntArrays.EMPTY, IntArrays.EMPTY, IntArrays.EMPTY,
				IntArrays.EMPTY, IntArrays.EMPTY, IntArrays.EMPTY, IntArrays.EMPTY, IntArrays.EMPTY, IntArrays.EMPTY,
				IntArrays.EMPTY, IntArrays.EMPTY, IntArrays.EMPTY, IntArrays.EMPTY, IntArrays.EMPTY, IntArrays.EMPTY,
				IntArrays.EMPTY, IntArrays.EMPTY, IntArrays.EMPTY, IntArrays.EMPTY, IntArrays.EMPTY, IntArrays.EMPTY,
				IntArrays.EMPTY, IntArrays.EMPTY, IntArrays.EMPTY, {2}, {6},
				{6}, {2, 6}, IntArrays.EMPTY, IntArrays.EMPTY,
				{3}, {5},};
	}

	public static final int[] families3 = {0, 6, 7};

	/**
	 * Rows 8..15 name the indices 290..329, five per row, plus the row id itself. For row r,
	 * column 1 is 290 + 5(r-8), column 0 is one more, columns 2, 3 and 4 follow, and column 5
	 * holds r; row 9 gives 296, 295, 297, 298, 299 and 9. The levels value of each listed index is
	 * r. Rows 0..7 stay all 0.
	 */
	public static final int[][] sparse16x6 = new int[16][6];

	static {
		sparse16x6[8][1] = 290;
		sparse16x6[8][0] = 291;
		sparse16x6[8][2] = 292;
		sparse16x6[8][3] = 293;
		sparse16x6[8][4] = 294;
		sparse16x6[8][5] = 8;
		sparse16x6[9][1] = 295;
		sparse16x6[9][0] = 296;
		sparse16x6[9][2] = 297;
		sparse16x6[9][3] = 298;
		sparse16x6[9][4] = 299;
		sparse16x6[9][5] = 9;
		sparse16x6[10][1] = 300;
		sparse16x6[10][0] = 301;
		sparse16x6[10][2] = 302;
		sparse16x6[10][3] = 303;
		sparse16x6[10][4] = 304;
		sparse16x6[10][5] = 10;
		sparse16x6[11][1] = 305;
		sparse16x6[11][0] = 306;
		sparse16x6[11][2] = 307;
		sparse16x6[11][3] = 308;
		sparse16x6[11][4] = 309;
		sparse16x6[11][5] = 11;
		sparse16x6[12][1] = 310;
		sparse16x6[12][0] = 311;
		sparse16x6[12][2] = 312;
		sparse16x6[12][3] = 313;
		sparse16x6[12][4] = 314;
		sparse16x6[12][5] = 12;
		sparse16x6[13][1] = 315;
		sparse16x6[13][0] = 316;
		sparse16x6[13][2] = 317;
		sparse16x6[13][3] = 318;
		sparse16x6[13][4] = 319;
		sparse16x6[13][5] = 13;
		sparse16x6[14][1] = 320;
		sparse16x6[14][0] = 321;
		sparse16x6[14][2] = 322;
		sparse16x6[14][3] = 323;
		sparse16x6[14][4] = 324;
		sparse16x6[14][5] = 14;
		sparse16x6[15][1] = 325;
		sparse16x6[15][0] = 326;
		sparse16x6[15][2] = 327;
		sparse16x6[15][3] = 328;
		sparse16x6[15][4] = 329;
		sparse16x6[15][5] = 15;

	}

	/**
	 * The constructor uses this as the second index into PieceTables.pieces, so these values pick
	 * the piece for each index. The first 34 entries match lengthsB.
	 */
	public static final int[] lengthsA = new int[394];

	static {

		lengthsA[0] = 1;
		lengthsA[1] = 2;
		lengthsA[2] = 3;
		lengthsA[3] = 3;
		lengthsA[4] = 4;
		lengthsA[5] = 4;
		lengthsA[6] = 5;
		lengthsA[7] = 5;
		lengthsA[8] = 6;
		lengthsA[9] = 6;
		lengthsA[10] = 6;
		lengthsA[11] = 6;
		lengthsA[12] = 6;
		lengthsA[13] = 6;
		lengthsA[14] = 6;
		lengthsA[15] = 6;
		lengthsA[16] = 6;
		lengthsA[17] = 6;
		lengthsA[18] = 6;
		lengthsA[19] = 6;
		lengthsA[20] = 6;
		lengthsA[21] = 6;
		lengthsA[22] = 6;
		lengthsA[23] = 6;
		// 24..29 get 1, like index 0, and 30..33 get 3, like 2 and 3. These are the same groups
		// that table16x8 rows 0, 2 and 3 collect.
		lengthsA[24] = 1;
		lengthsA[25] = 1;
		lengthsA[26] = 1;
		lengthsA[27] = 1;
		lengthsA[28] = 1;
		lengthsA[29] = 1;
		lengthsA[30] = 3;
		lengthsA[31] = 3;
		lengthsA[32] = 3;
		lengthsA[33] = 3;
		// All 360 indices from 34 upward get 6, so every extended symbol on a side shares one
		// piece entry, PieceTables.pieces[side][6].
		for (int s = 34; s < lengthsA.length; s++) {
			lengthsA[s] = 6;
		}
	}

	/**
	 * Slot len holds the first index in 0..23 whose lengthsA is len. lengthsA is 1 at 0, 2 at 1, 3
	 * from 2, 4 from 4, 5 from 6 and 6 from 8, which gives 0, 1, 2, 4, 6 and 8. Slot 0 stays 0.
	 */
	public static final int[] offsets = new int[7];

	static {
		offsets[1] = 0;
		offsets[2] = 1;
		offsets[3] = 2;
		offsets[4] = 4;
		offsets[5] = 6;
		offsets[6] = 8;
	}

	/**
	 * A cell [r][c][k], with r in 8..15, c in 0..7 and k in 2..5, holds 34 + (r-8) + 8c + 64(k-2),
	 * so the cells cover 34..289 once each; [9][1][3] is 34 + 1 + 8 + 64 = 107. For each such
	 * value, lengthsB is k, levels is r, and the pairTable loop assigns column c. Rows 0..7 and
	 * tiers 0 and 1 stay 0.
	 */
	public static final int[][][] matrix16x8x6 = new int[16][8][6];

	static {
		matrix16x8x6[8][0][2] = 34;
		matrix16x8x6[8][0][3] = 98;
		matrix16x8x6[8][0][4] = 162;
		matrix16x8x6[8][0][5] = 226;
		matrix16x8x6[8][1][2] = 42;
		matrix16x8x6[8][1][3] = 106;
		matrix16x8x6[8][1][4] = 170;
		matrix16x8x6[8][1][5] = 234;
		matrix16x8x6[8][2][2] = 50;
		matrix16x8x6[8][2][3] = 114;
		matrix16x8x6[8][2][4] = 178;
		matrix16x8x6[8][2][5] = 242;
		matrix16x8x6[8][3][2] = 58;
		matrix16x8x6[8][3][3] = 122;
		matrix16x8x6[8][3][4] = 186;
		matrix16x8x6[8][3][5] = 250;
		matrix16x8x6[8][4][2] = 66;
		matrix16x8x6[8][4][3] = 130;
		matrix16x8x6[8][4][4] = 194;
		matrix16x8x6[8][4][5] = 258;
		matrix16x8x6[8][5][2] = 74;
		matrix16x8x6[8][5][3] = 138;
		matrix16x8x6[8][5][4] = 202;
		matrix16x8x6[8][5][5] = 266;
		matrix16x8x6[8][6][2] = 82;
		matrix16x8x6[8][6][3] = 146;
		matrix16x8x6[8][6][4] = 210;
		matrix16x8x6[8][6][5] = 274;
		matrix16x8x6[8][7][2] = 90;
		matrix16x8x6[8][7][3] = 154;
		matrix16x8x6[8][7][4] = 218;
		matrix16x8x6[8][7][5] = 282;
		matrix16x8x6[9][0][2] = 35;
		matrix16x8x6[9][0][3] = 99;
		matrix16x8x6[9][0][4] = 163;
		matrix16x8x6[9][0][5] = 227;
		matrix16x8x6[9][1][2] = 43;
		matrix16x8x6[9][1][3] = 107;
		matrix16x8x6[9][1][4] = 171;
		matrix16x8x6[9][1][5] = 235;
		matrix16x8x6[9][2][2] = 51;
		matrix16x8x6[9][2][3] = 115;
		matrix16x8x6[9][2][4] = 179;
		matrix16x8x6[9][2][5] = 243;
		matrix16x8x6[9][3][2] = 59;
		matrix16x8x6[9][3][3] = 123;
		matrix16x8x6[9][3][4] = 187;
		matrix16x8x6[9][3][5] = 251;
		matrix16x8x6[9][4][2] = 67;
		matrix16x8x6[9][4][3] = 131;
		matrix16x8x6[9][4][4] = 195;
		matrix16x8x6[9][4][5] = 259;
		matrix16x8x6[9][5][2] = 75;
		matrix16x8x6[9][5][3] = 139;
		matrix16x8x6[9][5][4] = 203;
		matrix16x8x6[9][5][5] = 267;
		matrix16x8x6[9][6][2] = 83;
		matrix16x8x6[9][6][3] = 147;
		matrix16x8x6[9][6][4] = 211;
		matrix16x8x6[9][6][5] = 275;
		matrix16x8x6[9][7][2] = 91;
		matrix16x8x6[9][7][3] = 155;
		matrix16x8x6[9][7][4] = 219;
		matrix16x8x6[9][7][5] = 283;
		matrix16x8x6[10][0][2] = 36;
		matrix16x8x6[10][0][3] = 100;
		matrix16x8x6[10][0][4] = 164;
		matrix16x8x6[10][0][5] = 228;
		matrix16x8x6[10][1][2] = 44;
		matrix16x8x6[10][1][3] = 108;
		matrix16x8x6[10][1][4] = 172;
		matrix16x8x6[10][1][5] = 236;
		matrix16x8x6[10][2][2] = 52;
		matrix16x8x6[10][2][3] = 116;
		matrix16x8x6[10][2][4] = 180;
		matrix16x8x6[10][2][5] = 244;
		matrix16x8x6[10][3][2] = 60;
		matrix16x8x6[10][3][3] = 124;
		matrix16x8x6[10][3][4] = 188;
		matrix16x8x6[10][3][5] = 252;
		matrix16x8x6[10][4][2] = 68;
		matrix16x8x6[10][4][3] = 132;
		matrix16x8x6[10][4][4] = 196;
		matrix16x8x6[10][4][5] = 260;
		matrix16x8x6[10][5][2] = 76;
		matrix16x8x6[10][5][3] = 140;
		matrix16x8x6[10][5][4] = 204;
		matrix16x8x6[10][5][5] = 268;
		matrix16x8x6[10][6][2] = 84;
		matrix16x8x6[10][6][3] = 148;
		matrix16x8x6[10][6][4] = 212;
		matrix16x8x6[10][6][5] = 276;
		matrix16x8x6[10][7][2] = 92;
		matrix16x8x6[10][7][3] = 156;
		matrix16x8x6[10][7][4] = 220;
		matrix16x8x6[10][7][5] = 284;
		matrix16x8x6[11][0][2] = 37;
		matrix16x8x6[11][0][3] = 101;
		matrix16x8x6[11][0][4] = 165;
		matrix16x8x6[11][0][5] = 229;
		matrix16x8x6[11][1][2] = 45;
		matrix16x8x6[11][1][3] = 109;
		matrix16x8x6[11][1][4] = 173;
		matrix16x8x6[11][1][5] = 237;
		matrix16x8x6[11][2][2] = 53;
		matrix16x8x6[11][2][3] = 117;
		matrix16x8x6[11][2][4] = 181;
		matrix16x8x6[11][2][5] = 245;
		matrix16x8x6[11][3][2] = 61;
		matrix16x8x6[11][3][3] = 125;
		matrix16x8x6[11][3][4] = 189;
		matrix16x8x6[11][3][5] = 253;
		matrix16x8x6[11][4][2] = 69;
		matrix16x8x6[11][4][3] = 133;
		matrix16x8x6[11][4][4] = 197;
		matrix16x8x6[11][4][5] = 261;
		matrix16x8x6[11][5][2] = 77;
		matrix16x8x6[11][5][3] = 141;
		matrix16x8x6[11][5][4] = 205;
		matrix16x8x6[11][5][5] = 269;
		matrix16x8x6[11][6][2] = 85;
		matrix16x8x6[11][6][3] = 149;
		matrix16x8x6[11][6][4] = 213;
		matrix16x8x6[11][6][5] = 277;
		matrix16x8x6[11][7][2] = 93;
		matrix16x8x6[11][7][3] = 157;
		matrix16x8x6[11][7][4] = 221;
		matrix16x8x6[11][7][5] = 285;
		matrix16x8x6[12][0][2] = 38;
		matrix16x8x6[12][0][3] = 102;
		matrix16x8x6[12][0][4] = 166;
		matrix16x8x6[12][0][5] = 230;
		matrix16x8x6[12][1][2] = 46;
		matrix16x8x6[12][1][3] = 110;
		matrix16x8x6[12][1][4] = 174;
		matrix16x8x6[12][1][5] = 238;
		matrix16x8x6[12][2][2] = 54;
		matrix16x8x6[12][2][3] = 118;
		matrix16x8x6[12][2][4] = 182;
		matrix16x8x6[12][2][5] = 246;
		matrix16x8x6[12][3][2] = 62;
		matrix16x8x6[12][3][3] = 126;
		matrix16x8x6[12][3][4] = 190;
		matrix16x8x6[12][3][5] = 254;
		matrix16x8x6[12][4][2] = 70;
		matrix16x8x6[12][4][3] = 134;
		matrix16x8x6[12][4][4] = 198;
		matrix16x8x6[12][4][5] = 262;
		matrix16x8x6[12][5][2] = 78;
		matrix16x8x6[12][5][3] = 142;
		matrix16x8x6[12][5][4] = 206;
		matrix16x8x6[12][5][5] = 270;
		matrix16x8x6[12][6][2] = 86;
		matrix16x8x6[12][6][3] = 150;
		matrix16x8x6[12][6][4] = 214;
		matrix16x8x6[12][6][5] = 278;
		matrix16x8x6[12][7][2] = 94;
		matrix16x8x6[12][7][3] = 158;
		matrix16x8x6[12][7][4] = 222;
		matrix16x8x6[12][7][5] = 286;
		matrix16x8x6[13][0][2] = 39;
		matrix16x8x6[13][0][3] = 103;
		matrix16x8x6[13][0][4] = 167;
		matrix16x8x6[13][0][5] = 231;
		matrix16x8x6[13][1][2] = 47;
		matrix16x8x6[13][1][3] = 111;
		matrix16x8x6[13][1][4] = 175;
		matrix16x8x6[13][1][5] = 239;
		matrix16x8x6[13][2][2] = 55;
		matrix16x8x6[13][2][3] = 119;
		matrix16x8x6[13][2][4] = 183;
		matrix16x8x6[13][2][5] = 247;
		matrix16x8x6[13][3][2] = 63;
		matrix16x8x6[13][3][3] = 127;
		matrix16x8x6[13][3][4] = 191;
		matrix16x8x6[13][3][5] = 255;
		matrix16x8x6[13][4][2] = 71;
		matrix16x8x6[13][4][3] = 135;
		matrix16x8x6[13][4][4] = 199;
		matrix16x8x6[13][4][5] = 263;
		matrix16x8x6[13][5][2] = 79;
		matrix16x8x6[13][5][3] = 143;
		matrix16x8x6[13][5][4] = 207;
		matrix16x8x6[13][5][5] = 271;
		matrix16x8x6[13][6][2] = 87;
		matrix16x8x6[13][6][3] = 151;
		matrix16x8x6[13][6][4] = 215;
		matrix16x8x6[13][6][5] = 279;
		matrix16x8x6[13][7][2] = 95;
		matrix16x8x6[13][7][3] = 159;
		matrix16x8x6[13][7][4] = 223;
		matrix16x8x6[13][7][5] = 287;
		matrix16x8x6[14][0][2] = 40;
		matrix16x8x6[14][0][3] = 104;
		matrix16x8x6[14][0][4] = 168;
		matrix16x8x6[14][0][5] = 232;
		matrix16x8x6[14][1][2] = 48;
		matrix16x8x6[14][1][3] = 112;
		matrix16x8x6[14][1][4] = 176;
		matrix16x8x6[14][1][5] = 240;
		matrix16x8x6[14][2][2] = 56;
		matrix16x8x6[14][2][3] = 120;
		matrix16x8x6[14][2][4] = 184;
		matrix16x8x6[14][2][5] = 248;
		matrix16x8x6[14][3][2] = 64;
		matrix16x8x6[14][3][3] = 128;
		matrix16x8x6[14][3][4] = 192;
		matrix16x8x6[14][3][5] = 256;
		matrix16x8x6[14][4][2] = 72;
		matrix16x8x6[14][4][3] = 136;
		matrix16x8x6[14][4][4] = 200;
		matrix16x8x6[14][4][5] = 264;
		matrix16x8x6[14][5][2] = 80;
		matrix16x8x6[14][5][3] = 144;
		matrix16x8x6[14][5][4] = 208;
		matrix16x8x6[14][5][5] = 272;
		matrix16x8x6[14][6][2] = 88;
		matrix16x8x6[14][6][3] = 152;
		matrix16x8x6[14][6][4] = 216;
		matrix16x8x6[14][6][5] = 280;
		matrix16x8x6[14][7][2] = 96;
		matrix16x8x6[14][7][3] = 160;
		matrix16x8x6[14][7][4] = 224;
		matrix16x8x6[14][7][5] = 288;
		matrix16x8x6[15][0][2] = 41;
		matrix16x8x6[15][0][3] = 105;
		matrix16x8x6[15][0][4] = 169;
		matrix16x8x6[15][0][5] = 233;
		matrix16x8x6[15][1][2] = 49;
		matrix16x8x6[15][1][3] = 113;
		matrix16x8x6[15][1][4] = 177;
		matrix16x8x6[15][1][5] = 241;
		matrix16x8x6[15][2][2] = 57;
		matrix16x8x6[15][2][3] = 121;
		matrix16x8x6[15][2][4] = 185;
		matrix16x8x6[15][2][5] = 249;
		matrix16x8x6[15][3][2] = 65;
		matrix16x8x6[15][3][3] = 129;
		matrix16x8x6[15][3][4] = 193;
		matrix16x8x6[15][3][5] = 257;
		matrix16x8x6[15][4][2] = 73;
		matrix16x8x6[15][4][3] = 137;
		matrix16x8x6[15][4][4] = 201;
		matrix16x8x6[15][4][5] = 265;
		matrix16x8x6[15][5][2] = 81;
		matrix16x8x6[15][5][3] = 145;
		matrix16x8x6[15][5][4] = 209;
		matrix16x8x6[15][5][5] = 273;
		matrix16x8x6[15][6][2] = 89;
		matrix16x8x6[15][6][3] = 153;
		matrix16x8x6[15][6][4] = 217;
		matrix16x8x6[15][6][5] = 281;
		matrix16x8x6[15][7][2] = 97;
		matrix16x8x6[15][7][3] = 161;
		matrix16x8x6[15][7][4] = 225;
		matrix16x8x6[15][7][5] = 289;
	}

	/**
	 * Agrees with lengthsA on 0..33, and the constructor copies it into rank. From index 34 on it
	 * diverges from lengthsA, which stays at 6 there.
	 */
	public static final int[] lengthsB = new int[394];

	static {
		lengthsB[0] = 1;
		lengthsB[1] = 2;
		lengthsB[2] = 3;
		lengthsB[3] = 3;
		lengthsB[4] = 4;
		lengthsB[5] = 4;
		lengthsB[6] = 5;
		lengthsB[7] = 5;
		lengthsB[8] = 6;
		lengthsB[9] = 6;
		lengthsB[10] = 6;
		lengthsB[11] = 6;
		lengthsB[12] = 6;
		lengthsB[13] = 6;
		lengthsB[14] = 6;
		lengthsB[15] = 6;
		lengthsB[16] = 6;
		lengthsB[17] = 6;
		lengthsB[18] = 6;
		lengthsB[19] = 6;
		lengthsB[20] = 6;
		lengthsB[21] = 6;
		lengthsB[22] = 6;
		lengthsB[23] = 6;
		lengthsB[24] = 1;
		lengthsB[25] = 1;
		lengthsB[26] = 1;
		lengthsB[27] = 1;
		lengthsB[28] = 1;
		lengthsB[29] = 1;
		lengthsB[30] = 3;
		lengthsB[31] = 3;
		lengthsB[32] = 3;
		lengthsB[33] = 3;
		// Each loop covers one block of 64 indices, which is one tier k of matrix16x8x6: 34..97 is
		// tier 2, 98..161 tier 3, 162..225 tier 4 and 226..289 tier 5. lengthsB therefore equals k
		// for each of these indices.
		for (int n = 34; n <= 97; n++) {
			lengthsB[n] = 2;
		}
		for (int n = 98; n <= 161; n++) {
			lengthsB[n] = 3;
		}
		for (int n = 162; n <= 225; n++) {
			lengthsB[n] = 4;
		}
		for (int n = 226; n <= 289; n++) {
			lengthsB[n] = 5;
		}
		// 290..329 repeat 2, 3, 4, 4, 5 in groups of five. These are the lengths of sparse16x6
		// columns 1, 0, 2, 3 and 4 of each row, and mergeTable picks the matrix16x8x6 tier by
		// them.
		lengthsB[290] = 2;
		lengthsB[291] = 3;
		lengthsB[292] = 4;
		lengthsB[293] = 4;
		lengthsB[294] = 5;
		lengthsB[295] = 2;
		lengthsB[296] = 3;
		lengthsB[297] = 4;
		lengthsB[298] = 4;
		lengthsB[299] = 5;
		lengthsB[300] = 2;
		lengthsB[301] = 3;
		lengthsB[302] = 4;
		lengthsB[303] = 4;
		lengthsB[304] = 5;
		lengthsB[305] = 2;
		lengthsB[306] = 3;
		lengthsB[307] = 4;
		lengthsB[308] = 4;
		lengthsB[309] = 5;
		lengthsB[310] = 2;
		lengthsB[311] = 3;
		lengthsB[312] = 4;
		lengthsB[313] = 4;
		lengthsB[314] = 5;
		lengthsB[315] = 2;
		lengthsB[316] = 3;
		lengthsB[317] = 4;
		lengthsB[318] = 4;
		lengthsB[319] = 5;
		lengthsB[320] = 2;
		lengthsB[321] = 3;
		lengthsB[322] = 4;
		lengthsB[323] = 4;
		lengthsB[324] = 5;
		lengthsB[325] = 2;
		lengthsB[326] = 3;
		lengthsB[327] = 4;
		lengthsB[328] = 4;
		lengthsB[329] = 5;
		// Every index in 330..393 gets 7, so in display form render reads the base symbol of
		// PieceTables.pieces[kind][7] for all of them.
		for (int l = 330; l <= 393; l++) {
			lengthsB[l] = 7;
		}
	}

	/**
	 * Row 0 and row 1 are the two sides, and the constructor copies pairTable[side][index] into
	 * suffix. Indices 0..33 stay 0, 290..329 hold -1, which render turns into an empty suffix, and
	 * the other ranges hold square numbers taken from Squares.squareAt.
	 */
	public static final int[][] pairTable = new int[2][394];

	static {
		// f counts 0..7 within a block of eight indices and l counts the blocks. Starting f at -1
		// and l at 7 makes the first step wrap both to 0, so index 34 gets column 0.
		int f = -1;
		int l = 7;

		for (int n = 34; n <= 289; n++) {

			// l wechselt jeweils nach acht Indizes zur nächsten Spalte
			f = f == 7 ? 0 : f + 1;
			if (f == 0) {
				// l wraps from 7 back to 0 every 64 indices, so l equals ((n - 34) / 8) mod 8, the
				// column c of n in matrix16x8x6; 98 starts a new tier and gets column 0 again.
				l = l == 7 ? 0 : l + 1;
			}

			// Both sides read row 0 of Squares.squareAt at column l. Side 1 stores that square
			// unchanged and side 0 stores it plus 7, so for 42 (column 1) side 1 holds
			// squareAt[0][1] and side 0 holds squareAt[0][1] + 7.
			final int s = Squares.squareAt[0][l];
			pairTable[1][n] = s;
			pairTable[0][n] = s + 8 - 1;
		}
		// -1 marks these indices as having no pair square. render checks suffix for -1 before it
		// calls Squares.squareName.
		for (int n = 290; n <= 329; n++) {
			pairTable[0][n] = -1;
			pairTable[1][n] = -1;
		}
		// i steps through 0..7 once per index, so 330..337 take columns 0..7 and 338 starts again
		// at 0. Side 0 reads row 7 of squareAt and side 1 reads row 0.
		int i = 0;
		for (int n = 330; n <= 393; n++) {
			pairTable[0][n] = Squares.squareAt[7][i];
			pairTable[1][n] = Squares.squareAt[0][i];
			i = (i + 1) % 8;
		}
	}

	/**
	 * Read by the constructor into level and by diffs through StartPosition.squareTable[0][level].
	 * Every value lies in 0..15.
	 */
	public static final int[] levels = new int[394];

	static {
		levels[0] = 0;
		levels[1] = 1;
		levels[2] = 2;
		levels[3] = 3;
		levels[4] = 4;
		levels[5] = 5;
		levels[6] = 6;
		levels[7] = 7;
		levels[8] = 8;
		levels[9] = 9;
		levels[10] = 10;
		levels[11] = 11;
		levels[12] = 12;
		levels[13] = 13;
		levels[14] = 14;
		levels[15] = 15;
		// 16..23 repeat the levels of 8..15. This is the reverse of secondIndex, which sends 8..15
		// to 16..23.
		levels[16] = 8;
		levels[17] = 9;
		levels[18] = 10;
		levels[19] = 11;
		levels[20] = 12;
		levels[21] = 13;
		levels[22] = 14;
		levels[23] = 15;
		// 24..29 share level 0 with index 0, and 30..33 alternate so that 30 and 32 sit with 2 and
		// 31 and 33 sit with 3.
		levels[24] = 0;
		levels[25] = 0;
		levels[26] = 0;
		levels[27] = 0;
		levels[28] = 0;
		levels[29] = 0;
		levels[30] = 2;
		levels[31] = 3;
		levels[32] = 2;
		levels[33] = 3;

		// m runs 8..15 and resets after 15, which gives levels[n] = 8 + (n - 34) mod 8. This
		// equals the matrix16x8x6 row of n at any column and tier, so 107 gets 9.
		int m = 8;
		for (int n = 34; n <= 289; n++) {
			levels[n] = m++;
			if (m > 15) {
				m = 8;
			}
		}

		// ll counts five indices before m steps up, so 290..294 get 8 and 295..299 get 9, up to
		// 325..329 with 15. Each group gets the level of the sparse16x6 row that lists it.
		int ll = 0;
		m = 8;

		for (int n = 290; n <= 329; n++) {
			levels[n] = m;
			if (++ll == 5) {
				ll = 0;
				m++;
			}
		}

		// Uses the same stepping with eight indices per level: 330..337 get 8, up to 386..393 with
		// 15, the extendedIndices row that lists them.
		ll = 0;
		m = 8;

		for (int n = 330; n <= 393; n++) {
			levels[n] = m;
			if (++ll == 8) {
				ll = 0;
				m++;
			}
		}
	}

	/**
	 * Only 34..393 are filled, so entries 0..33 stay 0. Apart from the fixed 16, every value comes
	 * from Math.abs and is never negative.
	 */
	public static final int[] diffs = new int[394];

	static {
		// Only side 0 tables are used, so the difference is the same for both sides. The value is
		// the absolute file distance (the captures a promotion needs) between the start square of the index's level and its
		// pairTable square on side 0. This block must run after levels and pairTable are filled,
		// since static initialisers run in source order.
		for (int n = 34; n <= 289; n++) {
			diffs[n] = Math.abs(Squares.fileOf[StartPosition.squareTable[0][levels[n]]] - Squares.fileOf[pairTable[0][n]]);
		}
		// These indices have pairTable -1, so fileOf cannot be looked up for them. The fixed 16
		// stands in as the result.
		for (int n = 290; n <= 329; n++) {

			diffs[n] = 16;
		}
		for (int n = 330; n <= 393; n++) {
			// For 330..393, pairTable[0][n] is a row 7 square at column (n - 330) mod 8, so the
			// second file in the difference is read from that square.
			diffs[n] = Math.abs(Squares.fileOf[StartPosition.squareTable[0][levels[n]]] - Squares.fileOf[pairTable[0][n]]);
		}
	}

	/**
	 * ordered16[i] is an index whose level is i: 29 has level 0, 1 has level 1, 32 has level 2, 33
	 * has level 3, 4..7 have levels 4..7, and 16..23 have levels 8..15.
	 */
	public static final int[] ordered16 = {29, 1, 32, 33, 4, 5, 6, 7, 16, 17, 18, 19, 20, 21, 22, 23};

	/**
	 * Dimensions are side, row 0..15 and list 0..5. Only rows 8..15 and lists 0..4 are filled, so
	 * every other inner array stays null, including list 5 of each row.
	 */
	public static final int[][][][] indexLists = new int[2][16][6][];

	static {
		// For row r, list 0 holds tier 3 of matrix16x8x6, list 1 holds tier 2 and list 4 holds
		// tier 5. Lists 2 and 3 split tier 4 into even columns and odd columns. Row 8 leaves out
		// column 7, so its list 2 has four values, its list 3 has three and its other lists have
		// seven.
		indexLists[0][8][0] = new int[]{98, 106, 114, 122, 130, 138, 146};
		indexLists[0][8][1] = new int[]{34, 42, 50, 58, 66, 74, 82};
		indexLists[0][8][2] = new int[]{162, 178, 194, 210};
		indexLists[0][8][3] = new int[]{170, 186, 202};
		indexLists[0][8][4] = new int[]{226, 234, 242, 250, 258, 266, 274};
		// Rows 9 through 14 take all eight columns, so lists 0, 1 and 4 have eight values each and
		// lists 2 and 3 have four each.
		indexLists[0][9][0] = new int[]{99, 107, 115, 123, 131, 139, 147, 155};
		indexLists[0][9][1] = new int[]{35, 43, 51, 59, 67, 75, 83, 91};
		indexLists[0][9][2] = new int[]{163, 179, 195, 211};
		indexLists[0][9][3] = new int[]{171, 187, 203, 219};
		indexLists[0][9][4] = new int[]{227, 235, 243, 251, 259, 267, 275, 283};
		indexLists[0][10][0] = new int[]{100, 108, 116, 124, 132, 140, 148, 156};
		indexLists[0][10][1] = new int[]{36, 44, 52, 60, 68, 76, 84, 92};
		indexLists[0][10][2] = new int[]{164, 180, 196, 212};
		indexLists[0][10][3] = new int[]{172, 188, 204, 220};
		indexLists[0][10][4] = new int[]{228, 236, 244, 252, 260, 268, 276, 284};
		indexLists[0][11][0] = new int[]{101, 109, 117, 125, 133, 141, 149, 157};
		indexLists[0][11][1] = new int[]{37, 45, 53, 61, 69, 77, 85, 93};
		indexLists[0][11][2] = new int[]{165, 181, 197, 213};
		indexLists[0][11][3] = new int[]{173, 189, 205, 221};
		indexLists[0][11][4] = new int[]{229, 237, 245, 253, 261, 269, 277, 285};
		indexLists[0][12][0] = new int[]{102, 110, 118, 126, 134, 142, 150, 158};
		indexLists[0][12][1] = new int[]{38, 46, 54, 62, 70, 78, 86, 94};
		indexLists[0][12][2] = new int[]{166, 182, 198, 214};
		indexLists[0][12][3] = new int[]{174, 190, 206, 222};
		indexLists[0][12][4] = new int[]{230, 238, 246, 254, 262, 270, 278, 286};
		indexLists[0][13][0] = new int[]{103, 111, 119, 127, 135, 143, 151, 159};
		indexLists[0][13][1] = new int[]{39, 47, 55, 63, 71, 79, 87, 95};
		indexLists[0][13][2] = new int[]{167, 183, 199, 215};
		indexLists[0][13][3] = new int[]{175, 191, 207, 223};
		indexLists[0][13][4] = new int[]{231, 239, 247, 255, 263, 271, 279, 287};
		indexLists[0][14][0] = new int[]{104, 112, 120, 128, 136, 144, 152, 160};
		indexLists[0][14][1] = new int[]{40, 48, 56, 64, 72, 80, 88, 96};
		indexLists[0][14][2] = new int[]{168, 184, 200, 216};
		indexLists[0][14][3] = new int[]{176, 192, 208, 224};
		indexLists[0][14][4] = new int[]{232, 240, 248, 256, 264, 272, 280, 288};
		// Row 15 leaves out column 0 instead. Its list 2 has three values (columns 2, 4 and 6),
		// its list 3 has four and its other lists have seven.
		indexLists[0][15][0] = new int[]{113, 121, 129, 137, 145, 153, 161};
		indexLists[0][15][1] = new int[]{49, 57, 65, 73, 81, 89, 97};
		indexLists[0][15][2] = new int[]{185, 201, 217};
		indexLists[0][15][3] = new int[]{177, 193, 209, 225};
		indexLists[0][15][4] = new int[]{241, 249, 257, 265, 273, 281, 289};
		// Seite 1 übernimmt Seite 0, mit vertauschten Einträgen 2 und 3
		for (int p = 8; p <= 15; p++) {
			// These assignments copy array references, not contents, so side 1 shares each inner
			// array with side 0 and a write made through either side shows in both.
			indexLists[1][p][0] = indexLists[0][p][0];
			indexLists[1][p][1] = indexLists[0][p][1];
			indexLists[1][p][4] = indexLists[0][p][4];
			indexLists[1][p][2] = indexLists[0][p][3];
			indexLists[1][p][3] = indexLists[0][p][2];
		}
	}

	/**
	 * For each side, row n lists the indices that n is built from. Rows 290..329 are never
	 * assigned and stay null, while every other row holds an array or IntArrays.EMPTY. Each listed
	 * part p of n has mergeTable[n][p] equal to p; for example 330 lists 226, 162, 98 and 34.
	 */
	public static final int[][][] partLists = new int[2][394][];

	static {
		for (int side = 0; side <= 1; side++) {
			for (int n = 0; n <= 289; n++) {
				// Leaves out exactly the six subset6 indices, which get their own lists just
				// below.
				if (n != 26 && n != 29 && n != 28 && n != 27 && n != 32 && n != 33) {
					partLists[side][n] = IntArrays.EMPTY;
				}
			}
			// The parts here are the smaller indices that mergeTable maps back onto themselves
			// when paired with n, such as 0 and 24 for 26, or 2 and 30 for 32.
			partLists[side][26] = new int[]{0, 24};
			partLists[side][29] = new int[]{0, 24, 25};
			partLists[side][28] = new int[]{24, 25};
			partLists[side][27] = new int[]{0, 25};
			partLists[side][32] = new int[]{2, 30};
			partLists[side][33] = new int[]{3, 31};
			// Row 330 + 8(r-8) + c lists matrix16x8x6[r][c][5], [4], [3] and [2] in that order,
			// highest tier first. 331 is row 8, column 1, so it gets 234, 170, 106 and 42.
			partLists[side][330] = new int[]{226, 162, 98, 34};
			partLists[side][331] = new int[]{234, 170, 106, 42};
			partLists[side][332] = new int[]{242, 178, 114, 50};
			partLists[side][333] = new int[]{250, 186, 122, 58};
			partLists[side][334] = new int[]{258, 194, 130, 66};
			partLists[side][335] = new int[]{266, 202, 138, 74};
			partLists[side][336] = new int[]{274, 210, 146, 82};
			// 337 is row 8, column 7, and it is empty here; 386 (row 15, column 0) is empty too.
			// These are the same two columns that indexLists leaves out.
			partLists[side][337] = IntArrays.EMPTY;
			partLists[side][338] = new int[]{227, 163, 99, 35};
			partLists[side][339] = new int[]{235, 171, 107, 43};
			partLists[side][340] = new int[]{243, 179, 115, 51};
			partLists[side][341] = new int[]{251, 187, 123, 59};
			partLists[side][342] = new int[]{259, 195, 131, 67};
			partLists[side][343] = new int[]{267, 203, 139, 75};
			partLists[side][344] = new int[]{275, 211, 147, 83};
			partLists[side][345] = new int[]{283, 219, 155, 91};
			partLists[side][346] = new int[]{228, 164, 100, 36};
			partLists[side][347] = new int[]{236, 172, 108, 44};
			partLists[side][348] = new int[]{244, 180, 116, 52};
			partLists[side][349] = new int[]{252, 188, 124, 60};
			partLists[side][350] = new int[]{260, 196, 132, 68};
			partLists[side][351] = new int[]{268, 204, 140, 76};
			partLists[side][352] = new int[]{276, 212, 148, 84};
			partLists[side][353] = new int[]{284, 220, 156, 92};
			partLists[side][354] = new int[]{229, 165, 101, 37};
			partLists[side][355] = new int[]{237, 173, 109, 45};
			partLists[side][356] = new int[]{245, 181, 117, 53};
			partLists[side][357] = new int[]{253, 189, 125, 61};
			partLists[side][358] = new int[]{261, 197, 133, 69};
			partLists[side][359] = new int[]{269, 205, 141, 77};
			partLists[side][360] = new int[]{277, 213, 149, 85};
			partLists[side][361] = new int[]{285, 221, 157, 93};
			partLists[side][362] = new int[]{230, 166, 102, 38};
			partLists[side][363] = new int[]{238, 174, 110, 46};
			partLists[side][364] = new int[]{246, 182, 118, 54};
			partLists[side][365] = new int[]{254, 190, 126, 62};
			partLists[side][366] = new int[]{262, 198, 134, 70};
			partLists[side][367] = new int[]{270, 206, 142, 78};
			partLists[side][368] = new int[]{278, 214, 150, 86};
			partLists[side][369] = new int[]{286, 222, 158, 94};
			partLists[side][370] = new int[]{231, 167, 103, 39};
			partLists[side][371] = new int[]{239, 175, 111, 47};
			partLists[side][372] = new int[]{247, 183, 119, 55};
			partLists[side][373] = new int[]{255, 191, 127, 63};
			partLists[side][374] = new int[]{263, 199, 135, 71};
			partLists[side][375] = new int[]{271, 207, 143, 79};
			partLists[side][376] = new int[]{279, 215, 151, 87};
			partLists[side][377] = new int[]{287, 223, 159, 95};
			partLists[side][378] = new int[]{232, 168, 104, 40};
			partLists[side][379] = new int[]{240, 176, 112, 48};
			partLists[side][380] = new int[]{248, 184, 120, 56};
			partLists[side][381] = new int[]{256, 192, 128, 64};
			partLists[side][382] = new int[]{264, 200, 136, 72};
			partLists[side][383] = new int[]{272, 208, 144, 80};
			partLists[side][384] = new int[]{280, 216, 152, 88};
			partLists[side][385] = new int[]{288, 224, 160, 96};
			partLists[side][386] = IntArrays.EMPTY;
			partLists[side][387] = new int[]{241, 177, 113, 49};
			partLists[side][388] = new int[]{249, 185, 121, 57};
			partLists[side][389] = new int[]{257, 193, 129, 65};
			partLists[side][390] = new int[]{265, 201, 137, 73};
			partLists[side][391] = new int[]{273, 209, 145, 81};
			partLists[side][392] = new int[]{281, 217, 153, 89};
			partLists[side][393] = new int[]{289, 225, 161, 97};
		}
	}

	/**
	 * -3 steht für keinen Eintrag; am Ende wird die Tabelle symmetrisch ergänzt
	 */
	public static final int[][] mergeTable = new int[394][394];

	static {
		// Every cell starts at -3, so a pair that is not listed below reads -3 unless the
		// symmetric pass at the end fills it from the other direction.
		for (final int[] row : mergeTable) {
			Arrays.fill(row, -3);
		}
		// Merging an index with itself yields that index.
		for (int n = 0; n <= 393; n++) {
			mergeTable[n][n] = n;
		}
		// Among 0 and 24..29, the result is what the two indices have in common, with each index
		// counting as itself plus its partLists. 29 covers 0, 24, 25 and all that 26..28 cover, so
		// 29 merged with any of them gives the other. 26 {0, 24} with 28 {24, 25} gives 24, and 26
		// with 27 gives 0. Pairs with nothing in common, such as 0 and 28, stay -3.
		mergeTable[0][26] = 0;
		mergeTable[0][27] = 0;
		mergeTable[0][29] = 0;
		mergeTable[24][26] = 24;
		mergeTable[24][28] = 24;
		mergeTable[24][29] = 24;
		mergeTable[25][27] = 25;
		mergeTable[25][28] = 25;
		mergeTable[25][29] = 25;
		mergeTable[29][0] = 0;
		mergeTable[29][25] = 25;
		mergeTable[29][24] = 24;
		mergeTable[29][26] = 26;
		mergeTable[29][28] = 28;
		mergeTable[29][27] = 27;
		mergeTable[26][29] = 26;
		mergeTable[26][0] = 0;
		mergeTable[26][24] = 24;
		mergeTable[26][28] = 24;
		mergeTable[26][27] = 0;
		mergeTable[27][29] = 27;
		mergeTable[27][0] = 0;
		mergeTable[27][25] = 25;
		mergeTable[27][26] = 0;
		mergeTable[27][28] = 25;
		mergeTable[28][29] = 28;
		mergeTable[28][0] = 0;
		mergeTable[28][25] = 25;
		mergeTable[28][26] = 24;
		mergeTable[28][28] = 28;
		// 32 merged with 2 or 30 gives that part, and 33 merged with 3 or 31 gives that part,
		// matching partLists of 32 and 33. 2 with 30 and 3 with 31 stay -3.
		mergeTable[2][32] = 2;
		mergeTable[32][2] = 2;
		mergeTable[30][32] = 30;
		mergeTable[32][30] = 30;
		mergeTable[31][33] = 31;
		mergeTable[33][31] = 31;
		mergeTable[3][33] = 3;
		mergeTable[33][31] = 3;
		// Block for row 8; the blocks for rows 9..15 below repeat it, shifted to each row's
		// indices. Index 16 merges with 8, with the extended indices 330..337, with 290..294 and
		// with every matrix16x8x6 value of row 8. The result is always the other index, so 16
		// leaves any of them unchanged.
		mergeTable[16][8] = 8;
		mergeTable[16][330] = 330;
		mergeTable[16][331] = 331;
		mergeTable[16][332] = 332;
		mergeTable[16][333] = 333;
		mergeTable[16][334] = 334;
		mergeTable[16][335] = 335;
		mergeTable[16][336] = 336;
		mergeTable[16][337] = 337;
		mergeTable[16][290] = 290;
		mergeTable[16][291] = 291;
		mergeTable[16][292] = 292;
		mergeTable[16][293] = 293;
		mergeTable[16][294] = 294;
		mergeTable[16][34] = 34;
		mergeTable[16][98] = 98;
		mergeTable[16][162] = 162;
		mergeTable[16][226] = 226;
		mergeTable[16][42] = 42;
		mergeTable[16][106] = 106;
		mergeTable[16][170] = 170;
		mergeTable[16][234] = 234;
		mergeTable[16][50] = 50;
		mergeTable[16][114] = 114;
		mergeTable[16][178] = 178;
		mergeTable[16][242] = 242;
		mergeTable[16][58] = 58;
		mergeTable[16][122] = 122;
		mergeTable[16][186] = 186;
		mergeTable[16][250] = 250;
		mergeTable[16][66] = 66;
		mergeTable[16][130] = 130;
		mergeTable[16][194] = 194;
		mergeTable[16][258] = 258;
		mergeTable[16][74] = 74;
		mergeTable[16][138] = 138;
		mergeTable[16][202] = 202;
		mergeTable[16][266] = 266;
		mergeTable[16][82] = 82;
		mergeTable[16][146] = 146;
		mergeTable[16][210] = 210;
		mergeTable[16][274] = 274;
		mergeTable[16][90] = 90;
		mergeTable[16][154] = 154;
		mergeTable[16][218] = 218;
		mergeTable[16][282] = 282;
		// An extended index 330 + c of row 8, merged with a matrix value in its own column c,
		// gives that value; for example 331 with 170 is 170. Values from other columns stay -3.
		mergeTable[330][34] = 34;
		mergeTable[330][98] = 98;
		mergeTable[330][162] = 162;
		mergeTable[330][226] = 226;
		mergeTable[331][42] = 42;
		mergeTable[331][106] = 106;
		mergeTable[331][170] = 170;
		mergeTable[331][234] = 234;
		mergeTable[332][50] = 50;
		mergeTable[332][114] = 114;
		mergeTable[332][178] = 178;
		mergeTable[332][242] = 242;
		mergeTable[333][58] = 58;
		mergeTable[333][122] = 122;
		mergeTable[333][186] = 186;
		mergeTable[333][250] = 250;
		mergeTable[334][66] = 66;
		mergeTable[334][130] = 130;
		mergeTable[334][194] = 194;
		mergeTable[334][258] = 258;
		mergeTable[335][74] = 74;
		mergeTable[335][138] = 138;
		mergeTable[335][202] = 202;
		mergeTable[335][266] = 266;
		mergeTable[336][82] = 82;
		mergeTable[336][146] = 146;
		mergeTable[336][210] = 210;
		mergeTable[336][274] = 274;
		mergeTable[337][90] = 90;
		mergeTable[337][154] = 154;
		mergeTable[337][218] = 218;
		mergeTable[337][282] = 282;
		// Merging an extended index with a sparse16x6 index picks the matrix16x8x6 value in the
		// extended index's column whose tier is lengthsB of the sparse index. 291 has lengthsB 3,
		// so 331 (column 1) with 291 gives 34 + 8 + 64 = 106. 292 and 293 both have length 4 and
		// give the same tier 4 value.
		mergeTable[330][290] = 34;
		mergeTable[330][291] = 98;
		mergeTable[330][292] = 162;
		mergeTable[330][293] = 162;
		mergeTable[330][294] = 226;
		mergeTable[331][290] = 42;
		mergeTable[331][291] = 106;
		mergeTable[331][292] = 170;
		mergeTable[331][293] = 170;
		mergeTable[331][294] = 234;
		mergeTable[332][290] = 50;
		mergeTable[332][291] = 114;
		mergeTable[332][292] = 178;
		mergeTable[332][293] = 178;
		mergeTable[332][294] = 242;
		mergeTable[333][290] = 58;
		mergeTable[333][291] = 122;
		mergeTable[333][292] = 186;
		mergeTable[333][293] = 186;
		mergeTable[333][294] = 250;
		mergeTable[334][290] = 66;
		mergeTable[334][291] = 130;
		mergeTable[334][292] = 194;
		mergeTable[334][293] = 194;
		mergeTable[334][294] = 258;
		mergeTable[335][290] = 74;
		mergeTable[335][291] = 138;
		mergeTable[335][292] = 202;
		mergeTable[335][293] = 202;
		mergeTable[335][294] = 266;
		mergeTable[336][290] = 82;
		mergeTable[336][291] = 146;
		mergeTable[336][292] = 210;
		mergeTable[336][293] = 210;
		mergeTable[336][294] = 274;
		mergeTable[337][290] = 90;
		mergeTable[337][291] = 154;
		mergeTable[337][292] = 218;
		mergeTable[337][293] = 218;
		mergeTable[337][294] = 282;
		// A sparse index, merged with a row 8 value whose tier equals its lengthsB, gives that
		// value in any column. So 290 (lengthsB 2) accepts 34, 42 and so on up to 90, and 292 and
		// 293 share the tier 4 values.
		mergeTable[290][34] = 34;
		mergeTable[290][42] = 42;
		mergeTable[290][50] = 50;
		mergeTable[290][58] = 58;
		mergeTable[290][66] = 66;
		mergeTable[290][74] = 74;
		mergeTable[290][82] = 82;
		mergeTable[290][90] = 90;
		mergeTable[291][98] = 98;
		mergeTable[291][106] = 106;
		mergeTable[291][114] = 114;
		mergeTable[291][122] = 122;
		mergeTable[291][130] = 130;
		mergeTable[291][138] = 138;
		mergeTable[291][146] = 146;
		mergeTable[291][154] = 154;
		mergeTable[292][162] = 162;
		mergeTable[292][170] = 170;
		mergeTable[292][178] = 178;
		mergeTable[292][186] = 186;
		mergeTable[292][194] = 194;
		mergeTable[292][202] = 202;
		mergeTable[292][210] = 210;
		mergeTable[292][218] = 218;
		mergeTable[293][162] = 162;
		mergeTable[293][170] = 170;
		mergeTable[293][178] = 178;
		mergeTable[293][186] = 186;
		mergeTable[293][194] = 194;
		mergeTable[293][202] = 202;
		mergeTable[293][210] = 210;
		mergeTable[293][218] = 218;
		mergeTable[294][226] = 226;
		mergeTable[294][234] = 234;
		mergeTable[294][242] = 242;
		mergeTable[294][250] = 250;
		mergeTable[294][258] = 258;
		mergeTable[294][266] = 266;
		mergeTable[294][274] = 274;
		mergeTable[294][282] = 282;
		// Row 9 repeats the row 8 pattern one step on: 17 with 9, the extended indices 338..345,
		// the sparse indices 295..299 and the matrix values starting at 35.
		mergeTable[17][9] = 9;
		mergeTable[17][338] = 338;
		mergeTable[17][339] = 339;
		mergeTable[17][340] = 340;
		mergeTable[17][341] = 341;
		mergeTable[17][342] = 342;
		mergeTable[17][343] = 343;
		mergeTable[17][344] = 344;
		mergeTable[17][345] = 345;
		mergeTable[17][295] = 295;
		mergeTable[17][296] = 296;
		mergeTable[17][297] = 297;
		mergeTable[17][298] = 298;
		mergeTable[17][299] = 299;
		mergeTable[17][35] = 35;
		mergeTable[17][99] = 99;
		mergeTable[17][163] = 163;
		mergeTable[17][227] = 227;
		mergeTable[17][43] = 43;
		mergeTable[17][107] = 107;
		mergeTable[17][171] = 171;
		mergeTable[17][235] = 235;
		mergeTable[17][51] = 51;
		mergeTable[17][115] = 115;
		mergeTable[17][179] = 179;
		mergeTable[17][243] = 243;
		mergeTable[17][59] = 59;
		mergeTable[17][123] = 123;
		mergeTable[17][187] = 187;
		mergeTable[17][251] = 251;
		mergeTable[17][67] = 67;
		mergeTable[17][131] = 131;
		mergeTable[17][195] = 195;
		mergeTable[17][259] = 259;
		mergeTable[17][75] = 75;
		mergeTable[17][139] = 139;
		mergeTable[17][203] = 203;
		mergeTable[17][267] = 267;
		mergeTable[17][83] = 83;
		mergeTable[17][147] = 147;
		mergeTable[17][211] = 211;
		mergeTable[17][275] = 275;
		mergeTable[17][91] = 91;
		mergeTable[17][155] = 155;
		mergeTable[17][219] = 219;
		mergeTable[17][283] = 283;
		mergeTable[338][35] = 35;
		mergeTable[338][99] = 99;
		mergeTable[338][163] = 163;
		mergeTable[338][227] = 227;
		mergeTable[339][43] = 43;
		mergeTable[339][107] = 107;
		mergeTable[339][171] = 171;
		mergeTable[339][235] = 235;
		mergeTable[340][51] = 51;
		mergeTable[340][115] = 115;
		mergeTable[340][179] = 179;
		mergeTable[340][243] = 243;
		mergeTable[341][59] = 59;
		mergeTable[341][123] = 123;
		mergeTable[341][187] = 187;
		mergeTable[341][251] = 251;
		mergeTable[342][67] = 67;
		mergeTable[342][131] = 131;
		mergeTable[342][195] = 195;
		mergeTable[342][259] = 259;
		mergeTable[343][75] = 75;
		mergeTable[343][139] = 139;
		mergeTable[343][203] = 203;
		mergeTable[343][267] = 267;
		mergeTable[344][83] = 83;
		mergeTable[344][147] = 147;
		mergeTable[344][211] = 211;
		mergeTable[344][275] = 275;
		mergeTable[345][91] = 91;
		mergeTable[345][155] = 155;
		mergeTable[345][219] = 219;
		mergeTable[345][283] = 283;
		mergeTable[338][295] = 35;
		mergeTable[338][296] = 99;
		mergeTable[338][297] = 163;
		mergeTable[338][298] = 163;
		mergeTable[338][299] = 227;
		mergeTable[339][295] = 43;
		mergeTable[339][296] = 107;
		mergeTable[339][297] = 171;
		mergeTable[339][298] = 171;
		mergeTable[339][299] = 235;
		mergeTable[340][295] = 51;
		mergeTable[340][296] = 115;
		mergeTable[340][297] = 179;
		mergeTable[340][298] = 179;
		mergeTable[340][299] = 243;
		mergeTable[341][295] = 59;
		mergeTable[341][296] = 123;
		mergeTable[341][297] = 187;
		mergeTable[341][298] = 187;
		mergeTable[341][299] = 251;
		mergeTable[342][295] = 67;
		mergeTable[342][296] = 131;
		mergeTable[342][297] = 195;
		mergeTable[342][298] = 195;
		mergeTable[342][299] = 259;
		mergeTable[343][295] = 75;
		mergeTable[343][296] = 139;
		mergeTable[343][297] = 203;
		mergeTable[343][298] = 203;
		mergeTable[343][299] = 267;
		mergeTable[344][295] = 83;
		mergeTable[344][296] = 147;
		mergeTable[344][297] = 211;
		mergeTable[344][298] = 211;
		mergeTable[344][299] = 275;
		mergeTable[345][295] = 91;
		mergeTable[345][296] = 155;
		mergeTable[345][297] = 219;
		mergeTable[345][298] = 219;
		mergeTable[345][299] = 283;
		mergeTable[295][35] = 35;
		mergeTable[295][43] = 43;
		mergeTable[295][51] = 51;
		mergeTable[295][59] = 59;
		mergeTable[295][67] = 67;
		mergeTable[295][75] = 75;
		mergeTable[295][83] = 83;
		mergeTable[295][91] = 91;
		mergeTable[296][99] = 99;
		mergeTable[296][107] = 107;
		mergeTable[296][115] = 115;
		mergeTable[296][123] = 123;
		mergeTable[296][131] = 131;
		mergeTable[296][139] = 139;
		mergeTable[296][147] = 147;
		mergeTable[296][155] = 155;
		mergeTable[297][163] = 163;
		mergeTable[297][171] = 171;
		mergeTable[297][179] = 179;
		mergeTable[297][187] = 187;
		mergeTable[297][195] = 195;
		mergeTable[297][203] = 203;
		mergeTable[297][211] = 211;
		mergeTable[297][219] = 219;
		mergeTable[298][163] = 163;
		mergeTable[298][171] = 171;
		mergeTable[298][179] = 179;
		mergeTable[298][187] = 187;
		mergeTable[298][195] = 195;
		mergeTable[298][203] = 203;
		mergeTable[298][211] = 211;
		mergeTable[298][219] = 219;
		mergeTable[299][227] = 227;
		mergeTable[299][235] = 235;
		mergeTable[299][243] = 243;
		mergeTable[299][251] = 251;
		mergeTable[299][259] = 259;
		mergeTable[299][267] = 267;
		mergeTable[299][275] = 275;
		mergeTable[299][283] = 283;
		// Row 10 uses 18 with 10, the extended indices 346..353, the sparse indices 300..304 and
		// the matrix values starting at 36.
		mergeTable[18][10] = 10;
		mergeTable[18][346] = 346;
		mergeTable[18][347] = 347;
		mergeTable[18][348] = 348;
		mergeTable[18][349] = 349;
		mergeTable[18][350] = 350;
		mergeTable[18][351] = 351;
		mergeTable[18][352] = 352;
		mergeTable[18][353] = 353;
		mergeTable[18][300] = 300;
		mergeTable[18][301] = 301;
		mergeTable[18][302] = 302;
		mergeTable[18][303] = 303;
		mergeTable[18][304] = 304;
		mergeTable[18][36] = 36;
		mergeTable[18][100] = 100;
		mergeTable[18][164] = 164;
		mergeTable[18][228] = 228;
		mergeTable[18][44] = 44;
		mergeTable[18][108] = 108;
		mergeTable[18][172] = 172;
		mergeTable[18][236] = 236;
		mergeTable[18][52] = 52;
		mergeTable[18][116] = 116;
		mergeTable[18][180] = 180;
		mergeTable[18][244] = 244;
		mergeTable[18][60] = 60;
		mergeTable[18][124] = 124;
		mergeTable[18][188] = 188;
		mergeTable[18][252] = 252;
		mergeTable[18][68] = 68;
		mergeTable[18][132] = 132;
		mergeTable[18][196] = 196;
		mergeTable[18][260] = 260;
		mergeTable[18][76] = 76;
		mergeTable[18][140] = 140;
		mergeTable[18][204] = 204;
		mergeTable[18][268] = 268;
		mergeTable[18][84] = 84;
		mergeTable[18][148] = 148;
		mergeTable[18][212] = 212;
		mergeTable[18][276] = 276;
		mergeTable[18][92] = 92;
		mergeTable[18][156] = 156;
		mergeTable[18][220] = 220;
		mergeTable[18][284] = 284;
		mergeTable[346][36] = 36;
		mergeTable[346][100] = 100;
		mergeTable[346][164] = 164;
		mergeTable[346][228] = 228;
		mergeTable[347][44] = 44;
		mergeTable[347][108] = 108;
		mergeTable[347][172] = 172;
		mergeTable[347][236] = 236;
		mergeTable[348][52] = 52;
		mergeTable[348][116] = 116;
		mergeTable[348][180] = 180;
		mergeTable[348][244] = 244;
		mergeTable[349][60] = 60;
		mergeTable[349][124] = 124;
		mergeTable[349][188] = 188;
		mergeTable[349][252] = 252;
		mergeTable[350][68] = 68;
		mergeTable[350][132] = 132;
		mergeTable[350][196] = 196;
		mergeTable[350][260] = 260;
		mergeTable[351][76] = 76;
		mergeTable[351][140] = 140;
		mergeTable[351][204] = 204;
		mergeTable[351][268] = 268;
		mergeTable[352][84] = 84;
		mergeTable[352][148] = 148;
		mergeTable[352][212] = 212;
		mergeTable[352][276] = 276;
		mergeTable[353][92] = 92;
		mergeTable[353][156] = 156;
		mergeTable[353][220] = 220;
		mergeTable[353][284] = 284;
		mergeTable[346][300] = 36;
		mergeTable[346][301] = 100;
		mergeTable[346][302] = 164;
		mergeTable[346][303] = 164;
		mergeTable[346][304] = 228;
		mergeTable[347][300] = 44;
		mergeTable[347][301] = 108;
		mergeTable[347][302] = 172;
		mergeTable[347][303] = 172;
		mergeTable[347][304] = 236;
		mergeTable[348][300] = 52;
		mergeTable[348][301] = 116;
		mergeTable[348][302] = 180;
		mergeTable[348][303] = 180;
		mergeTable[348][304] = 244;
		mergeTable[349][300] = 60;
		mergeTable[349][301] = 124;
		mergeTable[349][302] = 188;
		mergeTable[349][303] = 188;
		mergeTable[349][304] = 252;
		mergeTable[350][300] = 68;
		mergeTable[350][301] = 132;
		mergeTable[350][302] = 196;
		mergeTable[350][303] = 196;
		mergeTable[350][304] = 260;
		mergeTable[351][300] = 76;
		mergeTable[351][301] = 140;
		mergeTable[351][302] = 204;
		mergeTable[351][303] = 204;
		mergeTable[351][304] = 268;
		mergeTable[352][300] = 84;
		mergeTable[352][301] = 148;
		mergeTable[352][302] = 212;
		mergeTable[352][303] = 212;
		mergeTable[352][304] = 276;
		mergeTable[353][300] = 92;
		mergeTable[353][301] = 156;
		mergeTable[353][302] = 220;
		mergeTable[353][303] = 220;
		mergeTable[353][304] = 284;
		mergeTable[300][36] = 36;
		mergeTable[300][44] = 44;
		mergeTable[300][52] = 52;
		mergeTable[300][60] = 60;
		mergeTable[300][68] = 68;
		mergeTable[300][76] = 76;
		mergeTable[300][84] = 84;
		mergeTable[300][92] = 92;
		mergeTable[301][100] = 100;
		mergeTable[301][108] = 108;
		mergeTable[301][116] = 116;
		mergeTable[301][124] = 124;
		mergeTable[301][132] = 132;
		mergeTable[301][140] = 140;
		mergeTable[301][148] = 148;
		mergeTable[301][156] = 156;
		mergeTable[302][164] = 164;
		mergeTable[302][172] = 172;
		mergeTable[302][180] = 180;
		mergeTable[302][188] = 188;
		mergeTable[302][196] = 196;
		mergeTable[302][204] = 204;
		mergeTable[302][212] = 212;
		mergeTable[302][220] = 220;
		mergeTable[303][164] = 164;
		mergeTable[303][172] = 172;
		mergeTable[303][180] = 180;
		mergeTable[303][188] = 188;
		mergeTable[303][196] = 196;
		mergeTable[303][204] = 204;
		mergeTable[303][212] = 212;
		mergeTable[303][220] = 220;
		mergeTable[304][228] = 228;
		mergeTable[304][236] = 236;
		mergeTable[304][244] = 244;
		mergeTable[304][252] = 252;
		mergeTable[304][260] = 260;
		mergeTable[304][268] = 268;
		mergeTable[304][276] = 276;
		mergeTable[304][284] = 284;
		mergeTable[19][11] = 11;
		mergeTable[19][354] = 354;
		mergeTable[19][355] = 355;
		mergeTable[19][356] = 356;
		mergeTable[19][357] = 357;
		mergeTable[19][358] = 358;
		mergeTable[19][359] = 359;
		mergeTable[19][360] = 360;
		mergeTable[19][361] = 361;
		mergeTable[19][305] = 305;
		mergeTable[19][306] = 306;
		mergeTable[19][307] = 307;
		mergeTable[19][308] = 308;
		mergeTable[19][309] = 309;
		mergeTable[19][37] = 37;
		mergeTable[19][101] = 101;
		mergeTable[19][165] = 165;
		mergeTable[19][229] = 229;
		mergeTable[19][45] = 45;
		mergeTable[19][109] = 109;
		mergeTable[19][173] = 173;
		mergeTable[19][237] = 237;
		mergeTable[19][53] = 53;
		mergeTable[19][117] = 117;
		mergeTable[19][181] = 181;
		mergeTable[19][245] = 245;
		mergeTable[19][61] = 61;
		mergeTable[19][125] = 125;
		mergeTable[19][189] = 189;
		mergeTable[19][253] = 253;
		mergeTable[19][69] = 69;
		mergeTable[19][133] = 133;
		mergeTable[19][197] = 197;
		mergeTable[19][261] = 261;
		mergeTable[19][77] = 77;
		mergeTable[19][141] = 141;
		mergeTable[19][205] = 205;
		mergeTable[19][269] = 269;
		mergeTable[19][85] = 85;
		mergeTable[19][149] = 149;
		mergeTable[19][213] = 213;
		mergeTable[19][277] = 277;
		mergeTable[19][93] = 93;
		mergeTable[19][157] = 157;
		mergeTable[19][221] = 221;
		mergeTable[19][285] = 285;
		mergeTable[354][37] = 37;
		mergeTable[354][101] = 101;
		mergeTable[354][165] = 165;
		mergeTable[354][229] = 229;
		mergeTable[355][45] = 45;
		mergeTable[355][109] = 109;
		mergeTable[355][173] = 173;
		mergeTable[355][237] = 237;
		mergeTable[356][53] = 53;
		mergeTable[356][117] = 117;
		mergeTable[356][181] = 181;
		mergeTable[356][245] = 245;
		mergeTable[357][61] = 61;
		mergeTable[357][125] = 125;
		mergeTable[357][189] = 189;
		mergeTable[357][253] = 253;
		mergeTable[358][69] = 69;
		mergeTable[358][133] = 133;
		mergeTable[358][197] = 197;
		mergeTable[358][261] = 261;
		mergeTable[359][77] = 77;
		mergeTable[359][141] = 141;
		mergeTable[359][205] = 205;
		mergeTable[359][269] = 269;
		mergeTable[360][85] = 85;
		mergeTable[360][149] = 149;
		mergeTable[360][213] = 213;
		mergeTable[360][277] = 277;
		mergeTable[361][93] = 93;
		mergeTable[361][157] = 157;
		mergeTable[361][221] = 221;
		mergeTable[361][285] = 285;
		mergeTable[354][305] = 37;
		mergeTable[354][306] = 101;
		mergeTable[354][307] = 165;
		mergeTable[354][308] = 165;
		mergeTable[354][309] = 229;
		mergeTable[355][305] = 45;
		mergeTable[355][306] = 109;
		mergeTable[355][307] = 173;
		mergeTable[355][308] = 173;
		mergeTable[355][309] = 237;
		mergeTable[356][305] = 53;
		mergeTable[356][306] = 117;
		mergeTable[356][307] = 181;
		mergeTable[356][308] = 181;
		mergeTable[356][309] = 245;
		mergeTable[357][305] = 61;
		mergeTable[357][306] = 125;
		mergeTable[357][307] = 189;
		mergeTable[357][308] = 189;
		mergeTable[357][309] = 253;
		mergeTable[358][305] = 69;
		mergeTable[358][306] = 133;
		mergeTable[358][307] = 197;
		mergeTable[358][308] = 197;
		mergeTable[358][309] = 261;
		mergeTable[359][305] = 77;
		mergeTable[359][306] = 141;
		mergeTable[359][307] = 205;
		mergeTable[359][308] = 205;
		mergeTable[359][309] = 269;
		mergeTable[360][305] = 85;
		mergeTable[360][306] = 149;
		mergeTable[360][307] = 213;
		mergeTable[360][308] = 213;
		mergeTable[360][309] = 277;
		mergeTable[361][305] = 93;
		mergeTable[361][306] = 157;
		mergeTable[361][307] = 221;
		mergeTable[361][308] = 221;
		mergeTable[361][309] = 285;
		mergeTable[305][37] = 37;
		mergeTable[305][45] = 45;
		mergeTable[305][53] = 53;
		mergeTable[305][61] = 61;
		mergeTable[305][69] = 69;
		mergeTable[305][77] = 77;
		mergeTable[305][85] = 85;
		mergeTable[305][93] = 93;
		mergeTable[306][101] = 101;
		mergeTable[306][109] = 109;
		mergeTable[306][117] = 117;
		mergeTable[306][125] = 125;
		mergeTable[306][133] = 133;
		mergeTable[306][141] = 141;
		mergeTable[306][149] = 149;
		mergeTable[306][157] = 157;
		mergeTable[307][165] = 165;
		mergeTable[307][173] = 173;
		mergeTable[307][181] = 181;
		mergeTable[307][189] = 189;
		mergeTable[307][197] = 197;
		mergeTable[307][205] = 205;
		mergeTable[307][213] = 213;
		mergeTable[307][221] = 221;
		mergeTable[308][165] = 165;
		mergeTable[308][173] = 173;
		mergeTable[308][181] = 181;
		mergeTable[308][189] = 189;
		mergeTable[308][197] = 197;
		mergeTable[308][205] = 205;
		mergeTable[308][213] = 213;
		mergeTable[308][221] = 221;
		mergeTable[309][229] = 229;
		mergeTable[309][237] = 237;
		mergeTable[309][245] = 245;
		mergeTable[309][253] = 253;
		mergeTable[309][261] = 261;
		mergeTable[309][269] = 269;
		mergeTable[309][277] = 277;
		mergeTable[309][285] = 285;
		mergeTable[20][12] = 12;
		mergeTable[20][362] = 362;
		mergeTable[20][363] = 363;
		mergeTable[20][364] = 364;
		mergeTable[20][365] = 365;
		mergeTable[20][366] = 366;
		mergeTable[20][367] = 367;
		mergeTable[20][368] = 368;
		mergeTable[20][369] = 369;
		mergeTable[20][310] = 310;
		mergeTable[20][311] = 311;
		mergeTable[20][312] = 312;
		mergeTable[20][313] = 313;
		mergeTable[20][314] = 314;
		mergeTable[20][38] = 38;
		mergeTable[20][102] = 102;
		mergeTable[20][166] = 166;
		mergeTable[20][230] = 230;
		mergeTable[20][46] = 46;
		mergeTable[20][110] = 110;
		mergeTable[20][174] = 174;
		mergeTable[20][238] = 238;
		mergeTable[20][54] = 54;
		mergeTable[20][118] = 118;
		mergeTable[20][182] = 182;
		mergeTable[20][246] = 246;
		mergeTable[20][62] = 62;
		mergeTable[20][126] = 126;
		mergeTable[20][190] = 190;
		mergeTable[20][254] = 254;
		mergeTable[20][70] = 70;
		mergeTable[20][134] = 134;
		mergeTable[20][198] = 198;
		mergeTable[20][262] = 262;
		mergeTable[20][78] = 78;
		mergeTable[20][142] = 142;
		mergeTable[20][206] = 206;
		mergeTable[20][270] = 270;
		mergeTable[20][86] = 86;
		mergeTable[20][150] = 150;
		mergeTable[20][214] = 214;
		mergeTable[20][278] = 278;
		mergeTable[20][94] = 94;
		mergeTable[20][158] = 158;
		mergeTable[20][222] = 222;
		mergeTable[20][286] = 286;
		mergeTable[362][38] = 38;
		mergeTable[362][102] = 102;
		mergeTable[362][166] = 166;
		mergeTable[362][230] = 230;
		mergeTable[363][46] = 46;
		mergeTable[363][110] = 110;
		mergeTable[363][174] = 174;
		mergeTable[363][238] = 238;
		mergeTable[364][54] = 54;
		mergeTable[364][118] = 118;
		mergeTable[364][182] = 182;
		mergeTable[364][246] = 246;
		mergeTable[365][62] = 62;
		mergeTable[365][126] = 126;
		mergeTable[365][190] = 190;
		mergeTable[365][254] = 254;
		mergeTable[366][70] = 70;
		mergeTable[366][134] = 134;
		mergeTable[366][198] = 198;
		mergeTable[366][262] = 262;
		mergeTable[367][78] = 78;
		mergeTable[367][142] = 142;
		mergeTable[367][206] = 206;
		mergeTable[367][270] = 270;
		mergeTable[368][86] = 86;
		mergeTable[368][150] = 150;
		mergeTable[368][214] = 214;
		mergeTable[368][278] = 278;
		mergeTable[369][94] = 94;
		mergeTable[369][158] = 158;
		mergeTable[369][222] = 222;
		mergeTable[369][286] = 286;
		mergeTable[362][310] = 38;
		mergeTable[362][311] = 102;
		mergeTable[362][312] = 166;
		mergeTable[362][313] = 166;
		mergeTable[362][314] = 230;
		mergeTable[363][310] = 46;
		mergeTable[363][311] = 110;
		mergeTable[363][312] = 174;
		mergeTable[363][313] = 174;
		mergeTable[363][314] = 238;
		mergeTable[364][310] = 54;
		mergeTable[364][311] = 118;
		mergeTable[364][312] = 182;
		mergeTable[364][313] = 182;
		mergeTable[364][314] = 246;
		mergeTable[365][310] = 62;
		mergeTable[365][311] = 126;
		mergeTable[365][312] = 190;
		mergeTable[365][313] = 190;
		mergeTable[365][314] = 254;
		mergeTable[366][310] = 70;
		mergeTable[366][311] = 134;
		mergeTable[366][312] = 198;
		mergeTable[366][313] = 198;
		mergeTable[366][314] = 262;
		mergeTable[367][310] = 78;
		mergeTable[367][311] = 142;
		mergeTable[367][312] = 206;
		mergeTable[367][313] = 206;
		mergeTable[367][314] = 270;
		mergeTable[368][310] = 86;
		mergeTable[368][311] = 150;
		mergeTable[368][312] = 214;
		mergeTable[368][313] = 214;
		mergeTable[368][314] = 278;
		mergeTable[369][310] = 94;
		mergeTable[369][311] = 158;
		mergeTable[369][312] = 222;
		mergeTable[369][313] = 222;
		mergeTable[369][314] = 286;
		mergeTable[310][38] = 38;
		mergeTable[310][46] = 46;
		mergeTable[310][54] = 54;
		mergeTable[310][62] = 62;
		mergeTable[310][70] = 70;
		mergeTable[310][78] = 78;
		mergeTable[310][86] = 86;
		mergeTable[310][94] = 94;
		mergeTable[311][102] = 102;
		mergeTable[311][110] = 110;
		mergeTable[311][118] = 118;
		mergeTable[311][126] = 126;
		mergeTable[311][134] = 134;
		mergeTable[311][142] = 142;
		mergeTable[311][150] = 150;
		mergeTable[311][158] = 158;
		mergeTable[312][166] = 166;
		mergeTable[312][174] = 174;
		mergeTable[312][182] = 182;
		mergeTable[312][190] = 190;
		mergeTable[312][198] = 198;
		mergeTable[312][206] = 206;
		mergeTable[312][214] = 214;
		mergeTable[312][222] = 222;
		mergeTable[313][166] = 166;
		mergeTable[313][174] = 174;
		mergeTable[313][182] = 182;
		mergeTable[313][190] = 190;
		mergeTable[313][198] = 198;
		mergeTable[313][206] = 206;
		mergeTable[313][214] = 214;
		mergeTable[313][222] = 222;
		mergeTable[314][230] = 230;
		mergeTable[314][238] = 238;
		mergeTable[314][246] = 246;
		mergeTable[314][254] = 254;
		mergeTable[314][262] = 262;
		mergeTable[314][270] = 270;
		mergeTable[314][278] = 278;
		mergeTable[314][286] = 286;
		mergeTable[21][13] = 13;
		mergeTable[21][370] = 370;
		mergeTable[21][371] = 371;
		mergeTable[21][372] = 372;
		mergeTable[21][373] = 373;
		mergeTable[21][374] = 374;
		mergeTable[21][375] = 375;
		mergeTable[21][376] = 376;
		mergeTable[21][377] = 377;
		mergeTable[21][315] = 315;
		mergeTable[21][316] = 316;
		mergeTable[21][317] = 317;
		mergeTable[21][318] = 318;
		mergeTable[21][319] = 319;
		mergeTable[21][39] = 39;
		mergeTable[21][103] = 103;
		mergeTable[21][167] = 167;
		mergeTable[21][231] = 231;
		mergeTable[21][47] = 47;
		mergeTable[21][111] = 111;
		mergeTable[21][175] = 175;
		mergeTable[21][239] = 239;
		mergeTable[21][55] = 55;
		mergeTable[21][119] = 119;
		mergeTable[21][183] = 183;
		mergeTable[21][247] = 247;
		mergeTable[21][63] = 63;
		mergeTable[21][127] = 127;
		mergeTable[21][191] = 191;
		mergeTable[21][255] = 255;
		mergeTable[21][71] = 71;
		mergeTable[21][135] = 135;
		mergeTable[21][199] = 199;
		mergeTable[21][263] = 263;
		mergeTable[21][79] = 79;
		mergeTable[21][143] = 143;
		mergeTable[21][207] = 207;
		mergeTable[21][271] = 271;
		mergeTable[21][87] = 87;
		mergeTable[21][151] = 151;
		mergeTable[21][215] = 215;
		mergeTable[21][279] = 279;
		mergeTable[21][95] = 95;
		mergeTable[21][159] = 159;
		mergeTable[21][223] = 223;
		mergeTable[21][287] = 287;
		mergeTable[370][39] = 39;
		mergeTable[370][103] = 103;
		mergeTable[370][167] = 167;
		mergeTable[370][231] = 231;
		mergeTable[371][47] = 47;
		mergeTable[371][111] = 111;
		mergeTable[371][175] = 175;
		mergeTable[371][239] = 239;
		mergeTable[372][55] = 55;
		mergeTable[372][119] = 119;
		mergeTable[372][183] = 183;
		mergeTable[372][247] = 247;
		mergeTable[373][63] = 63;
		mergeTable[373][127] = 127;
		mergeTable[373][191] = 191;
		mergeTable[373][255] = 255;
		mergeTable[374][71] = 71;
		mergeTable[374][135] = 135;
		mergeTable[374][199] = 199;
		mergeTable[374][263] = 263;
		mergeTable[375][79] = 79;
		mergeTable[375][143] = 143;
		mergeTable[375][207] = 207;
		mergeTable[375][271] = 271;
		mergeTable[376][87] = 87;
		mergeTable[376][151] = 151;
		mergeTable[376][215] = 215;
		mergeTable[376][279] = 279;
		mergeTable[377][95] = 95;
		mergeTable[377][159] = 159;
		mergeTable[377][223] = 223;
		mergeTable[377][287] = 287;
		mergeTable[370][315] = 39;
		mergeTable[370][316] = 103;
		mergeTable[370][317] = 167;
		mergeTable[370][318] = 167;
		mergeTable[370][319] = 231;
		mergeTable[371][315] = 47;
		mergeTable[371][316] = 111;
		mergeTable[371][317] = 175;
		mergeTable[371][318] = 175;
		mergeTable[371][319] = 239;
		mergeTable[372][315] = 55;
		mergeTable[372][316] = 119;
		mergeTable[372][317] = 183;
		mergeTable[372][318] = 183;
		mergeTable[372][319] = 247;
		mergeTable[373][315] = 63;
		mergeTable[373][316] = 127;
		mergeTable[373][317] = 191;
		mergeTable[373][318] = 191;
		mergeTable[373][319] = 255;
		mergeTable[374][315] = 71;
		mergeTable[374][316] = 135;
		mergeTable[374][317] = 199;
		mergeTable[374][318] = 199;
		mergeTable[374][319] = 263;
		mergeTable[375][315] = 79;
		mergeTable[375][316] = 143;
		mergeTable[375][317] = 207;
		mergeTable[375][318] = 207;
		mergeTable[375][319] = 271;
		mergeTable[376][315] = 87;
		mergeTable[376][316] = 151;
		mergeTable[376][317] = 215;
		mergeTable[376][318] = 215;
		mergeTable[376][319] = 279;
		mergeTable[377][315] = 95;
		mergeTable[377][316] = 159;
		mergeTable[377][317] = 223;
		mergeTable[377][318] = 223;
		mergeTable[377][319] = 287;
		mergeTable[315][39] = 39;
		mergeTable[315][47] = 47;
		mergeTable[315][55] = 55;
		mergeTable[315][63] = 63;
		mergeTable[315][71] = 71;
		mergeTable[315][79] = 79;
		mergeTable[315][87] = 87;
		mergeTable[315][95] = 95;
		mergeTable[316][103] = 103;
		mergeTable[316][111] = 111;
		mergeTable[316][119] = 119;
		mergeTable[316][127] = 127;
		mergeTable[316][135] = 135;
		mergeTable[316][143] = 143;
		mergeTable[316][151] = 151;
		mergeTable[316][159] = 159;
		mergeTable[317][167] = 167;
		mergeTable[317][175] = 175;
		mergeTable[317][183] = 183;
		mergeTable[317][191] = 191;
		mergeTable[317][199] = 199;
		mergeTable[317][207] = 207;
		mergeTable[317][215] = 215;
		mergeTable[317][223] = 223;
		mergeTable[318][167] = 167;
		mergeTable[318][175] = 175;
		mergeTable[318][183] = 183;
		mergeTable[318][191] = 191;
		mergeTable[318][199] = 199;
		mergeTable[318][207] = 207;
		mergeTable[318][215] = 215;
		mergeTable[318][223] = 223;
		mergeTable[319][231] = 231;
		mergeTable[319][239] = 239;
		mergeTable[319][247] = 247;
		mergeTable[319][255] = 255;
		mergeTable[319][263] = 263;
		mergeTable[319][271] = 271;
		mergeTable[319][279] = 279;
		mergeTable[319][287] = 287;
		mergeTable[22][14] = 14;
		mergeTable[22][378] = 378;
		mergeTable[22][379] = 379;
		mergeTable[22][380] = 380;
		mergeTable[22][381] = 381;
		mergeTable[22][382] = 382;
		mergeTable[22][383] = 383;
		mergeTable[22][384] = 384;
		mergeTable[22][385] = 385;
		mergeTable[22][320] = 320;
		mergeTable[22][321] = 321;
		mergeTable[22][322] = 322;
		mergeTable[22][323] = 323;
		mergeTable[22][324] = 324;
		mergeTable[22][40] = 40;
		mergeTable[22][104] = 104;
		mergeTable[22][168] = 168;
		mergeTable[22][232] = 232;
		mergeTable[22][48] = 48;
		mergeTable[22][112] = 112;
		mergeTable[22][176] = 176;
		mergeTable[22][240] = 240;
		mergeTable[22][56] = 56;
		mergeTable[22][120] = 120;
		mergeTable[22][184] = 184;
		mergeTable[22][248] = 248;
		mergeTable[22][64] = 64;
		mergeTable[22][128] = 128;
		mergeTable[22][192] = 192;
		mergeTable[22][256] = 256;
		mergeTable[22][72] = 72;
		mergeTable[22][136] = 136;
		mergeTable[22][200] = 200;
		mergeTable[22][264] = 264;
		mergeTable[22][80] = 80;
		mergeTable[22][144] = 144;
		mergeTable[22][208] = 208;
		mergeTable[22][272] = 272;
		mergeTable[22][88] = 88;
		mergeTable[22][152] = 152;
		mergeTable[22][216] = 216;
		mergeTable[22][280] = 280;
		mergeTable[22][96] = 96;
		mergeTable[22][160] = 160;
		mergeTable[22][224] = 224;
		mergeTable[22][288] = 288;
		mergeTable[378][40] = 40;
		mergeTable[378][104] = 104;
		mergeTable[378][168] = 168;
		mergeTable[378][232] = 232;
		mergeTable[379][48] = 48;
		mergeTable[379][112] = 112;
		mergeTable[379][176] = 176;
		mergeTable[379][240] = 240;
		mergeTable[380][56] = 56;
		mergeTable[380][120] = 120;
		mergeTable[380][184] = 184;
		mergeTable[380][248] = 248;
		mergeTable[381][64] = 64;
		mergeTable[381][128] = 128;
		mergeTable[381][192] = 192;
		mergeTable[381][256] = 256;
		mergeTable[382][72] = 72;
		mergeTable[382][136] = 136;
		mergeTable[382][200] = 200;
		mergeTable[382][264] = 264;
		mergeTable[383][80] = 80;
		mergeTable[383][144] = 144;
		mergeTable[383][208] = 208;
		mergeTable[383][272] = 272;
		mergeTable[384][88] = 88;
		mergeTable[384][152] = 152;
		mergeTable[384][216] = 216;
		mergeTable[384][280] = 280;
		mergeTable[385][96] = 96;
		mergeTable[385][160] = 160;
		mergeTable[385][224] = 224;
		mergeTable[385][288] = 288;
		mergeTable[378][320] = 40;
		mergeTable[378][321] = 104;
		mergeTable[378][322] = 168;
		mergeTable[378][323] = 168;
		mergeTable[378][324] = 232;
		mergeTable[379][320] = 48;
		mergeTable[379][321] = 112;
		mergeTable[379][322] = 176;
		mergeTable[379][323] = 176;
		mergeTable[379][324] = 240;
		mergeTable[380][320] = 56;
		mergeTable[380][321] = 120;
		mergeTable[380][322] = 184;
		mergeTable[380][323] = 184;
		mergeTable[380][324] = 248;
		mergeTable[381][320] = 64;
		mergeTable[381][321] = 128;
		mergeTable[381][322] = 192;
		mergeTable[381][323] = 192;
		mergeTable[381][324] = 256;
		mergeTable[382][320] = 72;
		mergeTable[382][321] = 136;
		mergeTable[382][322] = 200;
		mergeTable[382][323] = 200;
		mergeTable[382][324] = 264;
		mergeTable[383][320] = 80;
		mergeTable[383][321] = 144;
		mergeTable[383][322] = 208;
		mergeTable[383][323] = 208;
		mergeTable[383][324] = 272;
		mergeTable[384][320] = 88;
		mergeTable[384][321] = 152;
		mergeTable[384][322] = 216;
		mergeTable[384][323] = 216;
		mergeTable[384][324] = 280;
		mergeTable[385][320] = 96;
		mergeTable[385][321] = 160;
		mergeTable[385][322] = 224;
		mergeTable[385][323] = 224;
		mergeTable[385][324] = 288;
		mergeTable[320][40] = 40;
		mergeTable[320][48] = 48;
		mergeTable[320][56] = 56;
		mergeTable[320][64] = 64;
		mergeTable[320][72] = 72;
		mergeTable[320][80] = 80;
		mergeTable[320][88] = 88;
		mergeTable[320][96] = 96;
		mergeTable[321][104] = 104;
		mergeTable[321][112] = 112;
		mergeTable[321][120] = 120;
		mergeTable[321][128] = 128;
		mergeTable[321][136] = 136;
		mergeTable[321][144] = 144;
		mergeTable[321][152] = 152;
		mergeTable[321][160] = 160;
		mergeTable[322][168] = 168;
		mergeTable[322][176] = 176;
		mergeTable[322][184] = 184;
		mergeTable[322][192] = 192;
		mergeTable[322][200] = 200;
		mergeTable[322][208] = 208;
		mergeTable[322][216] = 216;
		mergeTable[322][224] = 224;
		mergeTable[323][168] = 168;
		mergeTable[323][176] = 176;
		mergeTable[323][184] = 184;
		mergeTable[323][192] = 192;
		mergeTable[323][200] = 200;
		mergeTable[323][208] = 208;
		mergeTable[323][216] = 216;
		mergeTable[323][224] = 224;
		mergeTable[324][232] = 232;
		mergeTable[324][240] = 240;
		mergeTable[324][248] = 248;
		mergeTable[324][256] = 256;
		mergeTable[324][264] = 264;
		mergeTable[324][272] = 272;
		mergeTable[324][280] = 280;
		mergeTable[324][288] = 288;
		// Row 15 closes the explicit entries with 23 and 15, the extended indices 386..393, the
		// sparse indices 325..329 and the matrix values starting at 41.
		mergeTable[23][15] = 15;
		mergeTable[23][386] = 386;
		mergeTable[23][387] = 387;
		mergeTable[23][388] = 388;
		mergeTable[23][389] = 389;
		mergeTable[23][390] = 390;
		mergeTable[23][391] = 391;
		mergeTable[23][392] = 392;
		mergeTable[23][393] = 393;
		mergeTable[23][325] = 325;
		mergeTable[23][326] = 326;
		mergeTable[23][327] = 327;
		mergeTable[23][328] = 328;
		mergeTable[23][329] = 329;
		mergeTable[23][41] = 41;
		mergeTable[23][105] = 105;
		mergeTable[23][169] = 169;
		mergeTable[23][233] = 233;
		mergeTable[23][49] = 49;
		mergeTable[23][113] = 113;
		mergeTable[23][177] = 177;
		mergeTable[23][241] = 241;
		mergeTable[23][57] = 57;
		mergeTable[23][121] = 121;
		mergeTable[23][185] = 185;
		mergeTable[23][249] = 249;
		mergeTable[23][65] = 65;
		mergeTable[23][129] = 129;
		mergeTable[23][193] = 193;
		mergeTable[23][257] = 257;
		mergeTable[23][73] = 73;
		mergeTable[23][137] = 137;
		mergeTable[23][201] = 201;
		mergeTable[23][265] = 265;
		mergeTable[23][81] = 81;
		mergeTable[23][145] = 145;
		mergeTable[23][209] = 209;
		mergeTable[23][273] = 273;
		mergeTable[23][89] = 89;
		mergeTable[23][153] = 153;
		mergeTable[23][217] = 217;
		mergeTable[23][281] = 281;
		mergeTable[23][97] = 97;
		mergeTable[23][161] = 161;
		mergeTable[23][225] = 225;
		mergeTable[23][289] = 289;
		mergeTable[386][41] = 41;
		mergeTable[386][105] = 105;
		mergeTable[386][169] = 169;
		mergeTable[386][233] = 233;
		mergeTable[387][49] = 49;
		mergeTable[387][113] = 113;
		mergeTable[387][177] = 177;
		mergeTable[387][241] = 241;
		mergeTable[388][57] = 57;
		mergeTable[388][121] = 121;
		mergeTable[388][185] = 185;
		mergeTable[388][249] = 249;
		mergeTable[389][65] = 65;
		mergeTable[389][129] = 129;
		mergeTable[389][193] = 193;
		mergeTable[389][257] = 257;
		mergeTable[390][73] = 73;
		mergeTable[390][137] = 137;
		mergeTable[390][201] = 201;
		mergeTable[390][265] = 265;
		mergeTable[391][81] = 81;
		mergeTable[391][145] = 145;
		mergeTable[391][209] = 209;
		mergeTable[391][273] = 273;
		mergeTable[392][89] = 89;
		mergeTable[392][153] = 153;
		mergeTable[392][217] = 217;
		mergeTable[392][281] = 281;
		mergeTable[393][97] = 97;
		mergeTable[393][161] = 161;
		mergeTable[393][225] = 225;
		mergeTable[393][289] = 289;
		mergeTable[386][325] = 41;
		mergeTable[386][326] = 105;
		mergeTable[386][327] = 169;
		mergeTable[386][328] = 169;
		mergeTable[386][329] = 233;
		mergeTable[387][325] = 49;
		mergeTable[387][326] = 113;
		mergeTable[387][327] = 177;
		mergeTable[387][328] = 177;
		mergeTable[387][329] = 241;
		mergeTable[388][325] = 57;
		mergeTable[388][326] = 121;
		mergeTable[388][327] = 185;
		mergeTable[388][328] = 185;
		mergeTable[388][329] = 249;
		mergeTable[389][325] = 65;
		mergeTable[389][326] = 129;
		mergeTable[389][327] = 193;
		mergeTable[389][328] = 193;
		mergeTable[389][329] = 257;
		mergeTable[390][325] = 73;
		mergeTable[390][326] = 137;
		mergeTable[390][327] = 201;
		mergeTable[390][328] = 201;
		mergeTable[390][329] = 265;
		mergeTable[391][325] = 81;
		mergeTable[391][326] = 145;
		mergeTable[391][327] = 209;
		mergeTable[391][328] = 209;
		mergeTable[391][329] = 273;
		mergeTable[392][325] = 89;
		mergeTable[392][326] = 153;
		mergeTable[392][327] = 217;
		mergeTable[392][328] = 217;
		mergeTable[392][329] = 281;
		mergeTable[393][325] = 97;
		mergeTable[393][326] = 161;
		mergeTable[393][327] = 225;
		mergeTable[393][328] = 225;
		mergeTable[393][329] = 289;
		mergeTable[325][41] = 41;
		mergeTable[325][49] = 49;
		mergeTable[325][57] = 57;
		mergeTable[325][65] = 65;
		mergeTable[325][73] = 73;
		mergeTable[325][81] = 81;
		mergeTable[325][89] = 89;
		mergeTable[325][97] = 97;
		mergeTable[326][105] = 105;
		mergeTable[326][113] = 113;
		mergeTable[326][121] = 121;
		mergeTable[326][129] = 129;
		mergeTable[326][137] = 137;
		mergeTable[326][145] = 145;
		mergeTable[326][153] = 153;
		mergeTable[326][161] = 161;
		mergeTable[327][169] = 169;
		mergeTable[327][177] = 177;
		mergeTable[327][185] = 185;
		mergeTable[327][193] = 193;
		mergeTable[327][201] = 201;
		mergeTable[327][209] = 209;
		mergeTable[327][217] = 217;
		mergeTable[327][225] = 225;
		mergeTable[328][169] = 169;
		mergeTable[328][177] = 177;
		mergeTable[328][185] = 185;
		mergeTable[328][193] = 193;
		mergeTable[328][201] = 201;
		mergeTable[328][209] = 209;
		mergeTable[328][217] = 217;
		mergeTable[328][225] = 225;
		mergeTable[329][233] = 233;
		mergeTable[329][241] = 241;
		mergeTable[329][249] = 249;
		mergeTable[329][257] = 257;
		mergeTable[329][265] = 265;
		mergeTable[329][273] = 273;
		mergeTable[329][281] = 281;
		mergeTable[329][289] = 289;
		// The pass visits each unordered pair once, with a ≤ b. For example [330][290] is set only
		// in that direction, so [290][330] becomes 34 as well. After the pass the table is
		// symmetric everywhere, and pairs set in neither direction stay -3.
		for (int a = 0; a <= 393; a++) {
			for (int b = a; b <= 393; b++) {
				if (mergeTable[a][b] != -3) {
					// When both directions were set to different values, this copy makes [a][b]
					// win over [b][a].
					mergeTable[b][a] = mergeTable[a][b];
				} else if (mergeTable[b][a] != -3) {
					// Reached only when [a][b] is -3, so it never overwrites a value already set
					// for that direction.
					mergeTable[a][b] = mergeTable[b][a];
				}
			}
		}
	}

	/**
	 * Sends levels 8..15 to 16..23, the indices that levels maps back to 8..15. Slots 0..7 stay 0.
	 */
	public static final int[] secondIndex = new int[16];

	static {
		secondIndex[8] = 16;
		secondIndex[9] = 17;
		secondIndex[10] = 18;
		secondIndex[11] = 19;
		secondIndex[12] = 20;
		secondIndex[13] = 21;
		secondIndex[14] = 22;
		secondIndex[15] = 23;
	}

	/**
	 * extendedIndices[r][c] is 330 + 8(r-8) + c. Its levels value is r, and its partLists entry
	 * holds tiers 5 down to 2 of matrix16x8x6[r][c]. Rows 0..7 stay 0.
	 */
	public static final int[][] extendedIndices = new int[16][8];

	static {
		extendedIndices[8][0] = 330;
		extendedIndices[8][1] = 331;
		extendedIndices[8][2] = 332;
		extendedIndices[8][3] = 333;
		extendedIndices[8][4] = 334;
		extendedIndices[8][5] = 335;
		extendedIndices[8][6] = 336;
		extendedIndices[8][7] = 337;
		extendedIndices[9][0] = 338;
		extendedIndices[9][1] = 339;
		extendedIndices[9][2] = 340;
		extendedIndices[9][3] = 341;
		extendedIndices[9][4] = 342;
		extendedIndices[9][5] = 343;
		extendedIndices[9][6] = 344;
		extendedIndices[9][7] = 345;
		extendedIndices[10][0] = 346;
		extendedIndices[10][1] = 347;
		extendedIndices[10][2] = 348;
		extendedIndices[10][3] = 349;
		extendedIndices[10][4] = 350;
		extendedIndices[10][5] = 351;
		extendedIndices[10][6] = 352;
		extendedIndices[10][7] = 353;
		extendedIndices[11][0] = 354;
		extendedIndices[11][1] = 355;
		extendedIndices[11][2] = 356;
		extendedIndices[11][3] = 357;
		extendedIndices[11][4] = 358;
		extendedIndices[11][5] = 359;
		extendedIndices[11][6] = 360;
		extendedIndices[11][7] = 361;
		extendedIndices[12][0] = 362;
		extendedIndices[12][1] = 363;
		extendedIndices[12][2] = 364;
		extendedIndices[12][3] = 365;
		extendedIndices[12][4] = 366;
		extendedIndices[12][5] = 367;
		extendedIndices[12][6] = 368;
		extendedIndices[12][7] = 369;
		extendedIndices[13][0] = 370;
		extendedIndices[13][1] = 371;
		extendedIndices[13][2] = 372;
		extendedIndices[13][3] = 373;
		extendedIndices[13][4] = 374;
		extendedIndices[13][5] = 375;
		extendedIndices[13][6] = 376;
		extendedIndices[13][7] = 377;
		extendedIndices[14][0] = 378;
		extendedIndices[14][1] = 379;
		extendedIndices[14][2] = 380;
		extendedIndices[14][3] = 381;
		extendedIndices[14][4] = 382;
		extendedIndices[14][5] = 383;
		extendedIndices[14][6] = 384;
		extendedIndices[14][7] = 385;
		extendedIndices[15][0] = 386;
		extendedIndices[15][1] = 387;
		extendedIndices[15][2] = 388;
		extendedIndices[15][3] = 389;
		extendedIndices[15][4] = 390;
		extendedIndices[15][5] = 391;
		extendedIndices[15][6] = 392;
		extendedIndices[15][7] = 393;
	}

	/**
	 * Copied from lengthsB. In display form of an extended index, render uses it as the second
	 * index into PieceTables.pieces[family.kind].
	 */
	public final int rank;
	/**
	 * Taken from pairTable[side][index]. It is -1 for 290..329 and 0 for indices below 34, because
	 * those pairTable cells are never written.
	 */
	public final int suffix;
	/**
	 * The piece at PieceTables.pieces[side][lengthsA[index]]. Its string form starts every render
	 * result, and its kind selects row 0 (kind 0) or row 7 (any other kind) for the extraDigits
	 * squares.
	 */
	public final Piece family;
	/**
	 * Ausgangsfeld der Figur
	 */
	public final int text;
	/** Other name of text, the start square. */
	public final int square;
	/**
	 * true für Indizes ab 34
	 */
	public final boolean extended;
	/**
	 * Set once from levels in the constructor. This field is private and not final, unlike the
	 * other fields.
	 */
	private int level;
	/**
	 * The symbol index in 0..393 that selected every other field. render also reads it to decide
	 * whether extraDigits applies.
	 */
	public final int index;

	/**
	 * Reads each per-index table at [index], and at [side] where the table has a side row, so
	 * index must lie in 0..393 and side in 0..1; otherwise an ArrayIndexOutOfBoundsException is
	 * thrown. For index 98 on side 0 it sets family from lengthsA 6, rank 3, level 8, extended
	 * true and suffix squareAt[0][0] + 7.
	 */
	public Symbol(final int index, final int side) {
		this.index = index;
		this.family = PieceTables.pieces[side][lengthsA[index]];
		this.text = StartPosition.squareTable[side][index];
		this.extended = (index >= 34);
		this.level = levels[index];
		this.suffix = pairTable[side][index];
		this.rank = lengthsB[index];
		this.square = this.text;
	}

	/**
	 * Builds every text form from the same start: the name of the start square, followed by the
	 * extraDigits squares for the six subset6 indices. Mode 1 on an extended index appends '=',
	 * the suffix square and the base symbol of piece rank. Mode 2 appends '$'. Any other case,
	 * mode 1 on an index below 34 included, yields the family text and the squares alone.
	 */
	private String render(final int mode) {
		String result = Squares.squareName(text);
		// For index 29 and a family of kind 0, this appends squareAt[0][2] and squareAt[0][6]
		// after the start square; any other kind reads row 7 instead.
		if (mapper.contains(index)) {
			final int[] is = extraDigits[index];
			for (int i : is) {
				result = result + Squares.squareName(Squares.squareAt[family.kind == 0 ? 0 : 7][i]);
			}
		}
		if (extended && mode == 1) {
			// Indices 290..329 carry suffix -1 and get nothing after '=' except the piece symbol.
			// Indices 330..393 print squareAt[7][c] on side 0.
			final String suffixText = suffix == -1 ? "" : Squares.squareName(suffix);
			// rank comes from lengthsB, so 330..393 print the base symbol of piece 7 of the
			// family's kind, and 290..294 print pieces 2, 3, 4, 4 and 5 in turn.
			final char rankChar = rank == -1 ? 'X' : PieceTables.pieces[family.kind][rank].baseSymbol;
			// family goes in first through its string form and is followed by the squares, so a
			// symbol for 331 reads: family, start square, '=', suffix square, piece symbol.
			final StringBuilder builder = new StringBuilder().append(family).append(result).append('=');
			return builder.append(suffixText).append(rankChar).toString();
		}
		// Mode 2 is only reached through formatFlag(true). It ignores extended, so it never
		// includes the '=' part.
		if (mode == 2) {
			return family + result + '$';
		}
		return family + result;
	}

	/**
	 * true gives the form ending in '$'; false gives the same text as plain.
	 */
	public final String formatFlag(final boolean flag) {

		return render(flag ? 2 : 0);
	}

	/**
	 * Gives the same text as toString: the '=' form for extended indices and the plain form for
	 * indices below 34.
	 */
	public final String display() {
		return render(1);
	}

	/**
	 * Delegates to plain, so both methods always return the same text.
	 */
	public final String symbol() {
		return plain();
	}

	/**
	 * Mode 0 gives the family text and the squares, with neither the '=' part nor '$'.
	 */
	public final String plain() {

		return render(0);
	}

	/**
	 * Uses mode 1, so string concatenation with a Symbol shows the '=' form for extended indices.
	 */
	@Override
	public final String toString() {
		return render(1);
	}

	/**
	 * Kurzform aus Figurensymbol und Ausgangsfeld
	 *
	 * @return Kurzform
	 */
	public final String key() {
		// Uses the family's baseSymbol rather than its string form and leaves out extraDigits, so
		// for index 29 the key holds only the start square while plain adds two more squares.
		String result = Squares.squareName(text);
		return family.baseSymbol + result;
	}
}
