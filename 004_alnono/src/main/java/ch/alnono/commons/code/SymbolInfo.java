/*
 * Builds a set of static lookup tables over 394 indices (0 to 393) and a small record class whose
 * instances read those tables for one index and one rank and format the result as text. The
 * indices fall into bands that the tables treat alike. Indices 0 to 33 are set one by one. Indices
 * 34 to 289 follow indexTable's formula 34 + (g - 8) + 8w + 64(k - 2), indices 290 to 329 come in
 * runs of five per group, and indices 330 to 393 come in runs of eight per group. The constructor
 * reads stateCount, groupTable, partnerTable and blockSize and resolves a rank-dependent type and
 * code through DirectionTables and StartPosition; every string method then goes through format
 * with a kind code, except getPrefixedName. Java runs all static initializers once, in textual
 * order, before any constructor or static method can run, so later blocks may read arrays that
 * earlier ones filled, as partnerTable, groupTable, distanceTable and sharedSet do.
 */
package ch.alnono.commons.code;

import ch.alnono.commons.board.StartPosition;
import ch.alnono.commons.lookup.DirectionTables;
import ch.alnono.commons.lookup.SquareInfo;
import ch.alnono.commons.squares.Tables;
import ch.alnono.commons.collections.IntArrays;
import ch.alnono.commons.collections.IntStack;

import java.io.Serializable;
import java.util.Arrays;

/**
 * One record per pair of index and rank. The constructor copies or derives seven instance values
 * from the static tables below and from DirectionTables and StartPosition, and the string methods
 * only combine them with names from Tables. Serialization writes just these instance fields. The
 * static tables are not part of the stream; class initialization rebuilds them wherever the class
 * is loaded.
 */
public final class SymbolInfo implements Serializable {
    /**
     * Row into every per-index table. It must lie in 0 to 393, because stateCount, blockSize,
     * groupTable and partnerTable[rank] each hold 394 slots. A value outside that range makes the
     * constructor throw ArrayIndexOutOfBoundsException at the stateCount lookup.
     */
    public final int index;
    /**
     * Resolved as DirectionTables.positions[rank][stateCount[index]]. Its own rank field, not the
     * constructor argument, later picks the grid row (0 or 7) and the positions row used for the
     * size symbol in format.
     */
    public final SquareInfo type;
    /**
     * Taken from StartPosition.neighbours[rank][index]. Its name from Tables.toName is the first
     * part of every string the formatting methods build.
     */
    public final int code;
    /**
     * Value of partnerTable[rank][index]: -1 for indices 290 to 329, the default 0 for 0 to 33,
     * which no loop writes, and a code derived from Tables.grid for the rest. For -1, format
     * prints an empty partner name.
     */
    public final int partner;
    /**
     * Value of blockSize[index]. It is 1 to 6 for indices 0 to 33, then 2, 3, 4 or 5 by band of 64
     * for 34 to 289, the repeating pattern 2, 3, 4, 4, 5 for 290 to 329, and 7 for 330 to 393. In
     * a label it picks the symbol written after the partner name.
     */
    public final int size;
    /**
     * True exactly for indices 34 and up, the bands that carry a partner and a size. Only these
     * get the '=' part in the kind 1 format.
     */
    public final boolean systematic;
    /**
     * Value of groupTable[index]. It is the index itself for 0 to 15, a group number 8 to 15 for
     * 16 to 23 and for every index from 34 up, and 0, 2 or 3 for 24 to 33.
     */
    private int group;
    /**
     * Assigned in the static block after bitPositions and stays null until that block runs. No
     * static initializer placed before it may call format.
     */
    private static IntStack sharedSet;
    /**
     * Per-index lists of Tables.grid columns whose names format appends after the code name. There
     * are exactly 34 slots, one per index 0 to 33. Only 26 to 29, 32 and 33, the fixedIndices,
     * hold columns; slot 29, for example, holds 2 and 6. An index from 34 up would overflow this
     * array, and format prevents that by checking sharedSet first.
     */
    private static int[][] groupPatterns =
            {
                    IntArrays.EMPTY_INTS, IntArrays.EMPTY_INTS, IntArrays.EMPTY_INTS,
                    IntArrays.EMPTY_INTS, IntArrays.EMPTY_INTS, IntArrays.EMPTY_INTS,
                    IntArrays.EMPTY_INTS, IntArrays.EMPTY_INTS, IntArrays.EMPTY_INTS,
                    IntArrays.EMPTY_INTS, IntArrays.EMPTY_INTS, IntArrays.EMPTY_INTS,
                    IntArrays.EMPTY_INTS, IntArrays.EMPTY_INTS, IntArrays.EMPTY_INTS,
                    IntArrays.EMPTY_INTS, IntArrays.EMPTY_INTS, IntArrays.EMPTY_INTS,
                    IntArrays.EMPTY_INTS, IntArrays.EMPTY_INTS, IntArrays.EMPTY_INTS,
                    IntArrays.EMPTY_INTS, IntArrays.EMPTY_INTS, IntArrays.EMPTY_INTS,
                    IntArrays.EMPTY_INTS, IntArrays.EMPTY_INTS, new int[]{2},
                    new int[]{6}, new int[]{6}, new int[]{2, 6},
                    IntArrays.EMPTY_INTS, IntArrays.EMPTY_INTS, new int[]{3},
                    new int[]{5}
            };

    /**
     * Preconditions: index in 0 to 393 and rank 0 or 1, the bounds of partnerTable;
     * DirectionTables.positions and StartPosition.neighbours must also accept rank. Worked example
     * for index 188 and rank 1: stateCount gives 6, so type is positions[1][6]. groupTable gives
     * 10, partnerTable[1][188] is Tables.grid[0][3], blockSize gives 4 and systematic is true. All
     * tables are complete before this runs, since class initialization ends before an instance can
     * be created.
     */
    public SymbolInfo(final int index, final int rank) {
        this.index = index;
        // stateCount supplies the column into positions. It is 1 to 6 for indices below 34 and 6
        // for every index from 34 on.
        final var t = stateCount[index];
        type = DirectionTables.positions[rank][t];
        code = StartPosition.neighbours[rank][index];
        // 34 is the first index indexTable produces. Below it lie the hand-set indices 0 to 33,
        // which get no partner or size part in a label.
        systematic = index >= 34;
        group = groupTable[index];
        // Only type, code and partner depend on rank; group and size are read by index alone.
        partner = partnerTable[rank][index];
        size = blockSize[index];
    }

    // kind 1 appends the partner and size symbol for systematic entries, kind 2 appends a '$' marker
    private String format(final int kind) {
        // Every kind starts from the code's name; grid suffixes and trailing parts are then
        // concatenated onto it.
        var n = Tables.toName(code);
        // sharedSet is built from fixedIndices, all below 34, so the groupPatterns lookup inside
        // stays within its 34 slots.
        if (sharedSet.contains(index)) {
            for (final var e : groupPatterns[index]) {
                // Tables.grid row 0 is used when type.rank is 0 and row 7 otherwise, and each
                // column e adds one name. For index 29 with type.rank 0, n becomes toName(code) +
                // toName(grid[0][2]) + toName(grid[0][6]).
                n = n + Tables.toName(Tables.grid[(type.rank == 0) ? 0 : 7][e]);
            }
        }
        // This branch needs systematic. For an index below 34, getLabel and toString fail both
        // tests and return the same text as getBaseName.
        if (systematic && kind == 1) {
            // An empty partner keeps the '=' in place. For index 300 the label reads type, name
            // and '=', followed directly by the size symbol.
            final var p = (partner == -1) ? "" : Tables.toName(partner);
            // The size symbol is the whiteSymbol of positions[type.rank][size]; the character 'X'
            // is used when size is -1.
            final char s = (size == -1) ? 'X' : DirectionTables.positions[type.rank][size].whiteSymbol;
            // Label shape: type text, code name, '=', partner name, size symbol. For index 188,
            // with size 4, the last character is positions[type.rank][4].whiteSymbol.
            return type + n + "=" + p + s;
        } else if (kind == 2) {
            // Kind 2 appends '$' whether or not the index is systematic, and it never adds the '='
            // part.
            return type + n + "$";
        } else {
            // Kind 0, kind 1 for indices below 34, and any other kind value end here with just
            // type and name.
            return type + n;
        }
    }

    /**
     * Passing true selects kind 2, which adds a trailing '$'. Passing false gives kind 0, the same
     * text as getBaseName.
     */
    public final String getName(final boolean marked) {
        return format(marked ? 2 : 0);
    }

    /**
     * Same output as toString. It differs from getBaseName only for systematic indices.
     */
    public final String getLabel() {
        return format(1);
    }

    /**
     * Type text plus code name, including the grid suffixes for fixedIndices, but with no partner,
     * size or '$' marker.
     */
    public final String getBaseName() {
        return format(0);
    }

    /**
     * Unlike the other string methods, this skips format entirely. It drops the type's text, the
     * grid suffixes and every trailing part, and puts the type's whiteSymbol character in front of
     * the bare code name.
     */
    public final String getPrefixedName() {
        final var name = Tables.toName(code);
        // whiteSymbol is a char, as its assignment to a char in format shows. Adding it to the
        // String name is string concatenation, not numeric addition, so the result starts with
        // that one character.
        return type.whiteSymbol + name;
    }

    @Override
    public final String toString() {
        // String concatenation of a SymbolInfo therefore gives the label form, including the '='
        // part for systematic indices.
        return format(1);
    }

    /**
     * Returns the positions of the set bits in ascending order, scanning bits 0 to 15. Example:
     * 161 is binary 10100001, bitCount gives 3 and the result is {0, 5, 7}. An input of 0 gives an
     * empty array.
     */
    public static int[] setBitPositions(final int bits) {
        // The length counts set bits over all 32 bits, while the loop below visits only 16. A set
        // bit at position 16 or higher therefore adds a slot that keeps its default 0, so the
        // method expects inputs from 0 to 65535.
        final int[] as = new int[Integer.bitCount(bits)];
        var c = 0;
        for (var i = 0; i <= 15; i++) {
            if ((bits & (1 << i)) != 0) {
                // c counts filled slots. For inputs from 0 to 65535 it ends equal to the array
                // length.
                as[c++] = i;
            }
        }
        return as;
    }

    /**
     * highBits[i] equals i + 8 for i from 0 to 7, giving bit positions 8 to 15, the upper half of
     * the range setBitPositions scans.
     */
    public static final int[] highBits = new int[8];

    static {
        highBits[0] = 8;
        highBits[1] = 9;
        highBits[2] = 10;
        highBits[3] = 11;
        highBits[4] = 12;
        highBits[5] = 13;
        highBits[6] = 14;
        highBits[7] = 15;
    }

    /**
     * These six indices are the ones that codeGroups produces from columns with two or three of
     * the bits 1, 2 and 4 set, and the only indices below 34 whose neighborLists entry is not
     * empty. This order is what IntStack.of receives for sharedSet.
     */
    public static final int[] fixedIndices = new int[]{26, 29, 28, 27, 32, 33};
    /**
     * Keyed by a single bit 1, 2 or 4; slots 0 and 3 stay 0. Each value equals codeGroups[0] at
     * the same column: key 1 gives 0, key 2 gives 25 and key 4 gives 24.
     */
    public static int[] offsetA = new int[5];

    static {
        offsetA[1] = 0;
        offsetA[2] = 25;
        offsetA[4] = 24;
    }

    /**
     * Inverse of offsetA: offsetB[offsetA[k]] equals k for k = 1, 2 and 4, so offsetA[2] is 25 and
     * offsetB[25] is 2. Slots other than 0, 24 and 25 hold 0, a value no key uses, so 0 reads as
     * not mapped.
     */
    public static int[] offsetB = new int[26];

    static {
        offsetB[0] = 1;
        offsetB[25] = 2;
        offsetB[24] = 4;
    }

    /**
     * Single-key columns of codeGroups rows 2 and 3: lengthA[k] equals codeGroups[2][k] and
     * lengthB[k] equals codeGroups[3][k] for k = 1, 2 and 4. Key 4 gives 30 in lengthA and key 2
     * gives 31 in lengthB; slots 0 and 3 stay 0.
     */
    public static int[] lengthA = new int[5];
    public static int[] lengthB = new int[5];

    static {
        lengthA[1] = 2;
        lengthA[2] = 2;
        lengthA[4] = 30;
        lengthB[1] = 3;
        lengthB[2] = 31;
        lengthB[4] = 3;
    }

    /**
     * Signed value per key bit: -3 for 1, 3 for 2 and 2 for 4. Slots 0 and 3 hold 0.
     */
    public static int[] shiftC = new int[5];

    static {
        shiftC[1] = -3;
        shiftC[2] = 3;
        shiftC[4] = 2;
    }

    /**
     * For each index below 34 that codeGroups rows 0, 2 or 3 can produce, this holds a column c of
     * that row with codeGroups[row][c] equal to the index; every other slot holds 0. Example:
     * codeGroups[0][5] is 26, so degreeTable[26] is 5. Where two columns give the same index, only
     * one is stored: 30 comes from columns 4 and 6 and is stored as 4, while 32 comes from columns
     * 5 and 7 and is stored as 7.
     */
    public static final int[] degreeTable = new int[34];

    static {
        // Single-key cases store the key itself: 2 and 3 come from column 1 of rows 2 and 3, and 0
        // comes from column 1 of row 0.
        degreeTable[2] = 1;
        degreeTable[30] = 4;
        degreeTable[3] = 1;
        degreeTable[31] = 2;
        degreeTable[32] = 7;
        degreeTable[33] = 7;
        degreeTable[29] = 7;
        degreeTable[28] = 6;
        degreeTable[27] = 3;
        degreeTable[26] = 5;
        degreeTable[0] = 1;
        degreeTable[24] = 4;
        degreeTable[25] = 2;
    }

