/*
 * Handles each condition the playing engine reports for a dequeued strategy. It checks the
 * free-move bounds and the solver's filter, runs the solver's playStrategy on the condition, and
 * sorts the outcome. A single solution is recorded, after a replay seeded with that solution when
 * needsCook asks for one. Several solutions, or a replay that doesn't end with exactly one, count
 * as a cook. playHolder is reused for every run.
 */
package ch.alnono.solver2;

import ch.alnono.chess.analysis.query.Condition;
import ch.alnono.chess.analysis.query.PieceSource;
import ch.alnono.commons.util.sync.Holder;
import ch.alnono.path.BranchLists;
import ch.alnono.core.solver.search.SearchAbortedException;
import ch.alnono.search.strategy.StrategyPattern;
import ch.alnono.solver.cache.ResultType;

import java.util.List;
import java.util.function.Consumer;

public final class PlayingListener implements PieceSource {
    private long solutionCount = 0;
    private final Holder playHolder;
    private PlayingSolver solver;

    protected PlayingListener(PlayingSolver solver) {
        this.solver = solver;
        playHolder = new Holder(null);
    }

    @Override
    public final void accept(Condition state) {
        if (state == null) return;
        BaseSolver c = solver;
        // Count index 0 is white, 1 is black.
        int whiteFreeMovesInclusive = state.getCount(0);
        int blackFreeMovesInclusive = state.getCount(1);
        // Each bound set to -1 is disabled. For example, with minWhite 2, maxTotal 5 and the rest
        // at -1, counts 3 and 1 pass (total 4), while 3 and 3 fail (total 6).
        if (((c.parameters.minWhiteFreeMovesInclusive == -1) || ((c.parameters.minWhiteFreeMovesInclusive) <= whiteFreeMovesInclusive)) &&
                ((c.parameters.minBlackFreeMovesInclusive == -1) || ((c.parameters.minBlackFreeMovesInclusive) <= blackFreeMovesInclusive)) &&
                ((c.parameters.minTotalFreeMovesInclusive == -1) || ((c.parameters.minTotalFreeMovesInclusive) <= whiteFreeMovesInclusive + blackFreeMovesInclusive)) &&
                ((c.parameters.maxWhiteFreeMovesInclusive == -1) || ((c.parameters.maxWhiteFreeMovesInclusive) >= whiteFreeMovesInclusive)) &&
                ((c.parameters.maxBlackFreeMovesInclusive == -1) || ((c.parameters.maxBlackFreeMovesInclusive) >= blackFreeMovesInclusive)) &&
                ((c.parameters.maxTotalFreeMovesInclusive == -1) || ((c.parameters.maxTotalFreeMovesInclusive) >= whiteFreeMovesInclusive + blackFreeMovesInclusive))) {

            if (solver.filter != null && !solver.filter.matches(state)) return;


            // The buffer is cleared before each run, so its size reflects only this condition.
            solver.solutionBuffer.clear();
            solver.context.stats.moves.depth++;
            // Stats are recorded only from startAtStrategyNr on; depth is the global counter
            // in stats, separate from this listener's own solutionCount.
            if ((solver.context.stats.moves.depth >= (solver.parameters.startAtStrategyNr))) {
                solver.context.stats.stats.record(solver.parameters.printStrategies ? state.getCells() : null, state.getCount(0), state.getCount(1));
            }
            // With startAtStrategyNr 3, the first two accepted conditions are counted but never
            // played.
            if (solver.parameters.startAtStrategyNr <= ++solutionCount) {
                runWith(state, null);
            } else return;

            // An empty buffer records nothing.
            if (solver.solutionBuffer.size() > 0) {
                List<BranchLists> list = solver.solutionBuffer.getSolutions();
                if (list.size() == 1) {
                    BranchLists solution = list.get(0);
                    // The replay passes the solution as lastPath and starts from an emptied
                    // buffer.
                    if (solver.needsCook(solution)) {
                        solver.solutionBuffer.clear();
                        runWith(state, solution);
                        list = solver.solutionBuffer.getSolutions();
                        if (list.size() != 1) {
                            // replaying with the found solution did not confirm it as the only one
                            cook(state);
                            return;
                        }
                        recordSolution(state, list.get(0));
                    } else {
                        recordSolution(state, solution);
                    }
                } else if (list.size() > 1) {
                    cook(state);
                }
            }
        }
    }

    private void recordSolution(Condition state, BranchLists solution) {
        StrategyPattern.logBoard(solution, solver.logger);
        solver.context.stats.addSolution(solution, state.getInput());
    }

    private void cook(Condition state) {
        if (solver.context.stats.resultType != ResultType.Cooked) {
            solver.logger.printInline("COOKED!");
            solver.context.stats.resultType = ResultType.Cooked;
        }

        // With maxSolutionsPerCook 2 and 5 buffered solutions, only the first 2 are stored with
        // the cook, but all 5 are logged.
        int count = Math.min(solver.parameters.maxSolutionsPerCook, solver.solutionBuffer.size());
        solver.context.stats.addCook(state.getInput(), solver.solutionBuffer.first(count));
        solver.cookCount.incrementAndGet();
        solver.solutionBuffer.forEachSolution((Consumer<BranchLists>) solution -> StrategyPattern.logBoard(solution, solver.logger));
        // The limit is checked against the stored cooks; reaching it aborts the whole
        // search through the playing loop.
        if (solver.context.stats.solutions.cookCount() >= solver.parameters.stopAfterXCooks) throw new SearchAbortedException();
    }

    private void runWith(Condition state, BranchLists lastPath) {
        try {
            // The config flag is true only while a play runs; the master hands this same flag to
            // its slaves, and finally clears it even when play throws.
            solver.context.config.flag = true;
            playHolder.value = state;
            solver.playStrategy(playHolder, lastPath);
        } catch (SearchAbortedException e) {
            // this is like break, just abort the search
        } finally {
            solver.context.config.flag = false;
        }
    }
}
