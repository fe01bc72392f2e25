/*
 * Feeds strategies read from a file instead of seeking them. solve() reads batches from the
 * StrategyFileReader and enqueues every entry for the playing solvers until a batch comes back
 * empty or the stop flag is set. A failure is recorded in the stats as Exception and not rethrown,
 * and onFinished runs in every case.
 */
package ch.alnono.solver2;

import ch.alnono.b.c.b.pathdata.StrategyData;
import ch.alnono.commons.util.sync.VolatileFlag;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.search.strategy.pool.StrategyQueue;
import ch.alnono.solver.StrategyFileReader;
import ch.alnono.solver.cache.ResultType;
import ch.alnono.solver.cache.SolverState;

import java.util.List;

public final class SolutionConsumer extends BaseSolver {
    private final Runnable onFinished;
    private final StrategyQueue solutionSink;
    private final StrategyFileReader solutionSource;

    public SolutionConsumer(int solverId, AlnonoParameters parameters, StrategyQueue solutionSink, Runnable onFinished, VolatileFlag stopFlag, StrategyFileReader solutionSource) {
        super(solverId, parameters, stopFlag, SolverState.createDefault());
        this.solutionSink = solutionSink;
        this.onFinished = onFinished;
        this.solutionSource = solutionSource;
    }

    @Override
    public void solve() {
        try {
            List<StrategyData> strategies = solutionSource.readNext();
            // The stop flag is checked only between batches, so a started batch is enqueued in
            // full; an empty first batch enqueues nothing.
            while (strategies.size() > 0 && !stopFlag.flag) {
                for (StrategyData strategy : strategies) {
                    solutionSink.enqueue(strategy);
                }
                strategies.clear();
                strategies = solutionSource.readNext();
            }
        } catch (Exception e) {
            context.stats.resultType = ResultType.Exception;
        } finally {
            onFinished.run();
        }
    }
}
