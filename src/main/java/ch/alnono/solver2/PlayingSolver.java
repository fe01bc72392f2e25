/*
 * Consumer side of the strategy queue. solve() pulls strategies one at a time into a reused
 * Strategy and has the engine compute counts on it. The engine reports conditions to a
 * PlayingListener, which calls back into the subclass's playStrategy and needsCook. Subclasses
 * decide how a strategy is played, onPlayingFinished is the hook run before the final timing
 * report, and completedCount is incremented once per solve() whatever the outcome.
 */
package ch.alnono.solver2;

import ch.alnono.chess.analysis.query.condition.StrategyConditions;
import ch.alnono.engine.seek.board.strategy.Strategy;
import ch.alnono.cache2.SearchTables;
import ch.alnono.cache2.SolutionSet;
import ch.alnono.commons.util.sync.Holder;
import ch.alnono.commons.util.sync.VolatileFlag;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.path.BranchLists;
import ch.alnono.core.solver.search.SearchAbortedException;
import ch.alnono.search.strategy.pool.StrategyQueue;
import ch.alnono.solver.SolutionReport;
import ch.alnono.solver.StrategyState;
import ch.alnono.solver.cache.ResultType;
import ch.alnono.solver.cache.SolverState;
import ch.alnono.trellis.TorrentEngine;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class PlayingSolver extends BaseSolver {
    private final Strategy strategy;
    private final StrategyQueue queue;
    private final TorrentEngine strategyRunner;
    protected final AtomicInteger cookCount;
    private AtomicInteger completedCount;
    /**
     * Read by PlayingListener; null accepts every condition.
     */
    final StrategyConditions filter;
    public final SearchTables solutionStore;
    /**
     * Incremented by subclasses before each store, numbering the plays from 1.
     */
    protected long playCount;
    /**
     * Filled by the play engines and read and cleared by the listener; the master shares it with
     * all its slaves.
     */
    protected final SolutionSet solutionBuffer;

    public abstract boolean needsCook(BranchLists path);
    protected abstract void playStrategy(Holder holder, BranchLists path);

    public PlayingSolver(int solverId, AlnonoParameters parameters, VolatileFlag stopFlag, StrategyState context, StrategyQueue queue, AtomicInteger completedCount, AtomicInteger cookCount, SolverState solverContext, StrategyConditions filter) {
        super(solverId, parameters, stopFlag, solverContext);
        this.filter = filter;
        this.solutionStore = new SearchTables();
        this.queue = queue;
        this.completedCount = completedCount;
        this.cookCount = cookCount;
        this.solutionBuffer = new SolutionSet(parameters);
        // Engine and strategy are built from the StrategyState argument, while the inherited
        // context is the separate SolverState passed to super.
        this.strategyRunner = TorrentEngine.create(context, new PlayingListener(this), parameters);
        this.strategy = Strategy.create(context);
    }

    @Override
    public void solve() {
        Throwable err = null;
        long startTime = System.currentTimeMillis();
        long playingTime = 0;
        try {
            // dequeueInto fills strategy and returns false when the queue is done. The stop check
            // comes after it, so a strategy dequeued while stopping is dropped; the return still
            // runs the finally blocks.
            while (queue.dequeueInto(strategy)) {
                if (stopFlag.flag) return;
                long start = System.currentTimeMillis();
                context.stats.moves.hits++;
                try {
                    strategyRunner.reset(strategy).computeCounts();
                } catch (SearchAbortedException e) {
                    throw e;
                } catch (Throwable t) {
                    context.stats.message = "Exception occurred for strategy:\n" + strategy + "\n" + SolutionReport.stackTraceOf(t);
                    context.stats.resultType = ResultType.Exception;
                    throw t;
                }
                // Only computeCounts time counts as playing; time blocked in dequeueInto ends up
                // as waiting time.
                playingTime += System.currentTimeMillis() - start;
            }
        } catch (Throwable t) {
            logger.printInline("Exception while playing");
            logger.printInline(SolutionReport.stackTraceOf(t));
            logger.printInline(Arrays.deepToString(t.getStackTrace()));
            err = t;
            throw t;
        } finally {
            try {
                onPlayingFinished();
                logger.printInline("After onPlayingFinished");
                long totalTime = System.currentTimeMillis() - startTime;
                // E.g. 10000 ms total with 7500 ms playing reports 2.5 s waiting and a ratio of
                // 0.75.
                long waitingTime = totalTime - playingTime;
                context.stats.cost = totalTime / 1000d;
                logger.printInline("Finished " + (err != null ? "(failing) " : "") + "with PlayingSolver: "
                        + solverId + ", Time spent waiting: "
                        + waitingTime / 1000d + ", Time spent playing: "
                        + playingTime / 1000d + ", Relative time spent playing: "
                        + (double) playingTime / (double) totalTime);
                if (err != null) {
                    logger.printInline("Failed for strategy: " + strategy);
                }
            } finally {
                // The nested finally counts the run even if onPlayingFinished throws, e.g. when
                // the master fails to join its slaves.
                completedCount.incrementAndGet();
            }
        }
    }

    protected void onPlayingFinished() {}
}
