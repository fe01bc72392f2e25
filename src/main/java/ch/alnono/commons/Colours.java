package ch.alnono.commons;

/**
 * Side tables: white is 0, black is 1.
 */
public final class Colours {

    /** The other side. */
    public static final int[] colourOffsets = {1, 0};
    public static final int[] mirrorRank = colourOffsets;

    private Colours() {
    }
}
