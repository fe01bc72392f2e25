/*
 * Receives each played strategy from the Solver owned by a PlayingSolver and counts it. When the
 * verifier accepts a play, it runs verification with stopRequested raised. It then checks how many
 * solutions the tracker holds: two store a single solution in a free slot, three or more record a
 * cook. Once enough cooks exist it throws ShortcutException to end the search.
 */
package ch.alnono.a.search;

import ch.alnono.a.b.moves.MoveList;
import ch.alnono.engine.search.cook.ShortcutException;
import ch.alnono.solver.cook.SolverLogger;
import ch.alnono.game.play.result.PlayListener;
import ch.alnono.game.play.result.PlayResult;

public final class PlayingListener implements PlayListener {

    private PlayingSolver solver;

    protected PlayingListener(final PlayingSolver solver) {
        this.solver = solver;
    }

    @Override
    public final void onPlayed(final PlayResult play) {
        if (play == null)
            throw new IllegalStateException("Analysis should never fail");
        // The tracker is emptied for every play, so the size checks below count only what this
        // verify call found.
        solver.tracker.clear();
        solver.result.stats.metrics.analysed += 1L;
        // With startAtStrategyNr 5, the first four plays are counted but not recorded in the
        // histogram.
        if (solver.result.stats.metrics.analysed >= solver.parameters.startAtStrategyNr) {
            solver.result.stats.counters.record(solver.parameters.printStrategies ?
                    play.describe() : null, play.forSide(0), play.forSide(1));
        }
        if (!solver.strategySolver.accepts(play))
            return;
        try {
            solver.result.stopRequested = true;
            solver.strategySolver.verify();
        } catch (ShortcutException e) {
            // catching shortcut exception
        } finally {
            solver.result.stopRequested = false;
        }
        if (solver.tracker.getSolutions().size() > 1) {
            final var pos = solver.solution.getPosition();
            // Exactly two entries store the first one as a solution; the slot search throws once
            // all 20 slots are taken.
            if (solver.tracker.getSolutions().size() == 2) {
                final var slot = solver.result.stats.freeSlot();
                final var move = (MoveList) solver.tracker.getSolutions().iterator().next();
                SolverLogger.printSolution(move, solver.evaluator);
                solver.playedMoves.add(move);
                solver.result.stats.solutionSlots[slot] = new Solution(move, pos);
            } else if (solver.tracker.getSolutions().size() > 2) {
                if (solver.result.stats.status != Verdict.Cooked) {
                    solver.evaluator.printLine("COOKED!");
                    solver.result.stats.status = Verdict.Cooked;
                }
                // Example: five tracked solutions with maxSolutionsPerCook 3 store 3 move lists;
                // three tracked with a limit of 10 store 2, since the last entry is never
                // included.
                final int max = Math.min(solver.parameters.maxSolutionsPerCook,
                        solver.tracker.getSolutions().size() - 1);
                solver.result.stats.addCook(pos, (MoveList[]) solver.tracker.getSolutions().subList(0, max)
                        .toArray(new MoveList[0]));
                solver.cooks.incrementAndGet();
                for (int i = 0; i < max; i++) {
                    SolverLogger.printSolution((MoveList) solver.tracker.getSolutions().get(i), solver.evaluator);
                }
                if (solver.result.stats.cookCount() >= solver.parameters.stopAfterXCooks) {
                    throw new ShortcutException();
                }
            }
        }
    }
}
