package ch.alnono.search.core.paths.records;

/**
 * What a line search records for one path: where the election starts (null when the path is not
 * added), its length, its rank and its two costs.
 */
public final class PathEntry {

    /**
     * Null marks a path that was not added, so test it before relying on the other fields.
     */
    public Object electionCode;
    public int fastPathCost;
    public int slot;
    public int mMax;
    public int mCount;
}
