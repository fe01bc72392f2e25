/*
 * Queues changes in the current analysis frame of a frame stack and runs a search over them. The
 * play methods first snapshot the position's two side counts into a CageCounts and set the
 * position's flag. They then reset the frame, add one change or landmark request, and call
 * dispatch, which runs the search and applies the snapshot back to the position. playCapture only
 * appends two records, with no reset and no search, so those records wait for a later dispatch
 * such as finishRequest.
 */
package ch.alnono.trellis;

import ch.alnono.baseline.collision.segment.SegmentDetour;
import ch.alnono.b.a.b.search.AnalysisFrame;
import ch.alnono.b.a.b.search.ChangeRecord;
import ch.alnono.b.a.b.search.FrameStack;
import ch.alnono.analysis.frame.AdditionalLandmarkSquareRequest;
import ch.alnono.checkprotection.CageCounts;
import ch.alnono.pss.state.PssHistory;
import ch.alnono.pss.state.PssState;

public final class MoveSearcher {
    private final Position state;
    private final FrameStack context;

    public MoveSearcher(Position state, FrameStack context) {
        this.state = state;
        this.context = context;
    }

    /**
     * Setting the flag makes UniqueMoveFilter pass each root graph on only once during the search;
     * nothing here clears it again.
     */
    public final CageCounts newRequest() {
        CageCounts request = new CageCounts();
        int[] counts = this.state.counts;
        request.set(counts[0], counts[1]);
        this.state.flag = true;
        return request;
    }

    public final void playMove(PssHistory history, int square, int depth) {
        CageCounts request = this.newRequest();
        AnalysisFrame frame = this.context.current.frame;
        frame.reset();
        ChangeRecord change = frame.nextChangeRecord();
        change.setMove(history, square, depth);
        this.dispatch(request);
    }

    public final void playSwitchback(int side, int square, PssState target, int kind) {
        CageCounts request = this.newRequest();
        AnalysisFrame frame = this.context.current.frame;
        frame.reset();
        frame.reset();
        AdditionalLandmarkSquareRequest sink = frame.nextLandmarkRequest();
        sink.set(side, square, target, kind);
        this.dispatch(request);
    }

    public final void finishRequest() {
        CageCounts request = newRequest();
        this.dispatch(request);
    }

    public final void playCapture(int square, PssHistory first, PssHistory second, int depth) {
        AnalysisFrame frame = this.context.current.frame;
        ChangeRecord mark = frame.nextChangeRecord();
        // The mark record carries the sum of both histories' last moves plus the depth, e.g. last
        // moves 3 and 5 at depth 2 give 10.
        mark.setMarkDouble(first, first.lastMove + second.lastMove + depth);
        ChangeRecord capture = frame.nextChangeRecord();
        capture.setRemove(second, square, depth);
    }

    public final void dispatch(CageCounts request) {
        this.context.runSearch(null);
        request.apply(state);
    }

    public static void requestSwitchback(int from, int to, boolean atStart, AnalysisFrame frame) {
        frame.reset();
        SwitchbackRequest request = frame.newChange();
        request.set(from, to, atStart, 2);
    }

    public static void applyBoundary(SegmentDetour step, AnalysisFrame frame) {
        frame.reset();
        ChangeRecord change = frame.nextChangeRecord();
        change.setMove(step.startPss.history, step.color, step.moveDelta);
    }

    public final AnalysisFrame getContext() {
        return this.context.current.frame;
    }
}
