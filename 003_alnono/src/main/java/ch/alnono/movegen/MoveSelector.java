/*
 * Runs one selection step over a shared Position: it rebuilds the generator's candidates, then
 * tries four detectors in fixed priority (check, combination, discovered check, back rank). The
 * first hit is passed through PathPlanner and PathWriter, and the step returns true; false means
 * no detector applied.
 */
package ch.alnono.movegen;

import ch.alnono.engine.solver.search.Position;
import ch.alnono.analysis.frame.AnalysisStack;
import ch.alnono.baseline.collision.segment.BaselineSegmentCollision;
import ch.alnono.baseline.collision.segment.BaselineSwitchbackCollision;
import ch.alnono.baseline.collision.segment.BaselineSwitchbackCollisionSolutions;
import ch.alnono.baseline.collision.segment.DetourSolutionSet;
import ch.alnono.baseline.collision.search.RegisterUsage;

public final class MoveSelector {
    private final MoveGenerator generator;
    private final PathPlanner sorter;
    private final PathWriter emitter;

    /**
     * All three helpers share the same Position; only the generator receives RegisterUsage, and
     * only the writer receives the AnalysisStack.
     */
    public MoveSelector(Position board, AnalysisStack stack, RegisterUsage info) {
        this.generator = new MoveGenerator(board, info);
        this.sorter = new PathPlanner(board);
        this.emitter = new PathWriter(board, stack);
    }

    public final boolean findNextMove() {
        // Must run before the searches below, because findCheck and findCombination read the lists
        // it fills; a check hit also hides any combination.
        this.generator.generateCandidates();

        BaselineSwitchbackCollision check;
        if ((check = this.generator.findCheck()) != null) {
            BaselineSwitchbackCollisionSolutions solutions = this.sorter.buildPlan(check);
            this.emitter.applyPlan(solutions);
            return true;
        }

        BaselineSegmentCollision combination;
        if ((combination = this.generator.findCombination()) != null) {
            DetourSolutionSet detours = this.sorter.resolveCollision(combination);
            this.emitter.applyCollision(detours);
            return true;
        }

        int dest;
        // The two integer detectors use different "none" values: -1 for the discovered check and 0
        // for the back-rank bit.
        if ((dest = this.generator.findDiscoveredCheck()) != -1) {
            this.emitter.applyEdgeBlock(dest);
            return true;
        }

        int pin;
        if ((pin = this.generator.findBackRankMate()) != 0) {
            this.emitter.applyEdgeBlockShifted(pin);
            return true;
        }

        return false;
    }
}