    /**
     * Maps a row from 0 to 15 and a column from 0 to 7 to an index, reading the column as a mask
     * of the bits 1, 2 and 4. Rows 0, 2 and 3 map each mask to a hand-set index. Every other row
     * from 1 to 15 maps all eight columns to the row number itself. Column 0 of rows 0, 2 and 3
     * stays 0.
     */
    public static final int[][] codeGroups = new int[16][8];

    static {
        // Rows 2 and 3 are skipped because their own blocks below fill them, and starting at 1
        // leaves row 0 for its block too.
        for (var i = 1; i <= 15; i++) {
            if (i == 2 || i == 3) {
                continue;
            }
            for (var j = 0; j <= 7; j++) {
                codeGroups[i][j] = i;
            }
        }
    }

    static {
        // Row 2 depends on bits 4 and 1. With bit 4 clear, every non-zero column gives 2. With bit
        // 4 set, columns 5 and 7, which also have bit 1, give 32, and columns 4 and 6 give 30.
        codeGroups[2][1] = 2;
        codeGroups[2][2] = 2;
        codeGroups[2][4] = 30;
        codeGroups[2][3] = 2;
        codeGroups[2][5] = 32;
        codeGroups[2][6] = 30;
        codeGroups[2][7] = 32;
    }

    static {
        // Row 3 follows row 2's rule on bit 2 instead of bit 4. Without bit 2 the result is 3.
        // With bit 2, columns 3 and 7, which also have bit 1, give 33, and columns 2 and 6 give
        // 31.
        codeGroups[3][1] = 3;
        codeGroups[3][4] = 3;
        codeGroups[3][2] = 31;
        codeGroups[3][5] = 3;
        codeGroups[3][3] = 33;
        codeGroups[3][6] = 31;
        codeGroups[3][7] = 33;
    }

    static {
        // Row 0 maps columns to 0 or to indices 24 to 29. Column 7 maps to 29, which covers all
        // three keys.
        codeGroups[0][1] = 0;
        // The single-bit columns 1, 2 and 4 give 0, 25 and 24, the values offsetA holds. Each
        // multi-bit column gives an index whose neighborLists entry lists exactly those single-bit
        // values: column 5 = 1 + 4 gives 26, and neighborLists[r][26] is {0, 24}.
        codeGroups[0][4] = 24;
        codeGroups[0][2] = 25;
        codeGroups[0][5] = 26;
        codeGroups[0][3] = 27;
        codeGroups[0][6] = 28;
        codeGroups[0][7] = 29;
    }

    /**
     * Indexed by rank 0 or 1, then by row 0, 2 or 3 (the row numbers codeGroups fills by bit
     * mask), then by key bit 1, 2 or 4; all other slots stay 0. Each set rank 1 value is the rank
     * 0 value plus 7, so [0][0][1] is 32 and [1][0][1] is 39, and every set value lies in 0 to 63.
     */
    public static int[][][] bitPositions = new int[2][8][5];

    static {
        bitPositions[0][0][1] = 32;
        bitPositions[0][0][4] = 16;
        bitPositions[0][0][2] = 48;
        bitPositions[0][2][1] = 0;
        bitPositions[0][2][4] = 24;
        bitPositions[0][2][2] = 0;
        bitPositions[0][3][1] = 56;
        bitPositions[0][3][2] = 40;
        bitPositions[0][3][4] = 56;
        bitPositions[1][0][1] = 39;
        bitPositions[1][0][4] = 23;
        bitPositions[1][0][2] = 55;
        bitPositions[1][2][1] = 7;
        bitPositions[1][2][4] = 31;
        bitPositions[1][2][2] = 7;
        bitPositions[1][3][1] = 63;
        bitPositions[1][3][2] = 47;
        bitPositions[1][3][4] = 63;
    }

    static {
        // Static blocks run in textual order, so fixedIndices and groupPatterns are already set
        // here. Moving this block above fixedIndices would pass null to IntStack.of.
        sharedSet = IntStack.of(fixedIndices);
    }

    public static final int[] cornerIndices = new int[]{0, 6, 7};
    /**
     * For each group g from 8 to 15, slots 0 to 4 hold the five indices 290 + 5(g - 8) to 294 +
     * 5(g - 8), and slot 5 holds g itself; rows 0 to 7 stay zero. Slots 0 and 1 are swapped
     * against index order, so for group 8 slot 1 is 290 and slot 0 is 291.
     */
    public static final int[][] subcodeMap = new int[16][6];

    static {
        // By blockSize, slot 1 (290) has size 2, slot 0 (291) has size 3, slots 2 and 3 (292 and
        // 293) both have size 4, and slot 4 (294) has size 5.
        subcodeMap[8][1] = 290;
        subcodeMap[8][0] = 291;
        subcodeMap[8][2] = 292;
        subcodeMap[8][3] = 293;
        subcodeMap[8][4] = 294;
        // Slot 5 stores the group index itself rather than an index from the 290 band.
        subcodeMap[8][5] = 8;
    }

    static {
        subcodeMap[9][1] = 295;
        subcodeMap[9][0] = 296;
        subcodeMap[9][2] = 297;
        subcodeMap[9][3] = 298;
        subcodeMap[9][4] = 299;
        subcodeMap[9][5] = 9;
    }

    static {
        subcodeMap[10][1] = 300;
        subcodeMap[10][0] = 301;
        subcodeMap[10][2] = 302;
        subcodeMap[10][3] = 303;
        subcodeMap[10][4] = 304;
        subcodeMap[10][5] = 10;
    }

    static {
        subcodeMap[11][1] = 305;
        subcodeMap[11][0] = 306;
        subcodeMap[11][2] = 307;
        subcodeMap[11][3] = 308;
        subcodeMap[11][4] = 309;
        subcodeMap[11][5] = 11;
    }

    static {
        subcodeMap[12][1] = 310;
        subcodeMap[12][0] = 311;
        subcodeMap[12][2] = 312;
        subcodeMap[12][3] = 313;
        subcodeMap[12][4] = 314;
        subcodeMap[12][5] = 12;
    }

    static {
        subcodeMap[13][1] = 315;
        subcodeMap[13][0] = 316;
        subcodeMap[13][2] = 317;
        subcodeMap[13][3] = 318;
        subcodeMap[13][4] = 319;
        subcodeMap[13][5] = 13;
    }

    static {
        subcodeMap[14][1] = 320;
        subcodeMap[14][0] = 321;
        subcodeMap[14][2] = 322;
        subcodeMap[14][3] = 323;
        subcodeMap[14][4] = 324;
        subcodeMap[14][5] = 14;
    }

    static {
        subcodeMap[15][1] = 325;
        subcodeMap[15][0] = 326;
        subcodeMap[15][2] = 327;
        subcodeMap[15][3] = 328;
        subcodeMap[15][4] = 329;
        subcodeMap[15][5] = 15;
    }

    /**
     * Column into DirectionTables.positions for each of the 394 indices. It matches blockSize for
     * 0 to 33 and is 6 for everything from 34 on.
     */
    public static final int[] stateCount = new int[394];

    static {
        // Indices 0 to 7 rise in steps: 1, 2, 3, 3, 4, 4, 5, 5. Indices 8 to 23 are all 6, 24 to
        // 29 are 1 and 30 to 33 are 3.
        stateCount[0] = 1;
        stateCount[1] = 2;
        stateCount[2] = 3;
        stateCount[3] = 3;
        stateCount[4] = 4;
        stateCount[5] = 4;
        stateCount[6] = 5;
        stateCount[7] = 5;
        stateCount[8] = 6;
        stateCount[9] = 6;
        stateCount[10] = 6;
        stateCount[11] = 6;
        stateCount[12] = 6;
        stateCount[13] = 6;
        stateCount[14] = 6;
        stateCount[15] = 6;
        stateCount[16] = 6;
        stateCount[17] = 6;
        stateCount[18] = 6;
        stateCount[19] = 6;
        stateCount[20] = 6;
        stateCount[21] = 6;
        stateCount[22] = 6;
        stateCount[23] = 6;
        stateCount[24] = 1;
        stateCount[25] = 1;
        stateCount[26] = 1;
        stateCount[27] = 1;
        stateCount[28] = 1;
        stateCount[29] = 1;
        stateCount[30] = 3;
        stateCount[31] = 3;
        stateCount[32] = 3;
        stateCount[33] = 3;
        // From 34 on the column is 6 in every band, so the constructor's type for a systematic
        // index depends only on rank.
        for (var i = 34; i < stateCount.length; i++) {
            stateCount[i] = 6;
        }
    }

    /**
     * indexTable[g][w][k] = 34 + (g - 8) + 8w + 64(k - 2) for g from 8 to 15, w from 0 to 7 and k
     * from 2 to 5, which covers 34 to 289 once each. All other slots, including k = 0 and 1, stay
     * 0. Example: [10][3][4] = 34 + 2 + 24 + 128 = 188.
     */
    public static final int[][][] indexTable = new int[16][8][6];

