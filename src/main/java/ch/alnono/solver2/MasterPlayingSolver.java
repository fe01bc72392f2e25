/*
 * Plays each dequeued strategy with several slave players, each in its own thread, instead of in
 * the playing thread. The constructor builds one SlavePlayer per numSlavePlayersPerStrategy, and
 * all of them share the solution buffer, stats, config flag, sync counter and path cache. solve()
 * starts their threads and then runs the inherited queue loop. Each playStrategy call publishes
 * the condition and last path under the playReady lock, then blocks until the barrier action sets
 * slavesDone. onPlayingFinished raises the slave stop flag, wakes waiting slaves and joins their
 * threads.
 */
package ch.alnono.solver2;

import ch.alnono.chess.analysis.query.Condition;
import ch.alnono.chess.analysis.query.condition.StrategyConditions;
import ch.alnono.cache.impl.AbstractHashCache;
import ch.alnono.cache.impl.BitBoard;
import ch.alnono.cache.impl.MultiPlayerCache;
import ch.alnono.cache2.SyncCounter;
import ch.alnono.cache2.Weight;
import ch.alnono.commons.util.sync.Holder;
import ch.alnono.commons.util.sync.VolatileFlag;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.nep.paths.Trellis;
import ch.alnono.path.BranchLists;
import ch.alnono.path.PathStack;
import ch.alnono.search.strategy.pool.StrategyQueue;
import ch.alnono.solver.SolutionReport;
import ch.alnono.solver.SolverThread;
import ch.alnono.solver.StrategyState;
import ch.alnono.solver.cache.ResultType;
import ch.alnono.solver.cache.SolverResult;
import ch.alnono.solver.cache.SolverState;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicInteger;

public final class MasterPlayingSolver extends PlayingSolver {
    /**
     * Raw list whose elements are SlavePlayer; index i decides which path stack and cache that
     * slave was given.
     */
    private final List slavePlayers;
    /**
     * Written by the master once per round with the current condition; every slave reads it as its
     * pathHolder.
     */
    private final Holder currentSolution;
    /**
     * The master stores each condition here and checks solutions against it in needsCook; slave 0
     * plays on it directly, and the other slaves use exponentOf(i) of it.
     */
    private final MultiPlayerCache pathChooser;
    private final CyclicBarrier barrier;
    /**
     * Set only by the barrier action; the master waits on it and clears it.
     */
    private final VolatileFlag slavesDone = new VolatileFlag();
    /**
     * Kept apart from stopFlag, so only onPlayingFinished ends the slave loops.
     */
    private final VolatileFlag slaveStopFlag;
    /**
     * True while a round is published. The barrier action clears it before any slave is released,
     * so a slave that loops back waits for the next round instead of replaying the same condition.
     */
    private final VolatileFlag playReady = new VolatileFlag();
    /**
     * Last path passed to playStrategy; slaves read it as their strategyHolder.
     */
    private final Holder chosenStrategy = new Holder(null);
    private final List slaveThreads;

    public List<SlavePlayer> getSlavePlayers() {
        return slavePlayers;
    }

