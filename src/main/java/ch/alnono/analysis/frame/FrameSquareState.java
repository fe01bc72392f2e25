/*
 * Backup of what analyze overwrites: the old king-inaccessible masks, cost totals, slot flags, and
 * twelve entries paired with the requests by index.
 */
package ch.alnono.analysis.frame;

public final class FrameSquareState {
    public final long[] kingInaccessibleSquares = new long[2];

    public final SquareAnalysis[] squareEntries;
    public final int[] squareCounts = new int[2];

    public int kingSquareCount;
    public int queenSquareCount;

    public FrameSquareState() {
        squareEntries = new SquareAnalysis[12];
        for (int i = 0; i < 12; i++) {
            squareEntries[i] = new SquareAnalysis();
        }
    }
}