    static {
        // k picks the band of 64 whose blockSize equals k: 34 to 97 have size 2, 98 to 161 size 3,
        // and so on. g is the residue that groupTable reads back, and w is the block of eight that
        // partnerTable turns into Tables.grid[0][w].
        indexTable[8][0][2] = 34;
        indexTable[8][0][3] = 98;
        indexTable[8][0][4] = 162;
        indexTable[8][0][5] = 226;
        indexTable[8][1][2] = 42;
        indexTable[8][1][3] = 106;
        indexTable[8][1][4] = 170;
        indexTable[8][1][5] = 234;
        indexTable[8][2][2] = 50;
        indexTable[8][2][3] = 114;
        indexTable[8][2][4] = 178;
        indexTable[8][2][5] = 242;
        indexTable[8][3][2] = 58;
        indexTable[8][3][3] = 122;
        indexTable[8][3][4] = 186;
        indexTable[8][3][5] = 250;
        indexTable[8][4][2] = 66;
        indexTable[8][4][3] = 130;
        indexTable[8][4][4] = 194;
        indexTable[8][4][5] = 258;
        indexTable[8][5][2] = 74;
        indexTable[8][5][3] = 138;
        indexTable[8][5][4] = 202;
        indexTable[8][5][5] = 266;
        indexTable[8][6][2] = 82;
        indexTable[8][6][3] = 146;
        indexTable[8][6][4] = 210;
        indexTable[8][6][5] = 274;
        indexTable[8][7][2] = 90;
        indexTable[8][7][3] = 154;
        indexTable[8][7][4] = 218;
        indexTable[8][7][5] = 282;
        indexTable[9][0][2] = 35;
        indexTable[9][0][3] = 99;
        indexTable[9][0][4] = 163;
        indexTable[9][0][5] = 227;
        indexTable[9][1][2] = 43;
        indexTable[9][1][3] = 107;
        indexTable[9][1][4] = 171;
        indexTable[9][1][5] = 235;
        indexTable[9][2][2] = 51;
        indexTable[9][2][3] = 115;
        indexTable[9][2][4] = 179;
        indexTable[9][2][5] = 243;
        indexTable[9][3][2] = 59;
        indexTable[9][3][3] = 123;
        indexTable[9][3][4] = 187;
        indexTable[9][3][5] = 251;
        indexTable[9][4][2] = 67;
        indexTable[9][4][3] = 131;
        indexTable[9][4][4] = 195;
        indexTable[9][4][5] = 259;
        indexTable[9][5][2] = 75;
        indexTable[9][5][3] = 139;
        indexTable[9][5][4] = 203;
        indexTable[9][5][5] = 267;
        indexTable[9][6][2] = 83;
        indexTable[9][6][3] = 147;
        indexTable[9][6][4] = 211;
        indexTable[9][6][5] = 275;
        indexTable[9][7][2] = 91;
        indexTable[9][7][3] = 155;
        indexTable[9][7][4] = 219;
        indexTable[9][7][5] = 283;
        indexTable[10][0][2] = 36;
        indexTable[10][0][3] = 100;
        indexTable[10][0][4] = 164;
        indexTable[10][0][5] = 228;
        indexTable[10][1][2] = 44;
        indexTable[10][1][3] = 108;
        indexTable[10][1][4] = 172;
        indexTable[10][1][5] = 236;
        indexTable[10][2][2] = 52;
        indexTable[10][2][3] = 116;
        indexTable[10][2][4] = 180;
        indexTable[10][2][5] = 244;
        indexTable[10][3][2] = 60;
        indexTable[10][3][3] = 124;
        indexTable[10][3][4] = 188;
        indexTable[10][3][5] = 252;
        indexTable[10][4][2] = 68;
        indexTable[10][4][3] = 132;
        indexTable[10][4][4] = 196;
        indexTable[10][4][5] = 260;
        indexTable[10][5][2] = 76;
        indexTable[10][5][3] = 140;
        indexTable[10][5][4] = 204;
        indexTable[10][5][5] = 268;
        indexTable[10][6][2] = 84;
        indexTable[10][6][3] = 148;
        indexTable[10][6][4] = 212;
        indexTable[10][6][5] = 276;
        indexTable[10][7][2] = 92;
        indexTable[10][7][3] = 156;
        indexTable[10][7][4] = 220;
        indexTable[10][7][5] = 284;
        indexTable[11][0][2] = 37;
        indexTable[11][0][3] = 101;
        indexTable[11][0][4] = 165;
        indexTable[11][0][5] = 229;
        indexTable[11][1][2] = 45;
        indexTable[11][1][3] = 109;
        indexTable[11][1][4] = 173;
        indexTable[11][1][5] = 237;
        indexTable[11][2][2] = 53;
        indexTable[11][2][3] = 117;
        indexTable[11][2][4] = 181;
        indexTable[11][2][5] = 245;
        indexTable[11][3][2] = 61;
        indexTable[11][3][3] = 125;
        indexTable[11][3][4] = 189;
        indexTable[11][3][5] = 253;
        indexTable[11][4][2] = 69;
        indexTable[11][4][3] = 133;
        indexTable[11][4][4] = 197;
        indexTable[11][4][5] = 261;
        indexTable[11][5][2] = 77;
        indexTable[11][5][3] = 141;
        indexTable[11][5][4] = 205;
        indexTable[11][5][5] = 269;
        indexTable[11][6][2] = 85;
        indexTable[11][6][3] = 149;
        indexTable[11][6][4] = 213;
        indexTable[11][6][5] = 277;
        indexTable[11][7][2] = 93;
        indexTable[11][7][3] = 157;
        indexTable[11][7][4] = 221;
        indexTable[11][7][5] = 285;
        indexTable[12][0][2] = 38;
        indexTable[12][0][3] = 102;
        indexTable[12][0][4] = 166;
        indexTable[12][0][5] = 230;
        indexTable[12][1][2] = 46;
        indexTable[12][1][3] = 110;
        indexTable[12][1][4] = 174;
        indexTable[12][1][5] = 238;
        indexTable[12][2][2] = 54;
        indexTable[12][2][3] = 118;
        indexTable[12][2][4] = 182;
        indexTable[12][2][5] = 246;
        indexTable[12][3][2] = 62;
        indexTable[12][3][3] = 126;
        indexTable[12][3][4] = 190;
        indexTable[12][3][5] = 254;
        indexTable[12][4][2] = 70;
        indexTable[12][4][3] = 134;
        indexTable[12][4][4] = 198;
        indexTable[12][4][5] = 262;
        indexTable[12][5][2] = 78;
        indexTable[12][5][3] = 142;
        indexTable[12][5][4] = 206;
        indexTable[12][5][5] = 270;
        indexTable[12][6][2] = 86;
        indexTable[12][6][3] = 150;
        indexTable[12][6][4] = 214;
        indexTable[12][6][5] = 278;
        indexTable[12][7][2] = 94;
        indexTable[12][7][3] = 158;
        indexTable[12][7][4] = 222;
        indexTable[12][7][5] = 286;
        indexTable[13][0][2] = 39;
        indexTable[13][0][3] = 103;
        indexTable[13][0][4] = 167;
        indexTable[13][0][5] = 231;
        indexTable[13][1][2] = 47;
        indexTable[13][1][3] = 111;
        indexTable[13][1][4] = 175;
        indexTable[13][1][5] = 239;
        indexTable[13][2][2] = 55;
        indexTable[13][2][3] = 119;
        indexTable[13][2][4] = 183;
        indexTable[13][2][5] = 247;
        indexTable[13][3][2] = 63;
        indexTable[13][3][3] = 127;
        indexTable[13][3][4] = 191;
        indexTable[13][3][5] = 255;
        indexTable[13][4][2] = 71;
        indexTable[13][4][3] = 135;
        indexTable[13][4][4] = 199;
        indexTable[13][4][5] = 263;
        indexTable[13][5][2] = 79;
        indexTable[13][5][3] = 143;
        indexTable[13][5][4] = 207;
        indexTable[13][5][5] = 271;
        indexTable[13][6][2] = 87;
        indexTable[13][6][3] = 151;
        indexTable[13][6][4] = 215;
        indexTable[13][6][5] = 279;
        indexTable[13][7][2] = 95;
        indexTable[13][7][3] = 159;
        indexTable[13][7][4] = 223;
        indexTable[13][7][5] = 287;
        indexTable[14][0][2] = 40;
        indexTable[14][0][3] = 104;
        indexTable[14][0][4] = 168;
        indexTable[14][0][5] = 232;
        indexTable[14][1][2] = 48;
        indexTable[14][1][3] = 112;
        indexTable[14][1][4] = 176;
        indexTable[14][1][5] = 240;
        indexTable[14][2][2] = 56;
        indexTable[14][2][3] = 120;
        indexTable[14][2][4] = 184;
        indexTable[14][2][5] = 248;
        indexTable[14][3][2] = 64;
        indexTable[14][3][3] = 128;
        indexTable[14][3][4] = 192;
        indexTable[14][3][5] = 256;
        indexTable[14][4][2] = 72;
        indexTable[14][4][3] = 136;
        indexTable[14][4][4] = 200;
        indexTable[14][4][5] = 264;
        indexTable[14][5][2] = 80;
        indexTable[14][5][3] = 144;
        indexTable[14][5][4] = 208;
        indexTable[14][5][5] = 272;
        indexTable[14][6][2] = 88;
        indexTable[14][6][3] = 152;
        indexTable[14][6][4] = 216;
        indexTable[14][6][5] = 280;
        indexTable[14][7][2] = 96;
        indexTable[14][7][3] = 160;
        indexTable[14][7][4] = 224;
        indexTable[14][7][5] = 288;
        indexTable[15][0][2] = 41;
        indexTable[15][0][3] = 105;
        indexTable[15][0][4] = 169;
        indexTable[15][0][5] = 233;
        indexTable[15][1][2] = 49;
        indexTable[15][1][3] = 113;
        indexTable[15][1][4] = 177;
        indexTable[15][1][5] = 241;
        indexTable[15][2][2] = 57;
        indexTable[15][2][3] = 121;
        indexTable[15][2][4] = 185;
        indexTable[15][2][5] = 249;
        indexTable[15][3][2] = 65;
        indexTable[15][3][3] = 129;
        indexTable[15][3][4] = 193;
        indexTable[15][3][5] = 257;
        indexTable[15][4][2] = 73;
        indexTable[15][4][3] = 137;
        indexTable[15][4][4] = 201;
        indexTable[15][4][5] = 265;
        indexTable[15][5][2] = 81;
        indexTable[15][5][3] = 145;
        indexTable[15][5][4] = 209;
        indexTable[15][5][5] = 273;
        indexTable[15][6][2] = 89;
        indexTable[15][6][3] = 153;
        indexTable[15][6][4] = 217;
        indexTable[15][6][5] = 281;
        indexTable[15][7][2] = 97;
        indexTable[15][7][3] = 161;
        indexTable[15][7][4] = 225;
        indexTable[15][7][5] = 289;
    }

    /**
     * Size per index. For 34 to 289 it equals indexTable's k, so blockSize[indexTable[g][w][k]]
     * equals k; for example, blockSize[188] is 4.
     */
    public static final int[] blockSize = new int[394];

    static {
        blockSize[0] = 1;
        blockSize[1] = 2;
        blockSize[2] = 3;
        blockSize[3] = 3;
        blockSize[4] = 4;
        blockSize[5] = 4;
        blockSize[6] = 5;
        blockSize[7] = 5;
        blockSize[8] = 6;
        blockSize[9] = 6;
        blockSize[10] = 6;
        blockSize[11] = 6;
        blockSize[12] = 6;
        blockSize[13] = 6;
        blockSize[14] = 6;
        blockSize[15] = 6;
        blockSize[16] = 6;
        blockSize[17] = 6;
        blockSize[18] = 6;
        blockSize[19] = 6;
        blockSize[20] = 6;
        blockSize[21] = 6;
        blockSize[22] = 6;
        blockSize[23] = 6;
        blockSize[24] = 1;
        blockSize[25] = 1;
        blockSize[26] = 1;
        blockSize[27] = 1;
        blockSize[28] = 1;
        blockSize[29] = 1;
        blockSize[30] = 3;
        blockSize[31] = 3;
        blockSize[32] = 3;
        blockSize[33] = 3;
        // Four runs of 64 indices, one for each k from 2 to 5.
        for (var i = 34; i <= 97; i++) {
            blockSize[i] = 2;
        }
        for (var i = 98; i <= 161; i++) {
            blockSize[i] = 3;
        }
        for (var i = 162; i <= 225; i++) {
            blockSize[i] = 4;
        }
        for (var i = 226; i <= 289; i++) {
            blockSize[i] = 5;
        }
        // Each group's five indices repeat 2, 3, 4, 4, 5, the sizes of the four bands from 34 to
        // 289 with size 4 twice. adjacency maps both 292 and 293 to the same size 4 index.
        blockSize[290] = 2;
        blockSize[291] = 3;
        blockSize[292] = 4;
        blockSize[293] = 4;
        blockSize[294] = 5;
        blockSize[295] = 2;
        blockSize[296] = 3;
        blockSize[297] = 4;
        blockSize[298] = 4;
        blockSize[299] = 5;
        blockSize[300] = 2;
        blockSize[301] = 3;
        blockSize[302] = 4;
        blockSize[303] = 4;
        blockSize[304] = 5;
        blockSize[305] = 2;
        blockSize[306] = 3;
        blockSize[307] = 4;
        blockSize[308] = 4;
        blockSize[309] = 5;
        blockSize[310] = 2;
        blockSize[311] = 3;
        blockSize[312] = 4;
        blockSize[313] = 4;
        blockSize[314] = 5;
        blockSize[315] = 2;
        blockSize[316] = 3;
        blockSize[317] = 4;
        blockSize[318] = 4;
        blockSize[319] = 5;
        blockSize[320] = 2;
        blockSize[321] = 3;
        blockSize[322] = 4;
        blockSize[323] = 4;
        blockSize[324] = 5;
        blockSize[325] = 2;
        blockSize[326] = 3;
        blockSize[327] = 4;
        blockSize[328] = 4;
        blockSize[329] = 5;
        // The subcodeIndices band, 330 to 393, all get 7.
        for (var i = 330; i <= 393; i++) {
            blockSize[i] = 7;
        }
    }

    /**
     * Per rank, a code derived from Tables.grid for 34 to 289 and 330 to 393, -1 for 290 to 329,
     * and 0 for 0 to 33, which no loop writes.
     */
    public static final int[][] partnerTable = new int[2][394];

    static {
        // w starts at 7 and s at -1, so the first pass wraps both to 0. w then advances every
        // eight indices and wraps after 7, which gives w = ((i - 34) / 8) % 8. For 188: 154 / 8 =
        // 19, and 19 % 8 = 3.
        var w = 7;
        var s = -1;
        for (var i = 34; i <= 289; i++) {
            // s runs from 0 to 7 and equals (i - 34) % 8, the g - 8 part of indexTable's formula;
            // its only use is to step w.
            s = (s == 7) ? 0 : s + 1;
            if (s == 0) {
                w = (w == 7) ? 0 : w + 1;
            }
            var base = Tables.grid[0][w];
            // Rank 1 takes grid[0][w] directly, and rank 0 adds 7 (written 8 - 1) to the same
            // value.
            partnerTable[1][i] = base;
            partnerTable[0][i] = base + 8 - 1;
        }
        for (var i = 290; i <= 329; i++) {
            // Both ranks get -1, which format prints as an empty partner name and which
            // distanceTable does not use as an array index.
            partnerTable[0][i] = -1;
            partnerTable[1][i] = -1;
        }
        // w2 = (i - 330) % 8, the same column subcodeIndices uses. For example, 345 is
        // subcodeIndices[9][7] and gets w2 = 7.
        var w2 = 0;
        for (var i = 330; i <= 393; i++) {
            // Here rank 0 reads grid row 7 and rank 1 reads row 0 of the same column. The 34 to
            // 289 band uses row 0 for both ranks.
            partnerTable[0][i] = Tables.grid[7][w2];
            partnerTable[1][i] = Tables.grid[0][w2];
            w2 = (w2 + 1) % 8;
        }
    }

    /**
     * Group number per index. The values 8 to 15 tie 16 to 23 and every index from 34 up to one of
     * the group indices 8 to 15. Indices 24 to 33 map to 0, 2 or 3, the codeGroups row that
     * produces each of them.
     */
    public static final int[] groupTable = new int[394];

    static {
        groupTable[0] = 0;
        groupTable[1] = 1;
        groupTable[2] = 2;
        groupTable[3] = 3;
        groupTable[4] = 4;
        groupTable[5] = 5;
        groupTable[6] = 6;
        groupTable[7] = 7;
        groupTable[8] = 8;
        groupTable[9] = 9;
        groupTable[10] = 10;
        groupTable[11] = 11;
        groupTable[12] = 12;
        groupTable[13] = 13;
        groupTable[14] = 14;
        groupTable[15] = 15;
        // 16 to 23 map to 8 to 15, the inverse of subcodeOffsets.
        groupTable[16] = 8;
        groupTable[17] = 9;
        groupTable[18] = 10;
        groupTable[19] = 11;
        groupTable[20] = 12;
        groupTable[21] = 13;
        groupTable[22] = 14;
        groupTable[23] = 15;
        // 24 to 29 all come from codeGroups row 0, and 30 to 33 from rows 2 and 3.
        groupTable[24] = 0;
        groupTable[25] = 0;
        groupTable[26] = 0;
        groupTable[27] = 0;
        groupTable[28] = 0;
        groupTable[29] = 0;
        groupTable[30] = 2;
        groupTable[31] = 3;
        groupTable[32] = 2;
        groupTable[33] = 3;
        // The counter cycles through 8 to 15, so groupTable[i] = 8 + (i - 34) % 8, the g of
        // indexTable; 188 gets 10.
        var g = 8;
        for (var i = 34; i <= 289; i++) {
            groupTable[i] = g++;
            if (g > 15) {
                g = 8;
            }
        }
        // Runs of five give groupTable[i] = 8 + (i - 290) / 5. So 290 to 294 are group 8 and 325
        // to 329 group 15, the same blocks subcodeMap lists.
        var c = 0;
        var g2 = 8;
        for (var i = 290; i <= 329; i++) {
            groupTable[i] = g2;
            c++;
            if (c == 5) {
                c = 0;
                g2++;
            }
        }
        // Runs of eight give groupTable[i] = 8 + (i - 330) / 8, matching subcodeIndices; for
        // example, 345 is group 9.
        var c2 = 0;
        var g3 = 8;
        for (var i = 330; i <= 393; i++) {
            groupTable[i] = g3;
            c2++;
            if (c2 == 8) {
                c2 = 0;
                g3++;
            }
        }
    }

