/*
 * Runs one player thread of a SlaveCoordinator. It loops: wait until the coordinator raises the
 * shared strategy-available flag, held here as strategyReady, then load the published strategy and
 * game state into its StrategyPlayer, play it, and meet the other players at the barrier. Its
 * stats show the outer SharedPlayerState, so all players of one coordinator report the same state.
 */
package ch.alnono.slave;

import ch.alnono.app.model.play.GameState;
import ch.alnono.app.model.play.StrategyTable;
import ch.alnono.app.solver.SearchResult;
import ch.alnono.app.solver.ThrowableFormatter;
import ch.alnono.app.solver.slave.context.SolverContext;
import ch.alnono.app.solver.slave.context.SolverResults;
import ch.alnono.app.solver.slave.context.SolverStatus;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.commons.util.ref.FlagRef;
import ch.alnono.commons.util.ref.ObjectRef;
import ch.alnono.engine.play.solver.PlayStatistics;
import ch.alnono.engine.play.solver.RoundState;
import ch.alnono.engine.play.solver.StrategyFilter;
import ch.alnono.engine.play.solver.StrategyKey;
import ch.alnono.engine.play.solver.StrategyPlayer;
import ch.alnono.engine.play.solver.state.PlayerState;
import ch.alnono.engine.play.solver.state.SharedPlayerState;

import java.util.concurrent.CyclicBarrier;

public final class SlavePlayer extends SolverBase {
	private final StrategyPlayer solver;
	private final CyclicBarrier barrier;
	/**
	 * The coordinator's strategyAvailable flag; the barrier action clears it after each round.
	 */
	private final FlagRef strategyReady;
	public final StrategyKey seekState;
	private final FlagRef stopped;
	private final ObjectRef strategyHolder;
	private final ObjectRef stateHolder;

	public SlavePlayer(
		int _slaveId,
		AlnonoParameters params,
		SearchResult searchState,
		StrategyFilter[] filters,
		PlayStatistics outerSolvedState,
		FlagRef _stats,
		CyclicBarrier _barrier,
		FlagRef _stopped,
		FlagRef _strategyReady,
		ObjectRef _strategyHolder,
		RoundState _stateHandler,
		SharedPlayerState outerSolver,
		PlayerState solver,
		boolean createFilter,
		SolverResults _queueElementFactory,
		FlagRef innerCookStats,
		StrategyKey _seekState,
		StrategyTable slaveStrategy,
		ObjectRef _stateHolder) {
		super(
			_slaveId,
			params,
			 _stats,
			new SolverContext(
				null,
				null,
				false,
				null,
				innerCookStats,
				null,
				_queueElementFactory));
		barrier = _barrier;
		stopped = _stopped;
		strategyReady = _strategyReady;
		strategyHolder = _strategyHolder;
		seekState = _seekState;
		stateHolder = _stateHolder;
		this.solver =
			new StrategyPlayer(
				searchState,
				outerSolvedState,
				seekState,
				params,
				filters,
				slaveStrategy,
				solver,
				_stateHandler,
				createFilter);
		this.stats.playResult = this.solver.result();
		// All players report the shared outer state, not the slave state passed in as solver.
		this.stats.playerState = outerSolver;
	}

	public final void run() {
		while (!stopped.value) {
            synchronized (strategyReady) {
                while (!strategyReady.value) {
                    // On stop, the other waiters are woken too so every player sees the flag and
                    // returns.
                    if (stopped.value) {
						strategyReady.notifyAll();
                        return;
                    }
                    try {
                        strategyReady.wait();
                    } catch (Exception e) {
                        reporter.log(
                            "Exception for slave + "
                                + solverId
                                + " while waiting for next strategy:\n"
                                + e);
                    }
				}
			}
			try {
				solver.load(strategyHolder, (GameState) stateHolder.value);
				solver.play();
				// Waiting at the barrier keeps this player from taking the same strategy twice,
				// because the barrier action clears the flag before any player is released.
				barrier.await();
			} catch (Exception e) {
				reporter.log(
					"Exception for slave + "
						+ solverId
						+ " while playing:\n"
                        + ThrowableFormatter.format(e));
				// A failed play still records the error and awaits the barrier, so the round
				// completes and the coordinator blocked in playSlaves is released.
				this.stats.results.status = SolverStatus.Exception;
                this.stats.results.error = ThrowableFormatter.format(e);
                try {
                    barrier.await();
                } catch (Exception e2) {
                    // If the barrier itself fails, the exception ends this thread.
                    throw new RuntimeException(e2);
				}
			}
		}
	}
}
