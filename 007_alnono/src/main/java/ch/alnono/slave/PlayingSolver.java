/*
 * Runs one solver thread's loop. It repeatedly fills the reusable strategyKey with the next table
 * from the shared WorkQueue, then has a StrategyGenerator, built from the job, play that table.
 * Strategies come back through a StrategyListener, which calls this class's abstract play and
 * canEliminate. The loop ends when takeInto sees the end marker or the context flag turns true.
 * Failures are recorded in stats and rethrown, and the finally block reports timing and increments
 * the shared finished counter.
 */
package ch.alnono.slave;

import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.commons.solving.context.PlayerState;
import ch.alnono.app.solver.slave.context.SolverContext;
import ch.alnono.core.result.solution.Solution;
import ch.alnono.core.solver.ExceptionFormatter;
import ch.alnono.solver.job.SearchJob;
import ch.alnono.solver.job.StopSearchException;
import ch.alnono.solver.queue.WorkQueue;
import ch.alnono.core.solver.slave.stats.SolveStatus;
import ch.alnono.commons.util.ref.FlagRef;
import ch.alnono.engine.board.queue.key.StrategyKey;
import ch.alnono.engine.strategy.model.condition.ParsedCondition;
import ch.alnono.engine.strategy.play.StrategyGenerator;
import ch.alnono.engine.tracking.collect.PlayState;
import ch.alnono.engine.tracking.collect.SolutionCollector;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class PlayingSolver extends SolverBase {
    /**
     * Reusable buffer that takeInto overwrites with each table's cells and that prepare then
     * receives for that table.
     */
    private final StrategyKey strategyKey;
    final ParsedCondition filter;
    /**
     * The listener resets it before each play and reads its count and solutions right after.
     */
    protected final SolutionCollector cookStats;
    public final PlayState stats2;
    private final WorkQueue strategyQueue;
    protected final AtomicInteger cooks;
    protected long strategyCount;
    private AtomicInteger finished;
    private final StrategyGenerator playRunner;

    public PlayingSolver(int solverId, AlnonoParameters parameters, FlagRef context, SearchJob job, WorkQueue strategyQueue, AtomicInteger finished, AtomicInteger cooksParameter, SolverContext stats, ParsedCondition filter)
    {
        super(solverId, parameters, context, stats);
        this.filter = filter;
        this.stats2 = new PlayState();
        this.strategyQueue = strategyQueue;
        this.finished = finished;
        this.cooks = cooksParameter;
        this.cookStats = new SolutionCollector(parameters);
        playRunner = new StrategyGenerator(job, new StrategyListener(this), parameters);
        strategyKey = StrategyKey.of(job);
    }

    @Override
    public void run() {
        long fullStartTime = System.currentTimeMillis();
        long playingTime = 0;
        Throwable error = null;

        try {
            while(strategyQueue.takeInto(strategyKey) && !context.value)
            {
                long startTime = System.currentTimeMillis();

                // Counted before playing, so a table that throws is counted too.
                stats.results.counters.tables++;
                try {
                    playRunner.prepare(strategyKey).run();
                } catch(StopSearchException stop) {
                    throw stop;
                } catch(Throwable t) {
                    stats.results.errorMessage = "Exception occurred for strategy:\n" + strategyKey + "\n" + ExceptionFormatter.format(t);
                    stats.results.status = SolveStatus.Exception;
                    throw t;
                }

                long endTime = System.currentTimeMillis();
                // Only tables that finish without exception add to playingTime.
                playingTime += endTime - startTime;
            }
        } catch(Throwable t) {
            reporter.println("Exception while playing");
            reporter.println(ExceptionFormatter.format(t));
            reporter.println(Arrays.deepToString(t.getStackTrace()));
            // Set for every throwable reaching here, StopSearchException included, so a stop also
            // reports as failing.
            error = t;
            throw t;
        } finally {
            try {
                onPlayingFinished();
                reporter.println("After onPlayingFinished");

                long fullEndTime = System.currentTimeMillis();
                long fullTime = fullEndTime - fullStartTime;
                // Waiting is whatever was not playing, mostly time blocked in takeInto; e.g. a
                // full 10000 ms with 7500 ms playing gives 2.5 s waiting and a ratio of 0.75.
                long waitingTime = fullTime - playingTime;

                stats.results.durationSeconds = (double)fullTime / 1000.0;

                reporter.println("Finished " + (error != null ? "(failing) " : "") + "with PlayingSolver: " + solverId + ", Time spent waiting: " + waitingTime / 1000.0 + ", Time spent playing: " + playingTime / 1000.0 + ", Relative time spent playing: " + (double)playingTime / (double)fullTime);

                if (error != null) {
                    reporter.println("Failed for strategy: " + strategyKey);
                }
            } finally {
                // The nested finally keeps this increment running even if onPlayingFinished or a
                // report line throws.
                finished.incrementAndGet();
            }
        }
    }

    /**
     * Called by StrategyListener for each accepted strategy: first with a null solution, then
     * again with the lone solution when canEliminate accepts it.
     */
    protected abstract void play(PlayerState player, Solution solution);

    public abstract boolean canEliminate(Solution solution);

    protected void onPlayingFinished()
    {
    }
}