    /**
     * For 34 to 289 and 330 to 393, the absolute difference in Tables.coordinates between the rank
     * 0 partner and the rank 0 neighbour code of the index's group. 290 to 329 get 3333 and 0 to
     * 33 stay 0. This block must follow partnerTable and groupTable, which it reads.
     */
    public static final int[] distanceTable = new int[394];

    static {
        for (var i = 34; i <= 289; i++) {
            // The rank 0 partner; for 188 this is coordinates[grid[0][3] + 7].
            var s = Tables.coordinates[partnerTable[0][i]];
            // Looked up by group, not by the index itself; for 188 this is
            // StartPosition.neighbours[0][10].
            var o = Tables.coordinates[StartPosition.neighbours[0][groupTable[i]]];
            distanceTable[i] = Math.abs(o - s);
        }
        for (var i = 290; i <= 329; i++) {
            // The partner here is -1, which would throw as an array index, so this band gets the
            // fixed value 3333 instead of a computed distance.
            distanceTable[i] = 3333;
        }
        // Same formula as the first band, applied to 330 to 393, whose rank 0 partners come from
        // grid row 7.
        for (var i = 330; i <= 393; i++) {
            var s = Tables.coordinates[partnerTable[0][i]];
            var o = Tables.coordinates[StartPosition.neighbours[0][groupTable[i]]];
            distanceTable[i] = Math.abs(o - s);
        }
    }

    /**
     * Sixteen fixed indices, kept in the order written: 29, 1, 32, 33, then 4 to 7 and 16 to 23.
     */
    public static final int[] punctured = new int[]{29, 1, 32, 33, 4, 5, 6, 7, 16, 17, 18, 19, 20,
            21, 22, 23};
    /**
     * Lists of indices from 34 to 289, by rank, group 8 to 15 and slot 0 to 4. Slot 0 holds the
     * group's size 3 indices and slot 1 its size 2 indices, ordered by w. At rank 0, slot 2 holds
     * the size 4 indices with even w, slot 3 those with odd w, and slot 4 the size 5 indices. Slot
     * 5 and every row below 8 stay null.
     */
    public static final int[][][][] candidateLists = new int[2][16][6][];

    static {
        // Group 8 lists stop before w = 7, so 90, 154, 218 and 282 are absent. This matches the
        // empty neighborLists entry at 337.
        candidateLists[0][8][0] = new int[]{98, 106, 114, 122, 130, 138, 146};
        candidateLists[0][8][1] = new int[]{34, 42, 50, 58, 66, 74, 82};
        // Even w only: 162, 178, 194 and 210 are w = 0, 2, 4 and 6 of group 8, each 16 apart.
        candidateLists[0][8][2] = new int[]{162, 178, 194, 210};
        candidateLists[0][8][3] = new int[]{170, 186, 202};
        candidateLists[0][8][4] = new int[]{226, 234, 242, 250, 258, 266, 274};
    }

    static {
        candidateLists[0][9][0] = new int[]{99, 107, 115, 123, 131, 139, 147, 155};
        candidateLists[0][9][1] = new int[]{35, 43, 51, 59, 67, 75, 83, 91};
        candidateLists[0][9][2] = new int[]{163, 179, 195, 211};
        candidateLists[0][9][3] = new int[]{171, 187, 203, 219};
        candidateLists[0][9][4] = new int[]{227, 235, 243, 251, 259, 267, 275, 283};
    }

    static {
        candidateLists[0][10][0] = new int[]{100, 108, 116, 124, 132, 140, 148, 156};
        candidateLists[0][10][1] = new int[]{36, 44, 52, 60, 68, 76, 84, 92};
        candidateLists[0][10][2] = new int[]{164, 180, 196, 212};
        candidateLists[0][10][3] = new int[]{172, 188, 204, 220};
        candidateLists[0][10][4] = new int[]{228, 236, 244, 252, 260, 268, 276, 284};
    }

    static {
        candidateLists[0][11][0] = new int[]{101, 109, 117, 125, 133, 141, 149, 157};
        candidateLists[0][11][1] = new int[]{37, 45, 53, 61, 69, 77, 85, 93};
        candidateLists[0][11][2] = new int[]{165, 181, 197, 213};
        candidateLists[0][11][3] = new int[]{173, 189, 205, 221};
        candidateLists[0][11][4] = new int[]{229, 237, 245, 253, 261, 269, 277, 285};
    }

    static {
        candidateLists[0][12][0] = new int[]{102, 110, 118, 126, 134, 142, 150, 158};
        candidateLists[0][12][1] = new int[]{38, 46, 54, 62, 70, 78, 86, 94};
        candidateLists[0][12][2] = new int[]{166, 182, 198, 214};
        candidateLists[0][12][3] = new int[]{174, 190, 206, 222};
        candidateLists[0][12][4] = new int[]{230, 238, 246, 254, 262, 270, 278, 286};
    }

    static {
        candidateLists[0][13][0] = new int[]{103, 111, 119, 127, 135, 143, 151, 159};
        candidateLists[0][13][1] = new int[]{39, 47, 55, 63, 71, 79, 87, 95};
        candidateLists[0][13][2] = new int[]{167, 183, 199, 215};
        candidateLists[0][13][3] = new int[]{175, 191, 207, 223};
        candidateLists[0][13][4] = new int[]{231, 239, 247, 255, 263, 271, 279, 287};
    }

    static {
        candidateLists[0][14][0] = new int[]{104, 112, 120, 128, 136, 144, 152, 160};
        candidateLists[0][14][1] = new int[]{40, 48, 56, 64, 72, 80, 88, 96};
        candidateLists[0][14][2] = new int[]{168, 184, 200, 216};
        candidateLists[0][14][3] = new int[]{176, 192, 208, 224};
        candidateLists[0][14][4] = new int[]{232, 240, 248, 256, 264, 272, 280, 288};
    }

    static {
        // Group 15 lists start at w = 1, so 41, 105, 169 and 233 are absent. This matches the
        // empty neighborLists entry at 386.
        candidateLists[0][15][0] = new int[]{113, 121, 129, 137, 145, 153, 161};
        candidateLists[0][15][1] = new int[]{49, 57, 65, 73, 81, 89, 97};
        candidateLists[0][15][2] = new int[]{185, 201, 217};
        candidateLists[0][15][3] = new int[]{177, 193, 209, 225};
        candidateLists[0][15][4] = new int[]{241, 249, 257, 265, 273, 281, 289};
    }

    static {
        // Rank 1 reuses the rank 0 arrays by reference instead of copying them, with slots 2 and 3
        // swapped: at rank 1, slot 2 holds the odd-w list and slot 3 the even-w list. Writing an
        // element through either rank changes what both see.
        for (var i = 8; i <= 15; i++) {
            candidateLists[1][i][0] = candidateLists[0][i][0];
            candidateLists[1][i][1] = candidateLists[0][i][1];
            candidateLists[1][i][4] = candidateLists[0][i][4];
            candidateLists[1][i][2] = candidateLists[0][i][3];
            candidateLists[1][i][3] = candidateLists[0][i][2];
        }
    }

    /**
     * Per rank and index, the indices that one index lists as its parts. The six fixedIndices list
     * their single-key indices. Each of 330 to 393 except 337 and 386 lists the four indices from
     * 34 to 289 with its group and w, largest size first. The rest hold empty lists, except 290 to
     * 329, which no assignment reaches and which therefore stay null.
     */
    public static final int[][][] neighborLists = new int[2][394][];

    static {
        // The body runs once per rank and creates new arrays each time, so both ranks get equal
        // contents in separate array objects.
        for (var r = 0; r <= 1; r++) {
            for (var i = 0; i <= 289; i++) {
                // The six fixedIndices are skipped here because the assignments right after the
                // loop set their lists; every other index below 290 gets IntArrays.EMPTY_INTS.
                if (i < 34) {
                    switch (i) {
                        case 26:
                        case 29:
                        case 28:
                        case 27:
                        case 32:
                        case 33:
                            break;
                        default:
                            neighborLists[r][i] = IntArrays.EMPTY_INTS;
                    }
                } else {
                    neighborLists[r][i] = IntArrays.EMPTY_INTS;
                }
            }
            // 26 is codeGroups[0][5]. Column 5 is bits 1 and 4, whose single-bit indices are 0 and
            // 24.
            neighborLists[r][26] = new int[]{0, 24};
            neighborLists[r][29] = new int[]{0, 24, 25};
            neighborLists[r][28] = new int[]{24, 25};
            neighborLists[r][27] = new int[]{0, 25};
            // 32 is codeGroups[2][5], where bit 1 gives 2 and bit 4 gives 30. Likewise 33 lists
            // codeGroups[3][1] = 3 and codeGroups[3][2] = 31.
            neighborLists[r][32] = new int[]{2, 30};
            neighborLists[r][33] = new int[]{3, 31};
            // 330 is subcodeIndices[8][0], and its list is indexTable[8][0] at k = 5, 4, 3, 2:
            // 226, 162, 98, 34.
            neighborLists[r][330] = new int[]{226, 162, 98, 34};
            neighborLists[r][331] = new int[]{234, 170, 106, 42};
            neighborLists[r][332] = new int[]{242, 178, 114, 50};
            neighborLists[r][333] = new int[]{250, 186, 122, 58};
            neighborLists[r][334] = new int[]{258, 194, 130, 66};
            neighborLists[r][335] = new int[]{266, 202, 138, 74};
            neighborLists[r][336] = new int[]{274, 210, 146, 82};
            // 337 (group 8, w = 7) and, further down, 386 (group 15, w = 0) get empty lists, at
            // the same positions that candidateLists leaves out.
            neighborLists[r][337] = IntArrays.EMPTY_INTS;
            neighborLists[r][338] = new int[]{227, 163, 99, 35};
            neighborLists[r][339] = new int[]{235, 171, 107, 43};
            neighborLists[r][340] = new int[]{243, 179, 115, 51};
            neighborLists[r][341] = new int[]{251, 187, 123, 59};
            neighborLists[r][342] = new int[]{259, 195, 131, 67};
            neighborLists[r][343] = new int[]{267, 203, 139, 75};
            neighborLists[r][344] = new int[]{275, 211, 147, 83};
            neighborLists[r][345] = new int[]{283, 219, 155, 91};
            neighborLists[r][346] = new int[]{228, 164, 100, 36};
            neighborLists[r][347] = new int[]{236, 172, 108, 44};
            neighborLists[r][348] = new int[]{244, 180, 116, 52};
            neighborLists[r][349] = new int[]{252, 188, 124, 60};
            neighborLists[r][350] = new int[]{260, 196, 132, 68};
            neighborLists[r][351] = new int[]{268, 204, 140, 76};
            neighborLists[r][352] = new int[]{276, 212, 148, 84};
            neighborLists[r][353] = new int[]{284, 220, 156, 92};
            neighborLists[r][354] = new int[]{229, 165, 101, 37};
            neighborLists[r][355] = new int[]{237, 173, 109, 45};
            neighborLists[r][356] = new int[]{245, 181, 117, 53};
            neighborLists[r][357] = new int[]{253, 189, 125, 61};
            neighborLists[r][358] = new int[]{261, 197, 133, 69};
            neighborLists[r][359] = new int[]{269, 205, 141, 77};
            neighborLists[r][360] = new int[]{277, 213, 149, 85};
            neighborLists[r][361] = new int[]{285, 221, 157, 93};
            neighborLists[r][362] = new int[]{230, 166, 102, 38};
            neighborLists[r][363] = new int[]{238, 174, 110, 46};
            neighborLists[r][364] = new int[]{246, 182, 118, 54};
            neighborLists[r][365] = new int[]{254, 190, 126, 62};
            neighborLists[r][366] = new int[]{262, 198, 134, 70};
            neighborLists[r][367] = new int[]{270, 206, 142, 78};
            neighborLists[r][368] = new int[]{278, 214, 150, 86};
            neighborLists[r][369] = new int[]{286, 222, 158, 94};
            neighborLists[r][370] = new int[]{231, 167, 103, 39};
            neighborLists[r][371] = new int[]{239, 175, 111, 47};
            neighborLists[r][372] = new int[]{247, 183, 119, 55};
            neighborLists[r][373] = new int[]{255, 191, 127, 63};
            neighborLists[r][374] = new int[]{263, 199, 135, 71};
            neighborLists[r][375] = new int[]{271, 207, 143, 79};
            neighborLists[r][376] = new int[]{279, 215, 151, 87};
            neighborLists[r][377] = new int[]{287, 223, 159, 95};
            neighborLists[r][378] = new int[]{232, 168, 104, 40};
            neighborLists[r][379] = new int[]{240, 176, 112, 48};
            neighborLists[r][380] = new int[]{248, 184, 120, 56};
            neighborLists[r][381] = new int[]{256, 192, 128, 64};
            neighborLists[r][382] = new int[]{264, 200, 136, 72};
            neighborLists[r][383] = new int[]{272, 208, 144, 80};
            neighborLists[r][384] = new int[]{280, 216, 152, 88};
            neighborLists[r][385] = new int[]{288, 224, 160, 96};
            neighborLists[r][386] = IntArrays.EMPTY_INTS;
            neighborLists[r][387] = new int[]{241, 177, 113, 49};
            neighborLists[r][388] = new int[]{249, 185, 121, 57};
            neighborLists[r][389] = new int[]{257, 193, 129, 65};
            neighborLists[r][390] = new int[]{265, 201, 137, 73};
            neighborLists[r][391] = new int[]{273, 209, 145, 81};
            neighborLists[r][392] = new int[]{281, 217, 153, 89};
            neighborLists[r][393] = new int[]{289, 225, 161, 97};
        }
    }

