package ch.alnono.commons;

/**
 * The two sides (layers) of the position graph.
 */
public final class Layers {

    /** The other side: {1, 0}. */
    public static final int[] mirror = Indexes.opposite;

    /**
     * Not instantiable. mirror is the Indexes.opposite array itself, so writes show through both
     * classes.
     */
    private Layers() {
    }
}
