/*
 * Plays each strategy in the playing thread itself with one StrategyPair, without slaves or a
 * barrier. needsCook always returns false, so PlayingListener records a single solution straight
 * away without a replay.
 */
package ch.alnono.solver2;

import ch.alnono.chess.analysis.query.Condition;
import ch.alnono.chess.analysis.query.condition.StrategyConditions;
import ch.alnono.cache.impl.AdaptiveStatsCache;
import ch.alnono.cache2.StrategyPair;
import ch.alnono.cache2.SyncCounter;
import ch.alnono.cache2.Weight;
import ch.alnono.commons.util.sync.Holder;
import ch.alnono.commons.util.sync.VolatileFlag;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.path.BranchLists;
import ch.alnono.path.PathStack;
import ch.alnono.search.strategy.pool.StrategyQueue;
import ch.alnono.solver.StrategyState;
import ch.alnono.solver.cache.SolverResult;
import ch.alnono.solver.cache.SolverState;

import java.util.concurrent.atomic.AtomicInteger;

public final class SinglePlayingSolver extends PlayingSolver {
    private final StrategyPair playEngine;

    public SinglePlayingSolver(int solverId, AlnonoParameters parameters, StrategyState context, StrategyQueue queue, AtomicInteger completedCount, AtomicInteger cookCount, Weight[] p, VolatileFlag stopFlag, StrategyConditions filter) {
        super(solverId, parameters, stopFlag, context, queue, completedCount, cookCount, new SolverState(null, null, false, null, new VolatileFlag(), null, new SolverResult()), filter);
        PathStack nextBestPath = new PathStack();
        AdaptiveStatsCache pathChooser = new AdaptiveStatsCache(-1, nextBestPath, parameters, context.context.size);
        // Passes true as the last flag, the same value the master passes only for its first slave.
        this.playEngine = new StrategyPair(context.snapshot(), solutionBuffer, solutionStore, parameters, p, nextBestPath, pathChooser, new SyncCounter(parameters), true);
        this.context.trace = playEngine.getGameRules();
        this.context.solutionCache = playEngine.getCache();
    }
    
    @Override
    public boolean needsCook(BranchLists t) {
        return false;
    }

    @Override
    protected void playStrategy(Holder strategyPullBuffer, BranchLists lastPath) {
        // playCount is incremented first, and the condition is stored in the engine's cache before
        // it is played.
        this.context.solutionCache.store(++playCount, (Condition) strategyPullBuffer.value);
        playEngine.playMove(strategyPullBuffer, lastPath);
        // reset runs only if playMove returns normally; an exception skips it and propagates to
        // the listener's runWith.
        playEngine.reset();
    }
}
