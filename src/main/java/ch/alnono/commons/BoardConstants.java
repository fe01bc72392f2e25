package ch.alnono.commons;

import ch.alnono.commons.board.Squares;

/**
 * Side constants: white is 0, black is 1. The side tables map a side to the other side; the
 * callers use them under several names.
 */
public final class BoardConstants {

    /**
     * Every side table below is this same array, so a write through any name changes all of them.
     * Entry [side] is 1 - side for side 0 or 1.
     */
    public static final int[] opposite = {1, 0};
    public static final int[] opponent = opposite;
    public static final int[] oppositeSide = opposite;
    public static final int[] otherSide = opposite;
    public static final int[] opponentSide = opposite;
    public static final int[] flipSide = opposite;
    public static final int[] order = opposite;
    public static final int[] OPPOSITE_SIDE = opposite;
    public static final int[] rowBase = opposite;
    public static final int[] sideCodes = opposite;
    public static final int[] padding = opposite;
    public static final int[] homeRanks = opposite;
    public static final int[] sideByKind = opposite;
    public static final int[] colourLayouts = opposite;
    public static final int[] sideOf = opposite;
    public static final int[] colors = opposite;
    public static final int[] colours = opposite;
    public static final int[] SIDE_INDEX = opposite;
    public static final int[] sideIndex = opposite;
    public static final int[] levelSide = opposite;
    public static final int[] groups = opposite;

    /** Square on [rank][file]. */
    public static final int[][] squareIndex = Squares.squareAt;

    private BoardConstants() {
    }

    /** "w" for white, "b" for black. */
    public static String colorName(int side) {
        // Any side other than 0 gives "b", including out-of-range values.
        return side == 0 ? "w" : "b";
    }

    /**
     * Same letters as colorName.
     */
    public static String sideName(int side) {
        return colorName(side);
    }

    public static String sideLabel(int side) {
        return colorName(side);
    }
}
