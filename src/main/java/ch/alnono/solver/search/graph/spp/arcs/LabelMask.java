package ch.alnono.solver.search.graph.spp.arcs;

/**
 * A set of vertex keys (0 to 255, see Arc2.node), as 003's BitSet256.
 */
public final class LabelMask {

    private final long[] words = new long[4];

    /** The mask that allows every key. */
    public static LabelMask defaultMask() {
        LabelMask m = new LabelMask();
        java.util.Arrays.fill(m.words, -1L);
        return m;
    }

    /** The keys both masks allow. */
    public static LabelMask combine(LabelMask a, LabelMask b) {
        LabelMask m = new LabelMask();
        for (int i = 0; i < 4; i++) {
            m.words[i] = a.words[i] & b.words[i];
        }
        return m;
    }

    public final boolean contains(int key) {
        return key >= 0 && key < 256 && (words[key >> 6] & (1L << key)) != 0;
    }

    public final void set(int key) {
        words[key >> 6] |= 1L << key;
    }

    public final boolean isEmpty() {
        return (words[0] | words[1] | words[2] | words[3]) == 0L;
    }

    public final void clear() {
        java.util.Arrays.fill(words, 0L);
    }
}
