package ch.alnono.commons;

/**
 * Side tables: white is 0, black is 1.
 */
public final class Colors {

    /** The other side. */
    public static final int[] opposite = {1, 0};
    public static final int[] sideIndex = opposite;

    private Colors() {
    }

    /** "w" for white, "b" for black. */
    public static String colorName(int side) {
        return side == 0 ? "w" : "b";
    }
}
