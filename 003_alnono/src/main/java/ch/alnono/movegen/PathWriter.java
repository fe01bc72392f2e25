/*
 * Writes planner solutions into the analysis stack one item at a time. Each item is set on the
 * shared change frame after a reset and applied through applySwitchback. After each apply,
 * counts[0] and counts[1] are put back to the values saved at the start of the call, and the
 * PssLinker resolves its links. Every item is therefore applied against the same starting counts,
 * not the counts left by the previous item. Each public method first collects links from
 * model.info and marks the model dirty.
 */
package ch.alnono.movegen;

import ch.alnono.commons.BoardConstants;
import ch.alnono.commons.board.Squares;
import ch.alnono.search.Position;
import ch.alnono.baseline.collision.segment.BaselineSwitchbackCollisionSolutions;
import ch.alnono.baseline.collision.segment.DetourEndpoints;
import ch.alnono.baseline.collision.segment.DetourSolutionSet;
import ch.alnono.baseline.collision.segment.SegmentDetour;
import ch.alnono.baseline.collision.segment.SegmentDetourWithSwitchback;
import ch.alnono.baseline.collision.segment.SwitchbackSolution;
import ch.alnono.analysis.frame.AnalysisChangeFrame;
import ch.alnono.analysis.frame.AnalysisStack;
import ch.alnono.protection.plan.PssLinker;
import ch.alnono.baseline.collision.search.RouteNode;
import ch.alnono.solver.graph.SppNode;

public final class PathWriter {
    private final Position model;
    private final AnalysisStack board;

    public PathWriter(Position s, AnalysisStack b) {
        this.model = s;
        this.board = b;
    }

    /**
     * Applies the segment detour, then the switchback line, then the line at padding of the
     * switchback colour. It skips a null detour and any -1 marker set by PathPlanner.buildPlan.
     */
    public final void applyPlan(BaselineSwitchbackCollisionSolutions in) {
        PssLinker fixer = new PssLinker();
        fixer.collectLinks(this.model.info);

        // Saved once here; every restoreState call resets the counts to these values.
        int preW = this.model.counts[0];
        int preB = this.model.counts[1];
        this.model.dirty = true;

        if (in.segmentDetour != null) {
            pushBound(in.segmentDetour, this.board.frameHolder.frame);
            restoreState(fixer, preW, preB);
        }

        if (in.switchbackManType >= 0) {
            pushLine(in.switchbackColor, in.switchbackManType, false, this.board.frameHolder.frame);
            restoreState(fixer, preW, preB);
        }

        if (in.segmentColor >= 0) {
            pushLine(BoardConstants.padding[in.switchbackColor], in.segmentColor, false, this.board.frameHolder.frame);
            restoreState(fixer, preW, preB);
        }

    }

    /**
     * Switchbacks are read at indices 0 through in.count inclusive, and the second detour is
     * applied only when the first exists.
     */
    public final void applyCollision(DetourSolutionSet in) {
        PssLinker fixer = new PssLinker();
        fixer.collectLinks(this.model.info);

        int preW = this.model.counts[0];
        int preB = this.model.counts[1];
        this.model.dirty = true;

        for (int index = 0; index <= in.count; index++) {
            SegmentDetourWithSwitchback switchback = in.switchbacks[index];
            pushLine(switchback.switchbackColor, switchback.switchbackManType, switchback.switchbackAtStart, this.board.frameHolder.frame);
            if (switchback.detourStartPss != null) {
                // Set after pushLine's reset, so the detour slot goes out in the same apply as its
                // switchback.
                this.board.frameHolder.frame.kingSwitchbackSlot.set(switchback.detourStartPss, switchback.detourColor, 1);
            }
            restoreState(fixer, preW, preB);
        }

        if (in.firstDetour != null) {
            pushBound(in.firstDetour, this.board.frameHolder.frame);
            restoreState(fixer, preW, preB);
            if (in.secondDetour != null) {
                pushBound(in.secondDetour, this.board.frameHolder.frame);
                restoreState(fixer, preW, preB);
            }
        }
        if (in.detourPair != null) {
            DetourEndpoints pair = in.detourPair;
            DetourEndpoints endpoints = pair;
            AnalysisChangeFrame frame = this.board.frameHolder.frame;
            // Both pair slots share one frame and one apply.
            frame.reset();
            frame.kingSwitchbackSlot.set(endpoints.startPss, endpoints.color, 1);
            frame.queenSwitchbackSlot.set(endpoints.endPss, endpoints.moveDelta, 1);
            restoreState(fixer, preW, preB);
        }

        if (in.switchbackSolution != null) {
            SwitchbackSolution solution;
            pushLine((solution = in.switchbackSolution).color, solution.manType, solution.switchbackAtStart, this.board.frameHolder.frame);
            // request2 is added to the frame that already holds request1, and both are applied
            // together.
            this.board.frameHolder.frame.switchbackRequest2.request(solution.detourColor, solution.moveDelta, solution.detourAtStart, 2);
            restoreState(fixer, preW, preB);
        }
    }

