package ch.alnono.search.graph;

/**
 * Shared by the two SppPools of an engine: the moves each side has spent on its lines.
 */
public final class HurdlePool {

    public final int[] spent = new int[2];

    /** The pools of the two sides (each registers itself), whose nodes BlockingTable reads. */
    public final SppPool[] pools = new SppPool[2];

    public final void clear() {
        spent[0] = 0;
        spent[1] = 0;
    }
}