    /**
     * Symmetric 394 by 394 table of 155,236 ints, filled once during class initialization. For a
     * related pair of indices, the entry is an index both are tied to, as the examples below
     * trace; -3 marks every other pair.
     */
    public static final int[][] adjacency = new int[394][394];

    static {
        for (final var row : adjacency) {
            // -3 lies outside 0 to 393, so it cannot be mistaken for an index.
            Arrays.fill(row, -3);
        }
        for (var i = 0; i <= 393; i++) {
            // Each index is related to itself, with itself as the entry.
            adjacency[i][i] = i;
        }
        // For 24 to 29 and 0, the entry is the single-key index that the two neighborLists sets
        // share: 0 is in the sets of 26, 27 and 29, 24 in those of 26, 28 and 29, and 25 in those
        // of 27, 28 and 29.
        adjacency[0][26] = 0;
        adjacency[0][27] = 0;
        adjacency[0][29] = 0;
        adjacency[24][26] = 24;
        adjacency[24][28] = 24;
        adjacency[24][29] = 24;
        adjacency[25][27] = 25;
        adjacency[25][28] = 25;
        adjacency[25][29] = 25;
        // 29 = {0, 24, 25} contains each single-key index, so its entry with 0, 24 or 25 is that
        // index.
        adjacency[29][0] = 0;
        adjacency[29][25] = 25;
        adjacency[29][24] = 24;
        // The sets of 26, 27 and 28 each lie inside 29's set, so 29 paired with any of them gives
        // that index itself.
        adjacency[29][26] = 26;
        adjacency[29][28] = 28;
        adjacency[29][27] = 27;
        adjacency[26][29] = 26;
        adjacency[26][0] = 0;
        adjacency[26][24] = 24;
        // 26 = {0, 24} and 28 = {24, 25} share only 24, so the entry is 24. 26 and 27 share 0, and
        // 27 and 28 share 25.
        adjacency[26][28] = 24;
        adjacency[26][27] = 0;
        adjacency[27][29] = 27;
        adjacency[27][0] = 0;
        adjacency[27][25] = 25;
        adjacency[27][26] = 0;
        adjacency[27][28] = 25;
        adjacency[28][29] = 28;
        adjacency[28][0] = 0;
        adjacency[28][25] = 25;
        adjacency[28][26] = 24;
        adjacency[28][27] = 25;
        // The groups 2, 30, 32 and 3, 31, 33 follow the same rule with 32 = {2, 30} and 33 = {3,
        // 31}.
        adjacency[2][32] = 2;
        adjacency[32][2] = 2;
        adjacency[30][32] = 30;
        adjacency[32][30] = 30;
        adjacency[31][33] = 31;
        adjacency[33][31] = 31;
        adjacency[3][33] = 3;
        adjacency[33][31] = 3;
        // Index 16 pairs with every index whose groupTable value is 8: 8 itself, 330 to 337, 290
        // to 294 and the 32 indices 34 + 8n up to 282. Each entry is the other index.
        adjacency[16][8] = 8;
        adjacency[16][330] = 330;
        adjacency[16][331] = 331;
        adjacency[16][332] = 332;
        adjacency[16][333] = 333;
        adjacency[16][334] = 334;
        adjacency[16][335] = 335;
        adjacency[16][336] = 336;
        adjacency[16][337] = 337;
        adjacency[16][290] = 290;
        adjacency[16][291] = 291;
        adjacency[16][292] = 292;
        adjacency[16][293] = 293;
        adjacency[16][294] = 294;
        adjacency[16][34] = 34;
        adjacency[16][98] = 98;
        adjacency[16][162] = 162;
        adjacency[16][226] = 226;
        adjacency[16][42] = 42;
        adjacency[16][106] = 106;
        adjacency[16][170] = 170;
        adjacency[16][234] = 234;
        adjacency[16][50] = 50;
        adjacency[16][114] = 114;
        adjacency[16][178] = 178;
        adjacency[16][242] = 242;
        adjacency[16][58] = 58;
        adjacency[16][122] = 122;
        adjacency[16][186] = 186;
        adjacency[16][250] = 250;
        adjacency[16][66] = 66;
        adjacency[16][130] = 130;
        adjacency[16][194] = 194;
        adjacency[16][258] = 258;
        adjacency[16][74] = 74;
        adjacency[16][138] = 138;
        adjacency[16][202] = 202;
        adjacency[16][266] = 266;
        adjacency[16][82] = 82;
        adjacency[16][146] = 146;
        adjacency[16][210] = 210;
        adjacency[16][274] = 274;
        adjacency[16][90] = 90;
        adjacency[16][154] = 154;
        adjacency[16][218] = 218;
        adjacency[16][282] = 282;
        // Each of 330 to 337 pairs with indexTable[8][w][2..5] for its own w, with the other index
        // as the entry. For 330 these are 34, 98, 162 and 226.
        adjacency[330][34] = 34;
        adjacency[330][98] = 98;
        adjacency[330][162] = 162;
        adjacency[330][226] = 226;
        adjacency[331][42] = 42;
        adjacency[331][106] = 106;
        adjacency[331][170] = 170;
        adjacency[331][234] = 234;
        adjacency[332][50] = 50;
        adjacency[332][114] = 114;
        adjacency[332][178] = 178;
        adjacency[332][242] = 242;
        adjacency[333][58] = 58;
        adjacency[333][122] = 122;
        adjacency[333][186] = 186;
        adjacency[333][250] = 250;
        adjacency[334][66] = 66;
        adjacency[334][130] = 130;
        adjacency[334][194] = 194;
        adjacency[334][258] = 258;
        adjacency[335][74] = 74;
        adjacency[335][138] = 138;
        adjacency[335][202] = 202;
        adjacency[335][266] = 266;
        adjacency[336][82] = 82;
        adjacency[336][146] = 146;
        adjacency[336][210] = 210;
        adjacency[336][274] = 274;
        adjacency[337][90] = 90;
        adjacency[337][154] = 154;
        adjacency[337][218] = 218;
        adjacency[337][282] = 282;
        // Pairs of a 33x index with 290 to 294 give the 33x index's member whose blockSize matches
        // the 29x index. 290 (size 2) gives 34, 291 (size 3) gives 98, 292 and 293 (size 4) both
        // give 162, and 294 (size 5) gives 226.
        adjacency[330][290] = 34;
        adjacency[330][291] = 98;
        adjacency[330][292] = 162;
        adjacency[330][293] = 162;
        adjacency[330][294] = 226;
        adjacency[331][290] = 42;
        adjacency[331][291] = 106;
        adjacency[331][292] = 170;
        adjacency[331][293] = 170;
        adjacency[331][294] = 234;
        adjacency[332][290] = 50;
        adjacency[332][291] = 114;
        adjacency[332][292] = 178;
        adjacency[332][293] = 178;
        adjacency[332][294] = 242;
        adjacency[333][290] = 58;
        adjacency[333][291] = 122;
        adjacency[333][292] = 186;
        adjacency[333][293] = 186;
        adjacency[333][294] = 250;
        adjacency[334][290] = 66;
        adjacency[334][291] = 130;
        adjacency[334][292] = 194;
        adjacency[334][293] = 194;
        adjacency[334][294] = 258;
        adjacency[335][290] = 74;
        adjacency[335][291] = 138;
        adjacency[335][292] = 202;
        adjacency[335][293] = 202;
        adjacency[335][294] = 266;
        adjacency[336][290] = 82;
        adjacency[336][291] = 146;
        adjacency[336][292] = 210;
        adjacency[336][293] = 210;
        adjacency[336][294] = 274;
        adjacency[337][290] = 90;
        adjacency[337][291] = 154;
        adjacency[337][292] = 218;
        adjacency[337][293] = 218;
        adjacency[337][294] = 282;
        // Each of 290 to 294 pairs with the eight group 8 indices of its own size: 290 with 34,
        // 42, and so on up to 90, all size 2. 292 and 293 share the size 4 set.
        adjacency[290][34] = 34;
        adjacency[290][42] = 42;
        adjacency[290][50] = 50;
        adjacency[290][58] = 58;
        adjacency[290][66] = 66;
        adjacency[290][74] = 74;
        adjacency[290][82] = 82;
        adjacency[290][90] = 90;
        adjacency[291][98] = 98;
        adjacency[291][106] = 106;
        adjacency[291][114] = 114;
        adjacency[291][122] = 122;
        adjacency[291][130] = 130;
        adjacency[291][138] = 138;
        adjacency[291][146] = 146;
        adjacency[291][154] = 154;
        adjacency[292][162] = 162;
        adjacency[292][170] = 170;
        adjacency[292][178] = 178;
        adjacency[292][186] = 186;
        adjacency[292][194] = 194;
        adjacency[292][202] = 202;
        adjacency[292][210] = 210;
        adjacency[292][218] = 218;
        adjacency[293][162] = 162;
        adjacency[293][170] = 170;
        adjacency[293][178] = 178;
        adjacency[293][186] = 186;
        adjacency[293][194] = 194;
        adjacency[293][202] = 202;
        adjacency[293][210] = 210;
        adjacency[293][218] = 218;
        adjacency[294][226] = 226;
        adjacency[294][234] = 234;
        adjacency[294][242] = 242;
        adjacency[294][250] = 250;
        adjacency[294][258] = 258;
        adjacency[294][266] = 266;
        adjacency[294][274] = 274;
        adjacency[294][282] = 282;
        // Index 17 and group 9 repeat the group 8 pattern with every index shifted: the 34 to 289
        // indices by 1, the 29x indices by 5 and the 33x indices by 8. The blocks that follow do
        // the same for groups 10 to 15, up to index 23.
        adjacency[17][9] = 9;
        adjacency[17][338] = 338;
        adjacency[17][339] = 339;
        adjacency[17][340] = 340;
        adjacency[17][341] = 341;
        adjacency[17][342] = 342;
        adjacency[17][343] = 343;
        adjacency[17][344] = 344;
        adjacency[17][345] = 345;
        adjacency[17][295] = 295;
        adjacency[17][296] = 296;
        adjacency[17][297] = 297;
        adjacency[17][298] = 298;
        adjacency[17][299] = 299;
        adjacency[17][35] = 35;
        adjacency[17][99] = 99;
        adjacency[17][163] = 163;
        adjacency[17][227] = 227;
        adjacency[17][43] = 43;
        adjacency[17][107] = 107;
        adjacency[17][171] = 171;
        adjacency[17][235] = 235;
        adjacency[17][51] = 51;
        adjacency[17][115] = 115;
        adjacency[17][179] = 179;
        adjacency[17][243] = 243;
        adjacency[17][59] = 59;
        adjacency[17][123] = 123;
        adjacency[17][187] = 187;
        adjacency[17][251] = 251;
        adjacency[17][67] = 67;
        adjacency[17][131] = 131;
        adjacency[17][195] = 195;
        adjacency[17][259] = 259;
        adjacency[17][75] = 75;
        adjacency[17][139] = 139;
        adjacency[17][203] = 203;
        adjacency[17][267] = 267;
        adjacency[17][83] = 83;
        adjacency[17][147] = 147;
        adjacency[17][211] = 211;
        adjacency[17][275] = 275;
        adjacency[17][91] = 91;
        adjacency[17][155] = 155;
        adjacency[17][219] = 219;
        adjacency[17][283] = 283;
        adjacency[338][35] = 35;
        adjacency[338][99] = 99;
        adjacency[338][163] = 163;
        adjacency[338][227] = 227;
        adjacency[339][43] = 43;
        adjacency[339][107] = 107;
        adjacency[339][171] = 171;
        adjacency[339][235] = 235;
        adjacency[340][51] = 51;
        adjacency[340][115] = 115;
        adjacency[340][179] = 179;
        adjacency[340][243] = 243;
        adjacency[341][59] = 59;
        adjacency[341][123] = 123;
        adjacency[341][187] = 187;
        adjacency[341][251] = 251;
        adjacency[342][67] = 67;
        adjacency[342][131] = 131;
        adjacency[342][195] = 195;
        adjacency[342][259] = 259;
        adjacency[343][75] = 75;
        adjacency[343][139] = 139;
        adjacency[343][203] = 203;
        adjacency[343][267] = 267;
        adjacency[344][83] = 83;
        adjacency[344][147] = 147;
        adjacency[344][211] = 211;
        adjacency[344][275] = 275;
        adjacency[345][91] = 91;
        adjacency[345][155] = 155;
        adjacency[345][219] = 219;
        adjacency[345][283] = 283;
        adjacency[338][295] = 35;
        adjacency[338][296] = 99;
        adjacency[338][297] = 163;
        adjacency[338][298] = 163;
        adjacency[338][299] = 227;
        adjacency[339][295] = 43;
        adjacency[339][296] = 107;
        adjacency[339][297] = 171;
        adjacency[339][298] = 171;
        adjacency[339][299] = 235;
        adjacency[340][295] = 51;
        adjacency[340][296] = 115;
        adjacency[340][297] = 179;
        adjacency[340][298] = 179;
        adjacency[340][299] = 243;
        adjacency[341][295] = 59;
        adjacency[341][296] = 123;
        adjacency[341][297] = 187;
        adjacency[341][298] = 187;
        adjacency[341][299] = 251;
        adjacency[342][295] = 67;
        adjacency[342][296] = 131;
        adjacency[342][297] = 195;
        adjacency[342][298] = 195;
        adjacency[342][299] = 259;
        adjacency[343][295] = 75;
        adjacency[343][296] = 139;
        adjacency[343][297] = 203;
        adjacency[343][298] = 203;
        adjacency[343][299] = 267;
        adjacency[344][295] = 83;
        adjacency[344][296] = 147;
        adjacency[344][297] = 211;
        adjacency[344][298] = 211;
        adjacency[344][299] = 275;
        adjacency[345][295] = 91;
        adjacency[345][296] = 155;
        adjacency[345][297] = 219;
        adjacency[345][298] = 219;
        adjacency[345][299] = 283;
        adjacency[295][35] = 35;
        adjacency[295][43] = 43;
        adjacency[295][51] = 51;
        adjacency[295][59] = 59;
        adjacency[295][67] = 67;
        adjacency[295][75] = 75;
        adjacency[295][83] = 83;
        adjacency[295][91] = 91;
        adjacency[296][99] = 99;
        adjacency[296][107] = 107;
        adjacency[296][115] = 115;
        adjacency[296][123] = 123;
        adjacency[296][131] = 131;
        adjacency[296][139] = 139;
        adjacency[296][147] = 147;
        adjacency[296][155] = 155;
        adjacency[297][163] = 163;
        adjacency[297][171] = 171;
        adjacency[297][179] = 179;
        adjacency[297][187] = 187;
        adjacency[297][195] = 195;
        adjacency[297][203] = 203;
        adjacency[297][211] = 211;
        adjacency[297][219] = 219;
        adjacency[298][163] = 163;
        adjacency[298][171] = 171;
        adjacency[298][179] = 179;
        adjacency[298][187] = 187;
        adjacency[298][195] = 195;
        adjacency[298][203] = 203;
        adjacency[298][211] = 211;
        adjacency[298][219] = 219;
        adjacency[299][227] = 227;
        adjacency[299][235] = 235;
        adjacency[299][243] = 243;
        adjacency[299][251] = 251;
        adjacency[299][259] = 259;
        adjacency[299][267] = 267;
        adjacency[299][275] = 275;
        adjacency[299][283] = 283;
        adjacency[18][10] = 10;
        adjacency[18][346] = 346;
        adjacency[18][347] = 347;
        adjacency[18][348] = 348;
        adjacency[18][349] = 349;
        adjacency[18][350] = 350;
        adjacency[18][351] = 351;
        adjacency[18][352] = 352;
        adjacency[18][353] = 353;
        adjacency[18][300] = 300;
        adjacency[18][301] = 301;
        adjacency[18][302] = 302;
        adjacency[18][303] = 303;
        adjacency[18][304] = 304;
        adjacency[18][36] = 36;
        adjacency[18][100] = 100;
        adjacency[18][164] = 164;
        adjacency[18][228] = 228;
        adjacency[18][44] = 44;
        adjacency[18][108] = 108;
        adjacency[18][172] = 172;
        adjacency[18][236] = 236;
        adjacency[18][52] = 52;
        adjacency[18][116] = 116;
        adjacency[18][180] = 180;
        adjacency[18][244] = 244;
        adjacency[18][60] = 60;
        adjacency[18][124] = 124;
        adjacency[18][188] = 188;
        adjacency[18][252] = 252;
        adjacency[18][68] = 68;
        adjacency[18][132] = 132;
        adjacency[18][196] = 196;
        adjacency[18][260] = 260;
        adjacency[18][76] = 76;
        adjacency[18][140] = 140;
        adjacency[18][204] = 204;
        adjacency[18][268] = 268;
        adjacency[18][84] = 84;
        adjacency[18][148] = 148;
        adjacency[18][212] = 212;
        adjacency[18][276] = 276;
        adjacency[18][92] = 92;
        adjacency[18][156] = 156;
        adjacency[18][220] = 220;
        adjacency[18][284] = 284;
        adjacency[346][36] = 36;
        adjacency[346][100] = 100;
        adjacency[346][164] = 164;
        adjacency[346][228] = 228;
        adjacency[347][44] = 44;
        adjacency[347][108] = 108;
        adjacency[347][172] = 172;
        adjacency[347][236] = 236;
        adjacency[348][52] = 52;
        adjacency[348][116] = 116;
        adjacency[348][180] = 180;
        adjacency[348][244] = 244;
        adjacency[349][60] = 60;
        adjacency[349][124] = 124;
        adjacency[349][188] = 188;
        adjacency[349][252] = 252;
        adjacency[350][68] = 68;
        adjacency[350][132] = 132;
        adjacency[350][196] = 196;
        adjacency[350][260] = 260;
        adjacency[351][76] = 76;
        adjacency[351][140] = 140;
        adjacency[351][204] = 204;
        adjacency[351][268] = 268;
        adjacency[352][84] = 84;
        adjacency[352][148] = 148;
        adjacency[352][212] = 212;
        adjacency[352][276] = 276;
        adjacency[353][92] = 92;
        adjacency[353][156] = 156;
        adjacency[353][220] = 220;
        adjacency[353][284] = 284;
        adjacency[346][300] = 36;
        adjacency[346][301] = 100;
        adjacency[346][302] = 164;
        adjacency[346][303] = 164;
        adjacency[346][304] = 228;
        adjacency[347][300] = 44;
        adjacency[347][301] = 108;
        adjacency[347][302] = 172;
        adjacency[347][303] = 172;
        adjacency[347][304] = 236;
        adjacency[348][300] = 52;
        adjacency[348][301] = 116;
        adjacency[348][302] = 180;
        adjacency[348][303] = 180;
        adjacency[348][304] = 244;
        adjacency[349][300] = 60;
        adjacency[349][301] = 124;
        adjacency[349][302] = 188;
        adjacency[349][303] = 188;
        adjacency[349][304] = 252;
        adjacency[350][300] = 68;
        adjacency[350][301] = 132;
        adjacency[350][302] = 196;
        adjacency[350][303] = 196;
        adjacency[350][304] = 260;
        adjacency[351][300] = 76;
        adjacency[351][301] = 140;
        adjacency[351][302] = 204;
        adjacency[351][303] = 204;
        adjacency[351][304] = 268;
        adjacency[352][300] = 84;
        adjacency[352][301] = 148;
        adjacency[352][302] = 212;
        adjacency[352][303] = 212;
        adjacency[352][304] = 276;
        adjacency[353][300] = 92;
        adjacency[353][301] = 156;
        adjacency[353][302] = 220;
        adjacency[353][303] = 220;
        adjacency[353][304] = 284;
        adjacency[300][36] = 36;
        adjacency[300][44] = 44;
        adjacency[300][52] = 52;
        adjacency[300][60] = 60;
        adjacency[300][68] = 68;
        adjacency[300][76] = 76;
        adjacency[300][84] = 84;
        adjacency[300][92] = 92;
        adjacency[301][100] = 100;
        adjacency[301][108] = 108;
        adjacency[301][116] = 116;
        adjacency[301][124] = 124;
        adjacency[301][132] = 132;
        adjacency[301][140] = 140;
        adjacency[301][148] = 148;
        adjacency[301][156] = 156;
        adjacency[302][164] = 164;
        adjacency[302][172] = 172;
        adjacency[302][180] = 180;
        adjacency[302][188] = 188;
        adjacency[302][196] = 196;
        adjacency[302][204] = 204;
        adjacency[302][212] = 212;
        adjacency[302][220] = 220;
        adjacency[303][164] = 164;
        adjacency[303][172] = 172;
        adjacency[303][180] = 180;
        adjacency[303][188] = 188;
        adjacency[303][196] = 196;
        adjacency[303][204] = 204;
        adjacency[303][212] = 212;
        adjacency[303][220] = 220;
        adjacency[304][228] = 228;
        adjacency[304][236] = 236;
        adjacency[304][244] = 244;
        adjacency[304][252] = 252;
        adjacency[304][260] = 260;
        adjacency[304][268] = 268;
        adjacency[304][276] = 276;
        adjacency[304][284] = 284;
        adjacency[19][11] = 11;
        adjacency[19][354] = 354;
        adjacency[19][355] = 355;
        adjacency[19][356] = 356;
        adjacency[19][357] = 357;
        adjacency[19][358] = 358;
        adjacency[19][359] = 359;
        adjacency[19][360] = 360;
        adjacency[19][361] = 361;
        adjacency[19][305] = 305;
        adjacency[19][306] = 306;
        adjacency[19][307] = 307;
        adjacency[19][308] = 308;
        adjacency[19][309] = 309;
        adjacency[19][37] = 37;
        adjacency[19][101] = 101;
        adjacency[19][165] = 165;
        adjacency[19][229] = 229;
        adjacency[19][45] = 45;
        adjacency[19][109] = 109;
        adjacency[19][173] = 173;
        adjacency[19][237] = 237;
        adjacency[19][53] = 53;
        adjacency[19][117] = 117;
        adjacency[19][181] = 181;
        adjacency[19][245] = 245;
        adjacency[19][61] = 61;
        adjacency[19][125] = 125;
        adjacency[19][189] = 189;
        adjacency[19][253] = 253;
        adjacency[19][69] = 69;
        adjacency[19][133] = 133;
        adjacency[19][197] = 197;
        adjacency[19][261] = 261;
        adjacency[19][77] = 77;
        adjacency[19][141] = 141;
        adjacency[19][205] = 205;
        adjacency[19][269] = 269;
        adjacency[19][85] = 85;
        adjacency[19][149] = 149;
        adjacency[19][213] = 213;
        adjacency[19][277] = 277;
        adjacency[19][93] = 93;
        adjacency[19][157] = 157;
        adjacency[19][221] = 221;
        adjacency[19][285] = 285;
        adjacency[354][37] = 37;
        adjacency[354][101] = 101;
        adjacency[354][165] = 165;
        adjacency[354][229] = 229;
        adjacency[355][45] = 45;
        adjacency[355][109] = 109;
        adjacency[355][173] = 173;
        adjacency[355][237] = 237;
        adjacency[356][53] = 53;
        adjacency[356][117] = 117;
        adjacency[356][181] = 181;
        adjacency[356][245] = 245;
        adjacency[357][61] = 61;
        adjacency[357][125] = 125;
        adjacency[357][189] = 189;
        adjacency[357][253] = 253;
        adjacency[358][69] = 69;
        adjacency[358][133] = 133;
        adjacency[358][197] = 197;
        adjacency[358][261] = 261;
        adjacency[359][77] = 77;
        adjacency[359][141] = 141;
        adjacency[359][205] = 205;
        adjacency[359][269] = 269;
        adjacency[360][85] = 85;
        adjacency[360][149] = 149;
        adjacency[360][213] = 213;
        adjacency[360][277] = 277;
        adjacency[361][93] = 93;
        adjacency[361][157] = 157;
        adjacency[361][221] = 221;
        adjacency[361][285] = 285;
        adjacency[354][305] = 37;
        adjacency[354][306] = 101;
        adjacency[354][307] = 165;
        adjacency[354][308] = 165;
        adjacency[354][309] = 229;
        adjacency[355][305] = 45;
        adjacency[355][306] = 109;
        adjacency[355][307] = 173;
        adjacency[355][308] = 173;
        adjacency[355][309] = 237;
        adjacency[356][305] = 53;
        adjacency[356][306] = 117;
        adjacency[356][307] = 181;
        adjacency[356][308] = 181;
        adjacency[356][309] = 245;
        adjacency[357][305] = 61;
        adjacency[357][306] = 125;
        adjacency[357][307] = 189;
        adjacency[357][308] = 189;
        adjacency[357][309] = 253;
        adjacency[358][305] = 69;
        adjacency[358][306] = 133;
        adjacency[358][307] = 197;
        adjacency[358][308] = 197;
        adjacency[358][309] = 261;
        adjacency[359][305] = 77;
        adjacency[359][306] = 141;
        adjacency[359][307] = 205;
        adjacency[359][308] = 205;
        adjacency[359][309] = 269;
        adjacency[360][305] = 85;
        adjacency[360][306] = 149;
        adjacency[360][307] = 213;
        adjacency[360][308] = 213;
        adjacency[360][309] = 277;
        adjacency[361][305] = 93;
        adjacency[361][306] = 157;
        adjacency[361][307] = 221;
        adjacency[361][308] = 221;
        adjacency[361][309] = 285;
        adjacency[305][37] = 37;
        adjacency[305][45] = 45;
        adjacency[305][53] = 53;
        adjacency[305][61] = 61;
        adjacency[305][69] = 69;
        adjacency[305][77] = 77;
        adjacency[305][85] = 85;
        adjacency[305][93] = 93;
        adjacency[306][101] = 101;
        adjacency[306][109] = 109;
        adjacency[306][117] = 117;
        adjacency[306][125] = 125;
        adjacency[306][133] = 133;
        adjacency[306][141] = 141;
        adjacency[306][149] = 149;
        adjacency[306][157] = 157;
        adjacency[307][165] = 165;
        adjacency[307][173] = 173;
        adjacency[307][181] = 181;
        adjacency[307][189] = 189;
        adjacency[307][197] = 197;
        adjacency[307][205] = 205;
        adjacency[307][213] = 213;
        adjacency[307][221] = 221;
        adjacency[308][165] = 165;
        adjacency[308][173] = 173;
        adjacency[308][181] = 181;
        adjacency[308][189] = 189;
        adjacency[308][197] = 197;
        adjacency[308][205] = 205;
        adjacency[308][213] = 213;
        adjacency[308][221] = 221;
        adjacency[309][229] = 229;
        adjacency[309][237] = 237;
        adjacency[309][245] = 245;
        adjacency[309][253] = 253;
        adjacency[309][261] = 261;
        adjacency[309][269] = 269;
        adjacency[309][277] = 277;
        adjacency[309][285] = 285;
        adjacency[20][12] = 12;
        adjacency[20][362] = 362;
        adjacency[20][363] = 363;
        adjacency[20][364] = 364;
        adjacency[20][365] = 365;
        adjacency[20][366] = 366;
        adjacency[20][367] = 367;
        adjacency[20][368] = 368;
        adjacency[20][369] = 369;
        adjacency[20][310] = 310;
        adjacency[20][311] = 311;
        adjacency[20][312] = 312;
        adjacency[20][313] = 313;
        adjacency[20][314] = 314;
        adjacency[20][38] = 38;
        adjacency[20][102] = 102;
        adjacency[20][166] = 166;
        adjacency[20][230] = 230;
        adjacency[20][46] = 46;
        adjacency[20][110] = 110;
        adjacency[20][174] = 174;
        adjacency[20][238] = 238;
        adjacency[20][54] = 54;
        adjacency[20][118] = 118;
        adjacency[20][182] = 182;
        adjacency[20][246] = 246;
        adjacency[20][62] = 62;
        adjacency[20][126] = 126;
        adjacency[20][190] = 190;
        adjacency[20][254] = 254;
        adjacency[20][70] = 70;
        adjacency[20][134] = 134;
        adjacency[20][198] = 198;
        adjacency[20][262] = 262;
        adjacency[20][78] = 78;
        adjacency[20][142] = 142;
        adjacency[20][206] = 206;
        adjacency[20][270] = 270;
        adjacency[20][86] = 86;
        adjacency[20][150] = 150;
        adjacency[20][214] = 214;
        adjacency[20][278] = 278;
        adjacency[20][94] = 94;
        adjacency[20][158] = 158;
        adjacency[20][222] = 222;
        adjacency[20][286] = 286;
        adjacency[362][38] = 38;
        adjacency[362][102] = 102;
        adjacency[362][166] = 166;
        adjacency[362][230] = 230;
        adjacency[363][46] = 46;
        adjacency[363][110] = 110;
        adjacency[363][174] = 174;
        adjacency[363][238] = 238;
        adjacency[364][54] = 54;
        adjacency[364][118] = 118;
        adjacency[364][182] = 182;
        adjacency[364][246] = 246;
        adjacency[365][62] = 62;
        adjacency[365][126] = 126;
        adjacency[365][190] = 190;
        adjacency[365][254] = 254;
        adjacency[366][70] = 70;
        adjacency[366][134] = 134;
        adjacency[366][198] = 198;
        adjacency[366][262] = 262;
        adjacency[367][78] = 78;
        adjacency[367][142] = 142;
        adjacency[367][206] = 206;
        adjacency[367][270] = 270;
        adjacency[368][86] = 86;
        adjacency[368][150] = 150;
        adjacency[368][214] = 214;
        adjacency[368][278] = 278;
        adjacency[369][94] = 94;
        adjacency[369][158] = 158;
        adjacency[369][222] = 222;
        adjacency[369][286] = 286;
        adjacency[362][310] = 38;
        adjacency[362][311] = 102;
        adjacency[362][312] = 166;
        adjacency[362][313] = 166;
        adjacency[362][314] = 230;
        adjacency[363][310] = 46;
        adjacency[363][311] = 110;
        adjacency[363][312] = 174;
        adjacency[363][313] = 174;
        adjacency[363][314] = 238;
        adjacency[364][310] = 54;
        adjacency[364][311] = 118;
        adjacency[364][312] = 182;
        adjacency[364][313] = 182;
        adjacency[364][314] = 246;
        adjacency[365][310] = 62;
        adjacency[365][311] = 126;
        adjacency[365][312] = 190;
        adjacency[365][313] = 190;
        adjacency[365][314] = 254;
        adjacency[366][310] = 70;
        adjacency[366][311] = 134;
        adjacency[366][312] = 198;
        adjacency[366][313] = 198;
        adjacency[366][314] = 262;
        adjacency[367][310] = 78;
        adjacency[367][311] = 142;
        adjacency[367][312] = 206;
        adjacency[367][313] = 206;
        adjacency[367][314] = 270;
        adjacency[368][310] = 86;
        adjacency[368][311] = 150;
        adjacency[368][312] = 214;
        adjacency[368][313] = 214;
        adjacency[368][314] = 278;
        adjacency[369][310] = 94;
        adjacency[369][311] = 158;
        adjacency[369][312] = 222;
        adjacency[369][313] = 222;
        adjacency[369][314] = 286;
        adjacency[310][38] = 38;
        adjacency[310][46] = 46;
        adjacency[310][54] = 54;
        adjacency[310][62] = 62;
        adjacency[310][70] = 70;
        adjacency[310][78] = 78;
        adjacency[310][86] = 86;
        adjacency[310][94] = 94;
        adjacency[311][102] = 102;
        adjacency[311][110] = 110;
        adjacency[311][118] = 118;
        adjacency[311][126] = 126;
        adjacency[311][134] = 134;
        adjacency[311][142] = 142;
        adjacency[311][150] = 150;
        adjacency[311][158] = 158;
        adjacency[312][166] = 166;
        adjacency[312][174] = 174;
        adjacency[312][182] = 182;
        adjacency[312][190] = 190;
        adjacency[312][198] = 198;
        adjacency[312][206] = 206;
        adjacency[312][214] = 214;
        adjacency[312][222] = 222;
        adjacency[313][166] = 166;
        adjacency[313][174] = 174;
        adjacency[313][182] = 182;
        adjacency[313][190] = 190;
        adjacency[313][198] = 198;
        adjacency[313][206] = 206;
        adjacency[313][214] = 214;
        adjacency[313][222] = 222;
        adjacency[314][230] = 230;
        adjacency[314][238] = 238;
        adjacency[314][246] = 246;
        adjacency[314][254] = 254;
        adjacency[314][262] = 262;
        adjacency[314][270] = 270;
        adjacency[314][278] = 278;
        adjacency[314][286] = 286;
        adjacency[21][13] = 13;
        adjacency[21][370] = 370;
        adjacency[21][371] = 371;
        adjacency[21][372] = 372;
        adjacency[21][373] = 373;
        adjacency[21][374] = 374;
        adjacency[21][375] = 375;
        adjacency[21][376] = 376;
        adjacency[21][377] = 377;
        adjacency[21][315] = 315;
        adjacency[21][316] = 316;
        adjacency[21][317] = 317;
        adjacency[21][318] = 318;
        adjacency[21][319] = 319;
        adjacency[21][39] = 39;
        adjacency[21][103] = 103;
        adjacency[21][167] = 167;
        adjacency[21][231] = 231;
        adjacency[21][47] = 47;
        adjacency[21][111] = 111;
        adjacency[21][175] = 175;
        adjacency[21][239] = 239;
        adjacency[21][55] = 55;
        adjacency[21][119] = 119;
        adjacency[21][183] = 183;
        adjacency[21][247] = 247;
        adjacency[21][63] = 63;
        adjacency[21][127] = 127;
        adjacency[21][191] = 191;
        adjacency[21][255] = 255;
        adjacency[21][71] = 71;
        adjacency[21][135] = 135;
        adjacency[21][199] = 199;
        adjacency[21][263] = 263;
        adjacency[21][79] = 79;
        adjacency[21][143] = 143;
        adjacency[21][207] = 207;
        adjacency[21][271] = 271;
        adjacency[21][87] = 87;
        adjacency[21][151] = 151;
        adjacency[21][215] = 215;
        adjacency[21][279] = 279;
        adjacency[21][95] = 95;
        adjacency[21][159] = 159;
        adjacency[21][223] = 223;
        adjacency[21][287] = 287;
        adjacency[370][39] = 39;
        adjacency[370][103] = 103;
        adjacency[370][167] = 167;
        adjacency[370][231] = 231;
        adjacency[371][47] = 47;
        adjacency[371][111] = 111;
        adjacency[371][175] = 175;
        adjacency[371][239] = 239;
        adjacency[372][55] = 55;
        adjacency[372][119] = 119;
        adjacency[372][183] = 183;
        adjacency[372][247] = 247;
        adjacency[373][63] = 63;
        adjacency[373][127] = 127;
        adjacency[373][191] = 191;
        adjacency[373][255] = 255;
        adjacency[374][71] = 71;
        adjacency[374][135] = 135;
        adjacency[374][199] = 199;
        adjacency[374][263] = 263;
        adjacency[375][79] = 79;
        adjacency[375][143] = 143;
        adjacency[375][207] = 207;
        adjacency[375][271] = 271;
        adjacency[376][87] = 87;
        adjacency[376][151] = 151;
        adjacency[376][215] = 215;
        adjacency[376][279] = 279;
        adjacency[377][95] = 95;
        adjacency[377][159] = 159;
        adjacency[377][223] = 223;
        adjacency[377][287] = 287;
        adjacency[370][315] = 39;
        adjacency[370][316] = 103;
        adjacency[370][317] = 167;
        adjacency[370][318] = 167;
        adjacency[370][319] = 231;
        adjacency[371][315] = 47;
        adjacency[371][316] = 111;
        adjacency[371][317] = 175;
        adjacency[371][318] = 175;
        adjacency[371][319] = 239;
        adjacency[372][315] = 55;
        adjacency[372][316] = 119;
        adjacency[372][317] = 183;
        adjacency[372][318] = 183;
        adjacency[372][319] = 247;
        adjacency[373][315] = 63;
        adjacency[373][316] = 127;
        adjacency[373][317] = 191;
        adjacency[373][318] = 191;
        adjacency[373][319] = 255;
        adjacency[374][315] = 71;
        adjacency[374][316] = 135;
        adjacency[374][317] = 199;
        adjacency[374][318] = 199;
        adjacency[374][319] = 263;
        adjacency[375][315] = 79;
        adjacency[375][316] = 143;
        adjacency[375][317] = 207;
        adjacency[375][318] = 207;
        adjacency[375][319] = 271;
        adjacency[376][315] = 87;
        adjacency[376][316] = 151;
        adjacency[376][317] = 215;
        adjacency[376][318] = 215;
        adjacency[376][319] = 279;
        adjacency[377][315] = 95;
        adjacency[377][316] = 159;
        adjacency[377][317] = 223;
        adjacency[377][318] = 223;
        adjacency[377][319] = 287;
        adjacency[315][39] = 39;
        adjacency[315][47] = 47;
        adjacency[315][55] = 55;
        adjacency[315][63] = 63;
        adjacency[315][71] = 71;
        adjacency[315][79] = 79;
        adjacency[315][87] = 87;
        adjacency[315][95] = 95;
        adjacency[316][103] = 103;
        adjacency[316][111] = 111;
        adjacency[316][119] = 119;
        adjacency[316][127] = 127;
        adjacency[316][135] = 135;
        adjacency[316][143] = 143;
        adjacency[316][151] = 151;
        adjacency[316][159] = 159;
        adjacency[317][167] = 167;
        adjacency[317][175] = 175;
        adjacency[317][183] = 183;
        adjacency[317][191] = 191;
        adjacency[317][199] = 199;
        adjacency[317][207] = 207;
        adjacency[317][215] = 215;
        adjacency[317][223] = 223;
        adjacency[318][167] = 167;
        adjacency[318][175] = 175;
        adjacency[318][183] = 183;
        adjacency[318][191] = 191;
        adjacency[318][199] = 199;
        adjacency[318][207] = 207;
        adjacency[318][215] = 215;
        adjacency[318][223] = 223;
        adjacency[319][231] = 231;
        adjacency[319][239] = 239;
        adjacency[319][247] = 247;
        adjacency[319][255] = 255;
        adjacency[319][263] = 263;
        adjacency[319][271] = 271;
        adjacency[319][279] = 279;
        adjacency[319][287] = 287;
        adjacency[22][14] = 14;
        adjacency[22][378] = 378;
        adjacency[22][379] = 379;
        adjacency[22][380] = 380;
        adjacency[22][381] = 381;
        adjacency[22][382] = 382;
        adjacency[22][383] = 383;
        adjacency[22][384] = 384;
        adjacency[22][385] = 385;
        adjacency[22][320] = 320;
        adjacency[22][321] = 321;
        adjacency[22][322] = 322;
        adjacency[22][323] = 323;
        adjacency[22][324] = 324;
        adjacency[22][40] = 40;
        adjacency[22][104] = 104;
        adjacency[22][168] = 168;
        adjacency[22][232] = 232;
        adjacency[22][48] = 48;
        adjacency[22][112] = 112;
        adjacency[22][176] = 176;
        adjacency[22][240] = 240;
        adjacency[22][56] = 56;
        adjacency[22][120] = 120;
        adjacency[22][184] = 184;
        adjacency[22][248] = 248;
        adjacency[22][64] = 64;
        adjacency[22][128] = 128;
        adjacency[22][192] = 192;
        adjacency[22][256] = 256;
        adjacency[22][72] = 72;
        adjacency[22][136] = 136;
        adjacency[22][200] = 200;
        adjacency[22][264] = 264;
        adjacency[22][80] = 80;
        adjacency[22][144] = 144;
        adjacency[22][208] = 208;
        adjacency[22][272] = 272;
        adjacency[22][88] = 88;
        adjacency[22][152] = 152;
        adjacency[22][216] = 216;
        adjacency[22][280] = 280;
        adjacency[22][96] = 96;
        adjacency[22][160] = 160;
        adjacency[22][224] = 224;
        adjacency[22][288] = 288;
        adjacency[378][40] = 40;
        adjacency[378][104] = 104;
        adjacency[378][168] = 168;
        adjacency[378][232] = 232;
        adjacency[379][48] = 48;
        adjacency[379][112] = 112;
        adjacency[379][176] = 176;
        adjacency[379][240] = 240;
        adjacency[380][56] = 56;
        adjacency[380][120] = 120;
        adjacency[380][184] = 184;
        adjacency[380][248] = 248;
        adjacency[381][64] = 64;
        adjacency[381][128] = 128;
        adjacency[381][192] = 192;
        adjacency[381][256] = 256;
        adjacency[382][72] = 72;
        adjacency[382][136] = 136;
        adjacency[382][200] = 200;
        adjacency[382][264] = 264;
        adjacency[383][80] = 80;
        adjacency[383][144] = 144;
        adjacency[383][208] = 208;
        adjacency[383][272] = 272;
        adjacency[384][88] = 88;
        adjacency[384][152] = 152;
        adjacency[384][216] = 216;
        adjacency[384][280] = 280;
        adjacency[385][96] = 96;
        adjacency[385][160] = 160;
        adjacency[385][224] = 224;
        adjacency[385][288] = 288;
        adjacency[378][320] = 40;
        adjacency[378][321] = 104;
        adjacency[378][322] = 168;
        adjacency[378][323] = 168;
        adjacency[378][324] = 232;
        adjacency[379][320] = 48;
        adjacency[379][321] = 112;
        adjacency[379][322] = 176;
        adjacency[379][323] = 176;
        adjacency[379][324] = 240;
        adjacency[380][320] = 56;
        adjacency[380][321] = 120;
        adjacency[380][322] = 184;
        adjacency[380][323] = 184;
        adjacency[380][324] = 248;
        adjacency[381][320] = 64;
        adjacency[381][321] = 128;
        adjacency[381][322] = 192;
        adjacency[381][323] = 192;
        adjacency[381][324] = 256;
        adjacency[382][320] = 72;
        adjacency[382][321] = 136;
        adjacency[382][322] = 200;
        adjacency[382][323] = 200;
        adjacency[382][324] = 264;
        adjacency[383][320] = 80;
        adjacency[383][321] = 144;
        adjacency[383][322] = 208;
        adjacency[383][323] = 208;
        adjacency[383][324] = 272;
        adjacency[384][320] = 88;
        adjacency[384][321] = 152;
        adjacency[384][322] = 216;
        adjacency[384][323] = 216;
        adjacency[384][324] = 280;
        adjacency[385][320] = 96;
        adjacency[385][321] = 160;
        adjacency[385][322] = 224;
        adjacency[385][323] = 224;
        adjacency[385][324] = 288;
        adjacency[320][40] = 40;
        adjacency[320][48] = 48;
        adjacency[320][56] = 56;
        adjacency[320][64] = 64;
        adjacency[320][72] = 72;
        adjacency[320][80] = 80;
        adjacency[320][88] = 88;
        adjacency[320][96] = 96;
        adjacency[321][104] = 104;
        adjacency[321][112] = 112;
        adjacency[321][120] = 120;
        adjacency[321][128] = 128;
        adjacency[321][136] = 136;
        adjacency[321][144] = 144;
        adjacency[321][152] = 152;
        adjacency[321][160] = 160;
        adjacency[322][168] = 168;
        adjacency[322][176] = 176;
        adjacency[322][184] = 184;
        adjacency[322][192] = 192;
        adjacency[322][200] = 200;
        adjacency[322][208] = 208;
        adjacency[322][216] = 216;
        adjacency[322][224] = 224;
        adjacency[323][168] = 168;
        adjacency[323][176] = 176;
        adjacency[323][184] = 184;
        adjacency[323][192] = 192;
        adjacency[323][200] = 200;
        adjacency[323][208] = 208;
        adjacency[323][216] = 216;
        adjacency[323][224] = 224;
        adjacency[324][232] = 232;
        adjacency[324][240] = 240;
        adjacency[324][248] = 248;
        adjacency[324][256] = 256;
        adjacency[324][264] = 264;
        adjacency[324][272] = 272;
        adjacency[324][280] = 280;
        adjacency[324][288] = 288;
        adjacency[23][15] = 15;
        adjacency[23][386] = 386;
        adjacency[23][387] = 387;
        adjacency[23][388] = 388;
        adjacency[23][389] = 389;
        adjacency[23][390] = 390;
        adjacency[23][391] = 391;
        adjacency[23][392] = 392;
        adjacency[23][393] = 393;
        adjacency[23][325] = 325;
        adjacency[23][326] = 326;
        adjacency[23][327] = 327;
        adjacency[23][328] = 328;
        adjacency[23][329] = 329;
        adjacency[23][41] = 41;
        adjacency[23][105] = 105;
        adjacency[23][169] = 169;
        adjacency[23][233] = 233;
        adjacency[23][49] = 49;
        adjacency[23][113] = 113;
        adjacency[23][177] = 177;
        adjacency[23][241] = 241;
        adjacency[23][57] = 57;
        adjacency[23][121] = 121;
        adjacency[23][185] = 185;
        adjacency[23][249] = 249;
        adjacency[23][65] = 65;
        adjacency[23][129] = 129;
        adjacency[23][193] = 193;
        adjacency[23][257] = 257;
        adjacency[23][73] = 73;
        adjacency[23][137] = 137;
        adjacency[23][201] = 201;
        adjacency[23][265] = 265;
        adjacency[23][81] = 81;
        adjacency[23][145] = 145;
        adjacency[23][209] = 209;
        adjacency[23][273] = 273;
        adjacency[23][89] = 89;
        adjacency[23][153] = 153;
        adjacency[23][217] = 217;
        adjacency[23][281] = 281;
        adjacency[23][97] = 97;
        adjacency[23][161] = 161;
        adjacency[23][225] = 225;
        adjacency[23][289] = 289;
        adjacency[386][41] = 41;
        adjacency[386][105] = 105;
        adjacency[386][169] = 169;
        adjacency[386][233] = 233;
        adjacency[387][49] = 49;
        adjacency[387][113] = 113;
        adjacency[387][177] = 177;
        adjacency[387][241] = 241;
        adjacency[388][57] = 57;
        adjacency[388][121] = 121;
        adjacency[388][185] = 185;
        adjacency[388][249] = 249;
        adjacency[389][65] = 65;
        adjacency[389][129] = 129;
        adjacency[389][193] = 193;
        adjacency[389][257] = 257;
        adjacency[390][73] = 73;
        adjacency[390][137] = 137;
        adjacency[390][201] = 201;
        adjacency[390][265] = 265;
        adjacency[391][81] = 81;
        adjacency[391][145] = 145;
        adjacency[391][209] = 209;
        adjacency[391][273] = 273;
        adjacency[392][89] = 89;
        adjacency[392][153] = 153;
        adjacency[392][217] = 217;
        adjacency[392][281] = 281;
        adjacency[393][97] = 97;
        adjacency[393][161] = 161;
        adjacency[393][225] = 225;
        adjacency[393][289] = 289;
        adjacency[386][325] = 41;
        adjacency[386][326] = 105;
        adjacency[386][327] = 169;
        adjacency[386][328] = 169;
        adjacency[386][329] = 233;
        adjacency[387][325] = 49;
        adjacency[387][326] = 113;
        adjacency[387][327] = 177;
        adjacency[387][328] = 177;
        adjacency[387][329] = 241;
        adjacency[388][325] = 57;
        adjacency[388][326] = 121;
        adjacency[388][327] = 185;
        adjacency[388][328] = 185;
        adjacency[388][329] = 249;
        adjacency[389][325] = 65;
        adjacency[389][326] = 129;
        adjacency[389][327] = 193;
        adjacency[389][328] = 193;
        adjacency[389][329] = 257;
        adjacency[390][325] = 73;
        adjacency[390][326] = 137;
        adjacency[390][327] = 201;
        adjacency[390][328] = 201;
        adjacency[390][329] = 265;
        adjacency[391][325] = 81;
        adjacency[391][326] = 145;
        adjacency[391][327] = 209;
        adjacency[391][328] = 209;
        adjacency[391][329] = 273;
        adjacency[392][325] = 89;
        adjacency[392][326] = 153;
        adjacency[392][327] = 217;
        adjacency[392][328] = 217;
        adjacency[392][329] = 281;
        adjacency[393][325] = 97;
        adjacency[393][326] = 161;
        adjacency[393][327] = 225;
        adjacency[393][328] = 225;
        adjacency[393][329] = 289;
        adjacency[325][41] = 41;
        adjacency[325][49] = 49;
        adjacency[325][57] = 57;
        adjacency[325][65] = 65;
        adjacency[325][73] = 73;
        adjacency[325][81] = 81;
        adjacency[325][89] = 89;
        adjacency[325][97] = 97;
        adjacency[326][105] = 105;
        adjacency[326][113] = 113;
        adjacency[326][121] = 121;
        adjacency[326][129] = 129;
        adjacency[326][137] = 137;
        adjacency[326][145] = 145;
        adjacency[326][153] = 153;
        adjacency[326][161] = 161;
        adjacency[327][169] = 169;
        adjacency[327][177] = 177;
        adjacency[327][185] = 185;
        adjacency[327][193] = 193;
        adjacency[327][201] = 201;
        adjacency[327][209] = 209;
        adjacency[327][217] = 217;
        adjacency[327][225] = 225;
        adjacency[328][169] = 169;
        adjacency[328][177] = 177;
        adjacency[328][185] = 185;
        adjacency[328][193] = 193;
        adjacency[328][201] = 201;
        adjacency[328][209] = 209;
        adjacency[328][217] = 217;
        adjacency[328][225] = 225;
        adjacency[329][233] = 233;
        adjacency[329][241] = 241;
        adjacency[329][249] = 249;
        adjacency[329][257] = 257;
        adjacency[329][265] = 265;
        adjacency[329][273] = 273;
        adjacency[329][281] = 281;
        adjacency[329][289] = 289;
        // mirror every defined entry across the diagonal
        for (var i = 0; i <= 393; i++) {
            // Starting j at i visits each unordered pair once, including the diagonal: 77,815
            // checks.
            for (var j = i; j <= 393; j++) {
                // When both halves are set, the upper one [i][j] with i < j is copied down and
                // wins. When only the lower one is set, it is copied up, so every pair ends with
                // the same value in both orders. Example: only [16][8] = 8 is set, and at i = 8, j
                // = 16 the else branch sets [8][16] = 8.
                if (adjacency[i][j] != -3) {
                    adjacency[j][i] = adjacency[i][j];
                } else if (adjacency[j][i] != -3) {
                    adjacency[i][j] = adjacency[j][i];
                }
            }
        }
    }

