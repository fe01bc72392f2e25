package ch.alnono.commons.parameter;

/**
 * How the moves of one side are split between player threads (AlnonoParameters
 * .pathSplitInfoByColor[side], null for no split): from depth on, a side with at least minCount
 * free moves hands out the ways of spending up to maxCount of them; kind 65535 splits over all
 * switchbacks, extra passes and double hops.
 */
public final class PathSplitInfo {

    public final int depth;
    public final int minCount;
    public final int maxCount;
    public final int kind;

    /**
     * Values are stored as given, with no range checks; nothing here requires minCount to be at
     * most maxCount.
     */
    public PathSplitInfo(int depth, int minCount, int maxCount, int kind) {
        this.depth = depth;
        this.minCount = minCount;
        this.maxCount = maxCount;
        this.kind = kind;
    }

    @Override
    public String toString() {
        return "PathSplitInfo{depth=" + depth + ", minCount=" + minCount + ", maxCount=" + maxCount + ", kind=" + kind + "}";
    }
}
