/*
 * Collects results from the StrategyExecutor built in SeekingTask: each non-null strategy passing
 * the owner's filter has its two payoffs recorded.
 */
package ch.alnono.slave;

import ch.alnono.engine.core.strategy.PlayResultListener;
import ch.alnono.engine.core.strategy.Strategy;

public final class ResultListener implements PlayResultListener {
    private SeekingTask owner;
    /**
     * Set on each match but only cleared by StrategyListener2, which checks it after every
     * candidate.
     */
    public boolean strategyReceived;

    protected ResultListener(SeekingTask _owner) {
        owner = _owner;
    }

    @Override
    public final void strategyPlayed(Strategy strategy) {
        if (strategy != null 
            && (owner.filter == null 
                || owner.filter.matches(strategy))) {
            strategyReceived = true;
            owner.stats.results.outcomes.record(
                owner.parameters.printStrategies ? strategy.describe() : null,
                strategy.payoff(0),
                strategy.payoff(1));
        }
    }
}
