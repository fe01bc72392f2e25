package ch.alnono.search.graph;

import ch.alnono.commons.indexed.bits.BitMask;

/**
 * A set of arc numbers (0 to 319, the numbers an ArcSet gives), five words of 64 bits:
 * castleMaskA holds arcs 0 to 63, castleMaskB 64 to 127, ... castleMaskE 256 to 319.
 */
public final class ArcMask {

    public final BitMask castleMaskA = new BitMask(0L);
    public final BitMask castleMaskB = new BitMask(0L);
    public final BitMask castleMaskC = new BitMask(0L);
    public final BitMask castleMaskD = new BitMask(0L);
    public final BitMask castleMaskE = new BitMask(0L);

    private final BitMask[] words = {castleMaskA, castleMaskB, castleMaskC, castleMaskD, castleMaskE};

    /** A set of all arcs. */
    public static ArcMask full() {
        ArcMask m = new ArcMask();
        for (BitMask w : m.words) {
            w.bits = -1L;
        }
        return m;
    }

    public final void add(int arc) {
        words[arc >> 6].bits |= 1L << arc;
    }

    public final void add(int arc, int other) {
        add(arc);
        add(other);
    }

    public final boolean contains(int arc) {
        return (words[arc >> 6].bits & 1L << arc) != 0L;
    }

    public final void clear() {
        for (BitMask w : words) {
            w.bits = 0L;
        }
    }

    /**
     * True when every arc of this set that lies in the group's set (mask) is in played, i.e. all
     * the arcs this one waits for in that group have been played.
     */
    public final boolean allows(ArcMask played, ArcMask mask) {
        for (int i = 0; i < words.length; i++) {
            if ((words[i].bits & mask.words[i].bits & ~played.words[i].bits) != 0L) {
                return false;
            }
        }
        return true;
    }

    public final boolean isEmpty() {
        for (BitMask w : words) {
            if (w.bits != 0L) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final String toString() {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < 320; i++) {
            if (contains(i)) {
                b.append(b.length() > 1 ? "," : "").append(i);
            }
        }
        return b.append('}').toString();
    }
}