    public MasterPlayingSolver(int solverId, AlnonoParameters parameters, StrategyState context, StrategyQueue queue, AtomicInteger completedCount, AtomicInteger cookCount, Weight[] p, VolatileFlag stopFlag, StrategyConditions filter) {
        // The master gets its own SolverState with a fresh SolverResult and config flag. Because
        // slaves receive this.context.stats and this.context.config, their results and the playing
        // flag set by PlayingListener are shared with the master.
        super(solverId, parameters, stopFlag, context, queue, completedCount, cookCount, new SolverState(null, null, false, null, new VolatileFlag(), null, new SolverResult()), filter);
        this.currentSolution = new Holder(null);
        SyncCounter syncCounter = new SyncCounter(parameters);
        // runs once all slaves reached the barrier: wakes up the waiting master
        this.barrier = new CyclicBarrier(parameters.numSlavePlayersPerStrategy, () -> {
            synchronized (slavesDone) {
                slavesDone.flag = true;
                playReady.flag = false;
                // Counters shared by all slaves restart once per round, from the thread of the
                // last slave to arrive, since CyclicBarrier runs its action there.
                syncCounter.resetCounters();
                slavesDone.notifyAll();
            }
        });

        // The barrier counts only slaves, not the master. With 3 slaves, the round ends when the
        // third one calls await. A count below 1 makes the CyclicBarrier constructor throw.
        slavePlayers = new ArrayList(parameters.numSlavePlayersPerStrategy);
        this.slaveThreads = new ArrayList(parameters.numSlavePlayersPerStrategy);
        slaveStopFlag = new VolatileFlag();
        SolutionReport snap = context.snapshot();


        PathStack nextBestPath = new PathStack();
        this.pathChooser = new MultiPlayerCache(-1, nextBestPath, parameters, snap.solverInfo.size);
        // Slave ids are solverId + i, so slave 0 shares the master's id; only slave 0 gets
        // nextBestPath, pathChooser itself and the true flag.
        for (int i = 0; i < parameters.numSlavePlayersPerStrategy; i++) {
            final PathStack nbPath;
            final AbstractHashCache cache;
            if (i == 0) {
                nbPath = nextBestPath;
                cache = pathChooser;
            } else {
                nbPath = new PathStack();
                cache = pathChooser.exponentOf(i);
            }
            slavePlayers.add(
                    new SlavePlayer(solverId + i, parameters, snap, p, solutionBuffer, stopFlag, barrier, slaveStopFlag, playReady, currentSolution, syncCounter, pathChooser,
                            cache, i == 0, this.context.stats, this.context.config, solutionStore, nbPath, chosenStrategy));
        }
    }

    @Override
    public void solve() {
        for (int i = 0; i < parameters.numSlavePlayersPerStrategy; i++) {
            SlavePlayer p = (SlavePlayer) slavePlayers.get(i);
            // Threads must be running before super.solve(), because the first playStrategy blocks
            // until every slave has reached the barrier.
            SolverThread t = new SolverThread(p::solve, p.context, p.logger);
            slaveThreads.add(t);
            t.start();
        }
        super.solve();
    }

    @Override
    protected void playStrategy(Holder strategyPullBuffer, BranchLists lastPath) {
        chosenStrategy.value = lastPath;
        // Resetting before publishing leaves the barrier unbroken even if a previous round broke
        // it, so slave awaits in this round don't fail at once.
        barrier.reset();
        synchronized (playReady) {
            playReady.flag = true;
            currentSolution.value = strategyPullBuffer.value;
            // playCount is incremented before storing, so the first round is stored under 1.
            pathChooser.store(++playCount, (Condition) currentSolution.value);
            playReady.notifyAll();
        }

        try {
            synchronized (slavesDone) {
                // The loop guards against spurious wakeups and falls through at once if the
                // barrier action already ran; clearing the flag arms the next round.
                while (!slavesDone.flag) {
                    slavesDone.wait();
                }
                slavesDone.flag = false;
            }
        } catch (InterruptedException e) {
            // PlayingListener.runWith catches only SearchAbortedException, so this wrapper
            // propagates up to the playing loop.
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean needsCook(BranchLists path) {
        // Once the cache reports its limit, every single solution is replayed.
        if (pathChooser.isLimitReached()) return true;
        Trellis p = Trellis.fromEdges(path);
        // The depth of the played condition must match the path, e.g. depth 3 needs a trellis of
        // size 4. The loop then checks states 1 and 2, skipping the endpoints, and any state
        // without an exact cache entry forces a replay.
        if (((Condition) currentSolution.value).getMetadata().depth + 1 != p.size()) return true;
        for (int i = 1; i < p.size() - 1; i++) {
            BitBoard board = p.stateAt(i);
            if (!pathChooser.hasExactEntry(i, board)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onPlayingFinished() {
        try {
            // The flag is set before notifying, so slaves woken from their wait see it and return;
            // slaves in mid-round see it at their loop head after the barrier.
            slaveStopFlag.flag = true;
            synchronized (playReady) {
                playReady.notifyAll();
            }
            for (Object t : slaveThreads) {
                ((SolverThread) t).join();
            }
        } catch (Throwable e) {
            // A failed join is recorded in the shared stats before any slave still alive is forced
            // to end.
            context.stats.resultType = ResultType.Exception;
            context.stats.message = SolutionReport.stackTraceOf(e);
            // stop every slave thread still running, then rethrow
            for (Object t : slaveThreads) {
                if(((SolverThread)t).isAlive()) {
                    ((SolverThread)t).stop();
                }
            }
            throw new RuntimeException("Exception while waiting for slave player thread to finish", e);
        }
    }
}
