/*
 * Handles each strategy that the StrategySearch produces for a SeekingSolver. It counts the
 * strategy and replays it through the owner's Solver. When the callback reports a play, it saves
 * the strategy to the file writer if one exists and, outside histogram mode, adds it to the pool.
 */
package ch.alnono.a.search;

import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.solver.cook.SolverLogger;
import ch.alnono.solver.cook.stats.StrategyPool;
import ch.alnono.game.seek.listen.AbstractStrategyListener;
import ch.alnono.game.seek.search.entry.StrategyEntry;
import ch.alnono.game.seek.search.plan.Strategy;

final class SeekingListener extends AbstractStrategyListener {

    private AlnonoParameters parameters;
    private int threadId;
    private SeekingCallback callback;
    private StrategyPool stats;
    private SeekingSolver owner;

    SeekingListener(final SeekingSolver owner, final AlnonoParameters parameters,
            final int id, final SeekingCallback callback,
            final StrategyPool stats) {
        this.owner = owner;
        this.parameters = parameters;
        this.threadId = id;
        this.callback = callback;
        this.stats = stats;
    }

    @Override
    public final void onStrategy(final Strategy strategy) {
        owner.result.stats.metrics.processed += 1L;
        owner.result.stats.metrics.generated += 1L;
        // printCounter only advances while printStrategyMetrics is set, so progress is printed on
        // every 10000th strategy and the counter then restarts at 0.
        if (parameters.printStrategyMetrics 
            && ++owner.printCounter == 10000) {
            owner.printCounter = 0;
            SolverLogger.printProgress(owner.result.stats.metrics, threadId, owner.evaluator);
        }
        owner.rootSearch.reset(strategy).solve();
        if (callback.found) {
            // found is cleared before anything else, so the next strategy starts from false.
            callback.found = false;
            if (owner.callbackListener != null)
                owner.callbackListener.addStrategy(strategy);
            if (!parameters.histogramMode) {
                long start = System.currentTimeMillis();
                stats.put(StrategyEntry.from(strategy));
                // Time spent in put is added to callbackTime, which SeekingSolver reports as
                // waiting time.
                owner.callbackTime += (System.currentTimeMillis() - start);
            }
        }
    }

    @Override
    public final void onFinished() {
        if (owner.callbackListener != null) {
            owner.callbackListener.flush();
        }
    }
    
}