    /**
     * subcodeOffsets[g] = g + 8 for groups 8 to 15, the index whose adjacency row lists the whole
     * group; for example, 16 for group 8. Other slots are 0.
     */
    public static final int[] subcodeOffsets = new int[16];

    static {
        subcodeOffsets[8] = 16;
        subcodeOffsets[9] = 17;
        subcodeOffsets[10] = 18;
        subcodeOffsets[11] = 19;
        subcodeOffsets[12] = 20;
        subcodeOffsets[13] = 21;
        subcodeOffsets[14] = 22;
        subcodeOffsets[15] = 23;
    }

    /**
     * subcodeIndices[g][w] = 330 + 8(g - 8) + w, the index from 330 to 393 for group g and column
     * w. Rows 0 to 7 stay 0.
     */
    public static final int[][] subcodeIndices = new int[16][8];

    static {
        // Column w here is the same value partnerTable steps as w2, so
        // partnerTable[1][subcodeIndices[g][w]] is Tables.grid[0][w].
        subcodeIndices[8][0] = 330;
        subcodeIndices[8][1] = 331;
        subcodeIndices[8][2] = 332;
        subcodeIndices[8][3] = 333;
        subcodeIndices[8][4] = 334;
        subcodeIndices[8][5] = 335;
        subcodeIndices[8][6] = 336;
        subcodeIndices[8][7] = 337;
    }

