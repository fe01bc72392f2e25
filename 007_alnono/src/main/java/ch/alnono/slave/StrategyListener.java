/*
 * Receives each strategy the generator produces and decides its fate. Strategies outside the
 * free-move bounds or the user filter are dropped. The rest are logged and, from startAtStrategyNr
 * on, played through the owning PlayingSolver. A single solution is either recorded directly or,
 * when canEliminate allows, replayed with that solution. Several solutions count as a cook, which
 * can end the whole search by throwing StopSearchException.
 */
package ch.alnono.slave;

import ch.alnono.commons.solving.context.PlayerState;
import ch.alnono.core.result.solution.Solution;
import ch.alnono.solver.job.SearchJob;
import ch.alnono.solver.job.StopSearchException;
import ch.alnono.core.solver.slave.stats.SolveStatus;
import ch.alnono.engine.strategy.model.Strategy;
import ch.alnono.engine.strategy.model.StrategyConsumer;

import java.util.List;

public final class StrategyListener implements StrategyConsumer {
    /**
     * Counts strategies that passed both filters and is compared against startAtStrategyNr.
     */
    private long strategyNr;
    private PlayingSolver solver;
    /**
     * One PlayerState is reused for every play; its strategy field is set before each call.
     */
    private final PlayerState playerStats;

    protected StrategyListener(PlayingSolver solver) {
        this.solver = solver;
        this.playerStats = new PlayerState(null);
    }

    @Override
    public final void onStrategy(Strategy strategy) {
        if (strategy == null) {
            return;
        }

        // Skip strategies outside the configured free move limits (-1 means no limit)
        int whiteFreeMoves = strategy.freeMoves(0);
        int blackFreeMoves = strategy.freeMoves(1);
        // e.g. maxTotalFreeMovesInclusive 5 with 3 white and 3 black free moves gives a total of
        // 6, so the strategy is skipped.
        if (solver.parameters.minWhiteFreeMovesInclusive != -1 && solver.parameters.minWhiteFreeMovesInclusive > whiteFreeMoves
                || solver.parameters.minBlackFreeMovesInclusive != -1 && solver.parameters.minBlackFreeMovesInclusive > blackFreeMoves
                || solver.parameters.minTotalFreeMovesInclusive != -1 && solver.parameters.minTotalFreeMovesInclusive > whiteFreeMoves + blackFreeMoves
                || solver.parameters.maxWhiteFreeMovesInclusive != -1 && solver.parameters.maxWhiteFreeMovesInclusive < whiteFreeMoves
                || solver.parameters.maxBlackFreeMovesInclusive != -1 && solver.parameters.maxBlackFreeMovesInclusive < blackFreeMoves
                || solver.parameters.maxTotalFreeMovesInclusive != -1 && solver.parameters.maxTotalFreeMovesInclusive < whiteFreeMoves + blackFreeMoves) {
            return;
        }

        // A null filter, which ConditionParser returns for null input, accepts every strategy.
        if ((solver.filter != null) && !solver.filter.matches(strategy))
        {
            return;
        }

        // Cleared before the first play so the count below reflects only this strategy.
        this.solver.cookStats.reset();
        solver.stats.results.counters.strategies++;
        if (solver.stats.results.counters.strategies >= solver.parameters.startAtStrategyNr) {
            solver.stats.results.strategyLog.add(this.solver.parameters.printStrategies
                    ? strategy.describe()
                    : null,
                strategy.freeMoves(0),
                strategy.freeMoves(1));
        }

        strategyNr++;

        if (solver.parameters.startAtStrategyNr <= strategyNr) {

            playStrategy(strategy, null);
            // Have a solution? Try to eliminate if possible
            if (solver.cookStats.count() > 0) {
                List<Solution> solutions = solver.cookStats.getSolutions();

                // If only one solution - try to eliminate it
                if (solutions.size() == 1) {
                    Solution solution = solutions.get(0);

                    if (solver.canEliminate(solution)) {
                        this.solver.cookStats.reset();
                        playStrategy(strategy, solution);

                        solutions = solver.cookStats.getSolutions();

                        // More solutions? Not eliminated, so cook
                        if (solutions.size() != 1) {
                            cook(strategy);
                        } else {
                            // Eliminated! Found a valid solution
                            recordSolution(strategy, solutions.get(0));
                        }
                    } else {
                        recordSolution(strategy, solution);
                    }
                } else
                {
                    if (solutions.size() > 1) {
                        cook(strategy);
                    }
                }
            }
        }
    }

    private void recordSolution(Strategy strategy, Solution solution)
    {
        SearchJob.reportSolution(solution, solver.reporter);
        solver.stats.results.addSolution(solution, strategy.moves());
    }

    private void cook(Strategy strategy)
    {
        // The status flips to Cooked and the banner prints only on the first cook.
        if (solver.stats.results.status != SolveStatus.Cooked) {
            solver.reporter.println("COOKED!");
            solver.stats.results.status = SolveStatus.Cooked;
        }

        // Fill solutions into stats
        int numberOfSolutionsToWriteOut = Math.min(solver.parameters.maxSolutionsPerCook, solver.cookStats.count());
        // At most maxSolutionsPerCook solutions are stored, but all of them are printed below;
        // e.g. a limit of 3 with 7 solutions stores 3 and prints 7.
        solver.stats.results.addCook(strategy.moves(), solver.cookStats.first(numberOfSolutionsToWriteOut));

        solver.cooks.incrementAndGet();
        solver.cookStats.forEach(sol -> SearchJob.reportSolution(sol, solver.reporter));

        if (solver.stats.results.cooks.count() >= solver.parameters.stopAfterXCooks) {
            // Thrown outside playStrategy's catch, so it leaves onStrategy; PlayingSolver.run
            // rethrows it when it arrives there.
            throw new StopSearchException();
        }
    }

    /**
     * A StopSearchException from play only ends this play and is swallowed; the finally clears the
     * playing flag on every exit.
     */
    private void playStrategy(Strategy strategy, Solution solution) {
        try {
            solver.stats.state.playing = true;
            playerStats.strategy = strategy;
            solver.play(playerStats, solution);
        } catch (StopSearchException ignored) {
        } finally {
            solver.stats.state.playing = false;
        }
    }
}
