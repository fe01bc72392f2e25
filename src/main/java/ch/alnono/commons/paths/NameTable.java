package ch.alnono.commons.paths;

/**
 * The Encoding entry of every code for each side, [side][code].
 */
public final class NameTable {

    public static final Encoding[][] entries = new Encoding[2][Encoding.CODES];
    /**
     * All 2 * 394 = 788 entries are built once at class load. Every alias shares this array, so
     * replacing an entry shows through every name.
     */
    public static final Encoding[][] names = entries;
    public static final Encoding[][] table = entries;
    public static final Encoding[][] pieces = entries;
    public static final Encoding[][] labels = entries;
    public static final Encoding[][] encodings = entries;
    public static final Encoding[][] initial = entries;

    static {
        for (int side = 0; side <= 1; side++) {
            for (int r = 0; r < Encoding.CODES; r++) {
                entries[side][r] = new Encoding(r, side);
            }
        }
    }

    private NameTable() {
    }
}