    public final void applyEdgeBlock(int sq) {
        PssLinker fixer = new PssLinker();
        fixer.collectLinks(this.model.info);

        int preW = this.model.counts[0];
        int preB = this.model.counts[1];
        this.model.dirty = true;

        int side = Squares.files[sq] == 0 ? 0 : 1;
        int line = Squares.ranks[sq] == 0 ? 2 : 3;

        RouteNode rp = this.model.squares[side][line];
        if (rp.getHead() != rp.getTail()) {
            SppNode sp = (SppNode) rp.getHead().value;
            if (sp.lowerBound == 2) {
                this.board.frameHolder.frame.reset();
                this.board.frameHolder.frame.kingSwitchbackSlot.set(sp.cookingState, side, 2);
                restoreState(fixer, preW, preB);

                this.board.frameHolder.frame.reset();
                int line2 = Squares.ranks[sq] == 0 ? 6 : 7;
                this.board.frameHolder.frame.switchbackRequest1.request(side, line2, true, 2);
                restoreState(fixer, preW, preB);
            }
        }
    }

    public final void applyEdgeBlockShifted(int sq) {
        int side = sq - 1;
        PssLinker fixer = new PssLinker();
        fixer.collectLinks(this.model.info);

        int preW = this.model.counts[0];
        int preB = this.model.counts[1];
        this.model.dirty = true;

        RouteNode rp = this.model.squares[side][0];
        if (rp.getHead() != rp.getTail()) {
            SppNode sp = (SppNode) rp.getHead().value;
            if (sp.lowerBound == 2) {
                this.board.frameHolder.frame.reset();
                this.board.frameHolder.frame.kingSwitchbackSlot.set(sp.cookingState, side, 2);
                restoreState(fixer, preW, preB);

                this.board.frameHolder.frame.reset();
                this.board.frameHolder.frame.switchbackRequest1.request(side, 5, true, 2);
                restoreState(fixer, preW, preB);
            }
        }

    }

    /**
     * Every frame push starts with a reset, so no earlier slot or request carries into the next
     * apply.
     */
    private static void pushLine(int color, int manType, boolean atStart, AnalysisChangeFrame frame) {
        frame.reset();
        frame.switchbackRequest1.request(color, manType, atStart, 2);
    }

    private static void pushBound(SegmentDetour detour, AnalysisChangeFrame frame) {
        frame.reset();
        frame.kingSwitchbackSlot.set(detour.startPss, detour.color, detour.moveDelta);
    }

    // Applies the pending frame, then puts the saved counts and links back.
    private void restoreState(PssLinker fx, int preW, int preB) {
        // The apply runs first, then the counts are reset, and the links are resolved last.
        this.board.applySwitchback(null);
        this.model.counts[0] = preW;
        this.model.counts[1] = preB;
        fx.resolveLinks();
    }
}
