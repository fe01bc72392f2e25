package ch.alnono.engine.seek.listener;

import ch.alnono.engine.seek.board.strategy.Strategy;
import ch.alnono.engine.seek.progress.ProgressListener;
import ch.alnono.engine.seek.solver.grid.NodeGrid;

/**
 * A seeker's listener: onStrategy for each strategy found, finish when the seeker is done.
 */
public abstract class StrategyListener implements ProgressListener {

    public abstract void onStrategy(Strategy strategy);

    public abstract void finish();

    @Override
    public final void solutionFound(NodeGrid strategy) {
        // Final, so every found NodeGrid reaches subclasses only through onStrategy, as a
        // Strategy.
        onStrategy(strategy);
    }

    @Override
    public final void seekFinished() {
        // Subclasses end their work in finish; seekFinished cannot be overridden.
        finish();
    }
}
