/*
 * Holds a static two-by-64 table of bit masks and a classifier that tags a search marker as 1 or
 * 2. The tag depends on the marker's level, its gIndex and the bits set in a position's
 * context.mask. The classifier's test constants are the same values stored in masks[1][26..28] for
 * level 0 and masks[0][27..29] for other levels, but they are written inline instead of read from
 * the table.
 */
package ch.alnono.trellis;

import ch.alnono.commons.lists.Link;
import ch.alnono.search.graph.Spp;

public final class MaskTable {

	/**
	 * Indices never assigned below keep the default 0: in row 0 these include 7, 8, 15 and 16, and
	 * in row 1 they include 0, 8, 15 and 16.
	 */
	public final static long[][] masks = new long[2][64];

	static {
		masks[0][0] = 0x40000000004000L;
		masks[0][1] = 0x400000004000L;
		masks[0][2] = 0x4000004000L;
		masks[0][3] = 0x40004000L;
		masks[0][4] = 0x404000L;
		masks[0][5] = 0x4000L;
		// In row 0, each index of the form 8k + 6 holds a mask with all 64 bits set.
		masks[0][6] = 0xFFFFFFFFFFFFFFFFL;
		masks[0][9] = 0x40000000400000L;
		masks[0][10] = 0x400000400000L;
		masks[0][11] = 0x4000400000L;
		masks[0][12] = 0x40400000L;
		masks[0][13] = 0x400040L;
		masks[0][14] = 0xFFFFFFFFFFFFFFFFL;
		masks[0][17] = 0x40000000L;
		masks[0][18] = 0x40000040000000L;
		masks[0][19] = 0x400040004000L;
		masks[0][20] = 0x4040000000L;
		masks[0][21] = 0x40004000L;
		masks[0][22] = 0xFFFFFFFFFFFFFFFFL;
		masks[0][25] = 0x4000400000L;
		masks[0][27] = 0x40004000400000L;
		masks[0][28] = 0x404000404000L;
		masks[0][29] = 0x4000400000L;
		masks[0][30] = 0xFFFFFFFFFFFFFFFFL;
		masks[0][33] = 0x400040000000L;
		masks[0][35] = 0x400040004000L;
		masks[0][36] = 0x40400040400000L;
		masks[0][37] = 0x400040000000L;
		masks[0][38] = 0xFFFFFFFFFFFFFFFFL;
		masks[0][41] = 0x4000000000L;
		masks[0][42] = 0x4000004000L;
		masks[0][43] = 0x40004000400000L;
		masks[0][44] = 0x4040000000L;
		masks[0][45] = 0x40004000000000L;
		masks[0][46] = 0xFFFFFFFFFFFFFFFFL;
		masks[0][49] = 0x400000004000L;
		masks[0][50] = 0x400000400000L;
		masks[0][51] = 0x400040000000L;
		masks[0][52] = 0x404000000000L;
		masks[0][53] = 0x4000400000000000L;
		masks[0][54] = 0xFFFFFFFFFFFFFFFFL;
		masks[0][56] = 0x40000000004000L;
		masks[0][57] = 0x40000000400000L;
		masks[0][58] = 0x40000040000000L;
		masks[0][59] = 0x40004000000000L;
		masks[0][60] = 0x40400000000000L;
		masks[0][61] = 0x40000000000000L;
		masks[0][62] = 0xFFFFFFFFFFFFFFFFL;

		// Row 1 mirrors this: each index of the form 8k + 1 holds all 64 bits set.
		masks[1][1] = 0xFFFFFFFFFFFFFFFFL;
		masks[1][2] = 0x200L;
		masks[1][3] = 0x20200L;
		masks[1][4] = 0x2000200L;
		masks[1][5] = 0x200000200L;
		masks[1][6] = 0x20000000200L;
		masks[1][7] = 0x2000000000200L;
		masks[1][9] = 0xFFFFFFFFFFFFFFFFL;
		masks[1][10] = 0x20002L;
		masks[1][11] = 0x2020000L;
		masks[1][12] = 0x200020000L;
		masks[1][13] = 0x20000020000L;
		masks[1][14] = 0x2000000020000L;
		masks[1][17] = 0xFFFFFFFFFFFFFFFFL;
		masks[1][18] = 0x2000200L;
		masks[1][19] = 0x202000000L;
		masks[1][20] = 0x20002000200L;
		masks[1][21] = 0x2000002000000L;
		masks[1][22] = 0x2000000L;
		masks[1][25] = 0xFFFFFFFFFFFFFFFFL;
		masks[1][26] = 0x200020000L;
		masks[1][27] = 0x20200020200L;
		masks[1][28] = 0x2000200020000L;
		masks[1][30] = 0x200020000L;
		masks[1][33] = 0xFFFFFFFFFFFFFFFFL;
		masks[1][34] = 0x20002000000L;
		masks[1][35] = 0x2020002020000L;
		masks[1][36] = 0x20002000200L;
		masks[1][38] = 0x20002000000L;
		masks[1][41] = 0xFFFFFFFFFFFFFFFFL;
		masks[1][42] = 0x2000200000000L;
		masks[1][43] = 0x202000000L;
		masks[1][44] = 0x2000200020000L;
		masks[1][45] = 0x200000200L;
		masks[1][46] = 0x200000000L;
		masks[1][49] = 0xFFFFFFFFFFFFFFFFL;
		masks[1][50] = 0x200020000000000L;
		masks[1][51] = 0x20200000000L;
		masks[1][52] = 0x20002000000L;
		masks[1][53] = 0x20000020000L;
		masks[1][54] = 0x20000000200L;
		masks[1][57] = 0xFFFFFFFFFFFFFFFFL;
		masks[1][58] = 0x2000000000000L;
		masks[1][59] = 0x2020000000000L;
		masks[1][60] = 0x2000200000000L;
		masks[1][61] = 0x2000002000000L;
		masks[1][62] = 0x2000000020000L;
		masks[1][63] = 0x2000000000200L;
	}

