/*
 * Holds what FrameStack.runSearch overwrote while applying one AnalysisFrame, so restore can put
 * it back. That covers the inaccessible square masks, count deltas, landmark variations, history
 * copies, fixed path snapshots and the changed flag. Its 30 undos and 12 variations share indices
 * with the frame's change records and landmark requests.
 */
package ch.alnono.b.a.b.search;

import ch.alnono.b.a.b.paths.PathFlags;

public final class AnalysisBackup {
    public final long[] pathMasks = new long[2];
    public final MoveVariation[] variations;
    public final int[] counts = new int[2];
    public final ChangeUndo[] undos = new ChangeUndo[30];
    public final PathFlags[] fixedPaths;
    public boolean dirty;

    public AnalysisBackup() {
        for (int i = 0; i < 30; ++i) {
            this.undos[i] = new ChangeUndo();
        }
        this.variations = new MoveVariation[12];
        for (int i = 0; i < 12; ++i) {
            this.variations[i] = new MoveVariation();
        }
        this.fixedPaths = new PathFlags[2];
        this.fixedPaths[0] = new PathFlags();
        this.fixedPaths[1] = new PathFlags();
        PathFlags first;
        (first = this.fixedPaths[0]).lastIndex = -1000;
        PathFlags second;
        (second = this.fixedPaths[1]).lastIndex = -1000;
    }
}
