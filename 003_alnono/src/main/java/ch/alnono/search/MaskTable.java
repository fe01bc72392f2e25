/*
 * Holds a fixed 2 by 64 table of long masks and a scoring rule that returns 1 or 2 for a route
 * node. MASKS is filled once, in the static initializer, and is read by MoveSearch2.chooseCost as
 * a subset test against board.config.mask. classify is called from MoveSearch2.pieceScore. It
 * checks the node's SppNode variant and level, and for some variants it also checks selected bits
 * of the same config mask.
 */
package ch.alnono.search;

import ch.alnono.commons.indexed.Node;
import ch.alnono.solver.graph.SppNode;

/**
 * Per-side, per-square bit masks (bit i as (1L << i)); {@link #classify} scores a node
 * against the configured mask.
 */
public final class MaskTable {

    /**
     * Indexed as [side][square], with side 0 or 1 and square 0 to 63. Entries the initializer
     * never assigns stay 0. Since (0 & mask) == 0 for any mask, a zero entry passes chooseCost's
     * subset test and gives cost 2. The array is public and mutable, so any writer changes later
     * results.
     */
    public static final long[][] MASKS;
    static {
        // Built in a local array and published through the final field only at the end. Readers
        // therefore never see a partly filled table through MASKS.
        long[][] a = new long[2][64];
        a[0][0] = 18014398509498368l;
        a[0][1] = 70368744194048l;
        a[0][2] = 274877923328l;
        a[0][3] = 1073758208l;
        a[0][4] = 4210688l;
        a[0][5] = 16384l;
        // -1 has all 64 bits set, so for this square the subset test in chooseCost succeeds only
        // when board.config.mask is also -1.
        a[0][6] = -1l;
        a[0][9] = 18014398513676288l;
        a[0][10] = 70368748371968l;
        a[0][11] = 274882101248l;
        a[0][12] = 1077936128l;
        a[0][13] = 4194368l;
        a[0][14] = -1l;
        a[0][17] = 1073741824l;
        a[0][18] = 18014399583223808l;
        a[0][19] = 70369817935872l;
        a[0][20] = 275951648768l;
        a[0][21] = 1073758208l;
        a[0][22] = -1l;
        a[0][25] = 274882101248l;
        a[0][27] = 18014673391583232l;
        a[0][28] = 70643626295296l;
        a[0][29] = 274882101248l;
        a[0][30] = -1l;
        a[0][33] = 70369817919488l;
        a[0][35] = 70369817935872l;
        a[0][36] = 18084768331595776l;
        a[0][37] = 70369817919488l;
        a[0][38] = -1l;
        a[0][41] = 274877906944l;
        a[0][42] = 274877923328l;
        a[0][43] = 18014673391583232l;
        a[0][44] = 275951648768l;
        a[0][45] = 18014673387388928l;
        a[0][46] = -1l;
        a[0][49] = 70368744194048l;
        a[0][50] = 70368748371968l;
        a[0][51] = 70369817919488l;
        a[0][52] = 70643622084608l;
        a[0][53] = 4611756387171565568l;
        a[0][54] = -1l;
        a[0][56] = 18014398509498368l;
        a[0][57] = 18014398513676288l;
        a[0][58] = 18014399583223808l;
        a[0][59] = 18014673387388928l;
        a[0][60] = 18084767253659648l;
        a[0][61] = 18014398509481984l;
        a[0][62] = -1l;
        a[1][1] = -1l;
        a[1][2] = 512l;
        a[1][3] = 131584l;
        a[1][4] = 33554944l;
        a[1][5] = 8589935104l;
        a[1][6] = 2199023256064l;
        a[1][7] = 562949953421824l;
        a[1][9] = -1l;
        a[1][10] = 131074l;
        a[1][11] = 33685504l;
        a[1][12] = 8590065664l;
        a[1][13] = 2199023386624l;
        a[1][14] = 562949953552384l;
        a[1][17] = -1l;
        a[1][18] = 33554944l;
        a[1][19] = 8623489024l;
        a[1][20] = 2199056810496l;
        a[1][21] = 562949986975744l;
        a[1][22] = 33554432l;
        a[1][25] = -1l;
        a[1][26] = 8590065664l;
        a[1][27] = 2207613321728l;
        a[1][28] = 562958543486976l;
        a[1][30] = 8590065664l;
        a[1][33] = -1l;
        a[1][34] = 2199056809984l;
        a[1][35] = 565149010362368l;
        a[1][36] = 2199056810496l;
        a[1][38] = 2199056809984l;
        a[1][41] = -1l;
        a[1][42] = 562958543355904l;
        a[1][43] = 8623489024l;
        a[1][44] = 562958543486976l;
        a[1][45] = 8589935104l;
        a[1][46] = 8589934592l;
        a[1][49] = -1l;
        a[1][50] = 144117387099111424l;
        a[1][51] = 2207613190144l;
        a[1][52] = 2199056809984l;
        a[1][53] = 2199023386624l;
        a[1][54] = 2199023256064l;
        a[1][57] = -1l;
        a[1][58] = 562949953421312l;
        a[1][59] = 565148976676864l;
        a[1][60] = 562958543355904l;
        a[1][61] = 562949986975744l;
        a[1][62] = 562949953552384l;
        a[1][63] = 562949953421824l;
        MASKS = a;
    }

    /**
     * Returns 2 or 1. It never returns another value, and it does not modify board or t. t.value
     * must be an SppNode, because the cast happens before any test, so a null t or a different
     * value type fails at the first line.
     */
    public static int classify(final Position board, final Node t) {
        int desired;
		// Level 0 is treated on its own; every other level value, not just 1, takes the else
		// branch.
		if (((SppNode)t.value).level == 0) {
            // Each masked test here compares the config bits selected by the hex literal against
            // an exact decimal value. A score of 2 requires that exact bit pattern, not just any
            // overlap.
            if (((SppNode)t.value).variant == 26 && (board.config.mask & 0x000200020000l) == 8590065664l) {
                desired = 2;
            } else if (((SppNode)t.value).variant == 27 && (board.config.mask & 0x020200020200l) == 2207613321728l) {
                desired = 2;
            } else if (((SppNode)t.value).variant == 28 && (board.config.mask & 0x002000200020000l) == 562958543486976l) {
                desired = 2;
            } else if (((SppNode)t.value).variant == 29) {
                desired = 2;
            } else {
                desired = 1;
            }
        } else {
            // The nonzero-level branch tests the variants in reverse order, 29 down to 26. Here
            // variant 26 is the one that scores 2 unconditionally.
            if (((SppNode)t.value).variant == 29 && (board.config.mask & 0x000004000400000l) == 274882101248l) {
                desired = 2;
            } else if (((SppNode)t.value).variant == 28 && (board.config.mask & 0x404000404000l) == 70643626295296l) {
                desired = 2;
            } else if (((SppNode)t.value).variant == 27 && (board.config.mask & 0x040004000400000l) == 18014673391583232l) {
                desired = 2;
            } else if (((SppNode)t.value).variant == 26) {
                desired = 2;
            } else {
                // Any variant outside 26 to 29, or a listed variant whose mask bits do not match,
                // falls through to the base score of 1.
                desired = 1;
            }
        }
		return desired;
    }
}