    static {
        subcodeIndices[9][0] = 338;
        subcodeIndices[9][1] = 339;
        subcodeIndices[9][2] = 340;
        subcodeIndices[9][3] = 341;
        subcodeIndices[9][4] = 342;
        subcodeIndices[9][5] = 343;
        subcodeIndices[9][6] = 344;
        subcodeIndices[9][7] = 345;
    }

    static {
        subcodeIndices[10][0] = 346;
        subcodeIndices[10][1] = 347;
        subcodeIndices[10][2] = 348;
        subcodeIndices[10][3] = 349;
        subcodeIndices[10][4] = 350;
        subcodeIndices[10][5] = 351;
        subcodeIndices[10][6] = 352;
        subcodeIndices[10][7] = 353;
    }

    static {
        subcodeIndices[11][0] = 354;
        subcodeIndices[11][1] = 355;
        subcodeIndices[11][2] = 356;
        subcodeIndices[11][3] = 357;
        subcodeIndices[11][4] = 358;
        subcodeIndices[11][5] = 359;
        subcodeIndices[11][6] = 360;
        subcodeIndices[11][7] = 361;
    }

    static {
        subcodeIndices[12][0] = 362;
        subcodeIndices[12][1] = 363;
        subcodeIndices[12][2] = 364;
        subcodeIndices[12][3] = 365;
        subcodeIndices[12][4] = 366;
        subcodeIndices[12][5] = 367;
        subcodeIndices[12][6] = 368;
        subcodeIndices[12][7] = 369;
    }

    static {
        subcodeIndices[13][0] = 370;
        subcodeIndices[13][1] = 371;
        subcodeIndices[13][2] = 372;
        subcodeIndices[13][3] = 373;
        subcodeIndices[13][4] = 374;
        subcodeIndices[13][5] = 375;
        subcodeIndices[13][6] = 376;
        subcodeIndices[13][7] = 377;
    }

    static {
        subcodeIndices[14][0] = 378;
        subcodeIndices[14][1] = 379;
        subcodeIndices[14][2] = 380;
        subcodeIndices[14][3] = 381;
        subcodeIndices[14][4] = 382;
        subcodeIndices[14][5] = 383;
        subcodeIndices[14][6] = 384;
        subcodeIndices[14][7] = 385;
    }

    static {
        subcodeIndices[15][0] = 386;
        subcodeIndices[15][1] = 387;
        subcodeIndices[15][2] = 388;
        subcodeIndices[15][3] = 389;
        subcodeIndices[15][4] = 390;
        subcodeIndices[15][5] = 391;
        subcodeIndices[15][6] = 392;
        subcodeIndices[15][7] = 393;
    }
}
