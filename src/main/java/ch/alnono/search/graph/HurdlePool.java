package ch.alnono.search.graph;

/**
 * Shared by the two SppPools of an engine: the moves each side has spent on its lines.
 */
public final class HurdlePool {

    public final int[] spent = new int[2];

    public final void clear() {
        spent[0] = 0;
        spent[1] = 0;
    }
}
