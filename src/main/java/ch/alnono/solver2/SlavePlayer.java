/*
 * One worker of a MasterPlayingSolver. It runs in its own thread, waits until the master publishes
 * a round, plays it with its own StrategyPair, then meets the other slaves at the shared barrier,
 * whose action wakes the master. Stats, config flag, solution buffer, store and path cache all
 * come from the master, so results land in structures the master reads. The loop ends once the
 * master raises masterStop.
 */
package ch.alnono.solver2;

import ch.alnono.cache.impl.AbstractHashCache;
import ch.alnono.cache.impl.MultiPlayerCache;
import ch.alnono.cache2.SearchTables;
import ch.alnono.cache2.StrategyPair;
import ch.alnono.cache2.SolutionSet;
import ch.alnono.cache2.SyncCounter;
import ch.alnono.cache2.Weight;
import ch.alnono.commons.util.sync.Holder;
import ch.alnono.commons.util.sync.VolatileFlag;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.path.BranchLists;
import ch.alnono.path.PathStack;
import ch.alnono.solver.SolutionReport;
import ch.alnono.solver.cache.ResultType;
import ch.alnono.solver.cache.SolverResult;
import ch.alnono.solver.cache.SolverState;

import java.util.concurrent.CyclicBarrier;

public final class SlavePlayer extends BaseSolver {
    private final StrategyPair playEngine;
    private final CyclicBarrier barrier;
    private final VolatileFlag masterStop;
    private final VolatileFlag strategyReady;
    private final Holder pathHolder;
    private final Holder strategyHolder;
    public final SearchTables solutionStore;

    public SlavePlayer(int solverId, AlnonoParameters parameters, SolutionReport snap, Weight[] p, SolutionSet solutionBuffer,
                       VolatileFlag stopFlag, CyclicBarrier barrier,
                       VolatileFlag masterStop, VolatileFlag strategyReady,
                       Holder currentSolution, SyncCounter syncCounter, MultiPlayerCache pathChooser, AbstractHashCache cache, boolean slave1,
                       SolverResult stats, VolatileFlag config, SearchTables solutionStore, PathStack nbPath, Holder strategyHolder) {
        // Built around the master's config flag and stats, so errors recorded here show up in the
        // master's result.
        super(solverId, parameters, stopFlag, new SolverState(null, null, false, null, config, null, stats));
        this.barrier = barrier;
        this.masterStop = masterStop;
        this.strategyReady = strategyReady;
        this.pathHolder = currentSolution;
        this.solutionStore = solutionStore;
        this.strategyHolder = strategyHolder;
        this.playEngine = new StrategyPair(snap, solutionBuffer, solutionStore, parameters, p, nbPath, cache, syncCounter, slave1);
        context.trace = playEngine.getGameRules();
        // Holds the shared MultiPlayerCache even when playEngine was given a derived cache.
        context.solutionCache = pathChooser;

    }

    @Override
    public void solve() {
        while (!masterStop.flag) {
            synchronized (strategyReady) {
                // The stop flag is checked before each wait, so a stop raised before or during the
                // wait ends the thread.
                while (!strategyReady.flag) {
                    if (masterStop.flag) {
                        // Wakes the other waiting slaves so they also re-check the stop flag and
                        // return.
                        strategyReady.notifyAll();
                        return;
                    }
                    try {
                        strategyReady.wait();
                    } catch (Exception e) {
                        logger.printInline("Exception for slave + " + solverId + " while waiting for next strategy:\n" + e);
                    }
                }
            }
            try {
                // pathHolder carries the published condition and strategyHolder the master's last
                // path.
                playEngine.playMove(pathHolder, (BranchLists) strategyHolder.value);
                playEngine.reset();
                // After the last slave arrives, the barrier action clears strategyReady before
                // releasing anyone, so this loop then waits for the next round.
                barrier.await();
            } catch (Exception e) {
                logger.printInline("Exception for slave + " + solverId + " while playing:\n" + SolutionReport.stackTraceOf(e));
                context.stats.resultType = ResultType.Exception;
                context.stats.message = SolutionReport.stackTraceOf(e);
                // need to acknowledge the barrier, otherwise master will be stuck
                try {
                    barrier.await();
                } catch (Exception e2) {
                    // If even this await fails, the slave thread ends with an unchecked exception.
                    throw new RuntimeException(e2);
                }
            }
        }


    }
}
