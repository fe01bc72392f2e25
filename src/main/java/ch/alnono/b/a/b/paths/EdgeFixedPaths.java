/*
 * Stores one color's fixed path edges in twenty reusable SquareEdge slots, filled from index 0 up
 * to lastIndex. fromMask and toMask hold one bit per start and end square, so accepts needs no
 * scan of the array.
 */
package ch.alnono.b.a.b.paths;

public final class EdgeFixedPaths {
    private final int color;
    public int lastIndex;
    public final SquareEdge[] edges;
    public long fromMask;
    public long toMask;

    public EdgeFixedPaths(int color) {
        this.color = color;
        // -1 means no edges; the next edge goes to index lastIndex + 1.
        lastIndex = -1;
        edges = new SquareEdge[20];
        for (int i = 0; i < edges.length; ++i) {
            edges[i] = new SquareEdge();
        }
    }

    /**
     * Slots are kept for reuse; only the count and the masks are cleared.
     */
    public final void reset() {
        this.lastIndex = -1;
        this.fromMask = 0L;
        this.toMask = 0L;
    }

    // False only when both the start and the end square are already taken by fixed paths.
    public final boolean accepts(int from, int to) {
        // The long shift gives squares 0 to 63 each their own bit.
        if ((this.fromMask & 1L << from) != 0L && (this.toMask & 1L << to) != 0L) {
            return false;
        }
        return true;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder(color == 0 ? "w" : "b");
        builder.append("EdgeBasedFixedPaths");
        for (int i = 0; i <= this.lastIndex; ++i) {
            if (i > 0) {
                builder.append(", ");
            }
            builder.append(this.edges[i]);
        }
        return builder.toString();
    }
}