	/**
	 * Returns 2 when the marker matches one of four gIndex cases for its level, and 1 otherwise;
	 * the position is read only for context.mask. The link's value must be an Spp, or the cast
	 * throws ClassCastException.
	 */
	public static int classify(Position position, Link link) {
		Spp marker = (Spp) link.value;
		// Level 0 and every other level, negative ones included, take mirrored branches: level 0
		// tests gIndex 26 up to 29, and the rest test 29 down to 26.
		if(marker.level == 0) {
			// For example, a level-0 marker with gIndex 26 yields 2 only if both bits of
			// 0x200020000 are set in the mask; with one bit alone it falls through to 1.
			if ((marker.gIndex == 26) && ((position.context.mask & 0x200020000L) == 0x200020000L)) {
				return 2;
			}
			if ((marker.gIndex == 27) && ((position.context.mask & 0x20200020200L) == 0x20200020200L)) {
				return 2;
			}
			if ((marker.gIndex == 28) && ((position.context.mask & 0x2000200020000L) == 0x2000200020000L)) {
				return 2;
			}
			// At level 0, gIndex 29 needs no mask bits and always yields 2.
			if ((marker.gIndex == 29)) {
				return 2;
			}

	    } else {
			if ((marker.gIndex == 29) && ((position.context.mask & 0x4000400000L) == 0x4000400000L)) {
				return 2;
			}
			if ((marker.gIndex == 28) && ((position.context.mask & 0x404000404000L) == 0x404000404000L)) {
				return 2;
			}
			if ((marker.gIndex == 27) && ((position.context.mask & 0x40004000400000L) == 0x40004000400000L)) {
				return 2;
			}
			// Likewise, at a nonzero level gIndex 26 always yields 2.
			if ((marker.gIndex == 26)) {
				return 2;
			}
	    }

		// Reached for any other gIndex, or when a case's mask bits are incomplete.
		return 1;
	}

}
