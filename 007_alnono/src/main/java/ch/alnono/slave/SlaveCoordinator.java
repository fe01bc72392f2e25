/*
 * Plays each strategy with several SlavePlayer threads at once. playSlaves publishes the strategy
 * and game state under the strategyAvailable lock, wakes the players and blocks until all of them
 * reach the CyclicBarrier, whose action flips strategyReady and advances the round. Player 0 works
 * on the SharedPlayerState and the first strategy table; the others get their own table and a
 * state from forSlave. onPlayingFinished raises the stop flag, wakes waiting players and joins
 * every thread.
 */
package ch.alnono.slave;

import ch.alnono.app.model.play.GameState;
import ch.alnono.app.model.play.StrategyTable;
import ch.alnono.app.solver.SearchResult;
import ch.alnono.app.solver.SlaveThread;
import ch.alnono.app.solver.ThrowableFormatter;
import ch.alnono.solver.job.SearchJob;
import ch.alnono.solver.queue.WorkQueue;
import ch.alnono.app.solver.slave.context.SolverContext;
import ch.alnono.app.solver.slave.context.SolverResults;
import ch.alnono.app.solver.slave.context.SolverStatus;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.commons.util.ref.BooleanRef;
import ch.alnono.commons.util.ref.FlagRef;
import ch.alnono.commons.util.ref.ObjectRef;
import ch.alnono.engine.core.strategy.Strategy;
import ch.alnono.engine.core.strategy.condition.ParsedCondition;
import ch.alnono.engine.play.solver.RoundState;
import ch.alnono.engine.play.solver.StrategyFilter;
import ch.alnono.engine.play.solver.state.PlayerState;
import ch.alnono.engine.play.solver.state.SharedPlayerState;
import ch.alnono.engine.play.solver.state.StatePart;
import ch.alnono.engine.play.solver.state.parts.StateParts;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicInteger;

public final class SlaveCoordinator extends PlayingSolver {
	private final List slavePlayers;
	private final List slaveThreads;
	private final FlagRef stopFlag;
	private final BooleanRef strategyReady =
		new BooleanRef(false);
	private final CyclicBarrier barrier;
	private final FlagRef strategyAvailable =
		new FlagRef();
	private final ObjectRef currentStrategy;
	private final ObjectRef currentPlayState = new ObjectRef(null);
	private final SharedPlayerState solver;

	public SlaveCoordinator(
		int id,
		AlnonoParameters params,
		SearchJob search,
		WorkQueue queue,
		AtomicInteger strategyCount,
		AtomicInteger _strategyNr,
		StrategyFilter[] filters,
		FlagRef _stats,
		ParsedCondition payoffFilter) {
		super(
			id,
			params,
			 _stats,
			search,
			queue,
			strategyCount,
			_strategyNr,
			new SolverContext(
				null,
				null,
				false,
				null,
				new FlagRef(),
				null,
				new SolverResults()),
			payoffFilter);
		currentStrategy = new ObjectRef(null);
		RoundState stateHandler =
			new RoundState(params);
		// The barrier action runs in the last player to arrive, before any player is released, so
		// strategyAvailable is already false when players loop back to wait; the coordinator
		// blocked in playSlaves is woken through strategyReady.
		barrier =
			new CyclicBarrier(params.numSlavePlayersPerStrategy, () -> {
			    synchronized (strategyReady) {
                    strategyReady.value = true;
                    strategyAvailable.value = false;
                    stateHandler.nextRound();
                    strategyReady.notifyAll();
                }
		});
		slavePlayers = new ArrayList(params.numSlavePlayersPerStrategy);
		slaveThreads = new ArrayList(params.numSlavePlayersPerStrategy);
		stopFlag =
			new FlagRef();
		SearchResult seek = search.createResult();
		StrategyTable firstStrategy =
			new StrategyTable();
		solver =
			new SharedPlayerState(
				-1,
				firstStrategy,
				params,
				seek.definition.rules);
		// Player ids run from id to id + numSlavePlayersPerStrategy - 1; only player 0 gets
		// createFilter true.
		for (int i = 0; i < params.numSlavePlayersPerStrategy; i++) {
			StrategyTable slaveStrategy;
			PlayerState slaveSolver;
			if (i == 0) {
				slaveStrategy = firstStrategy;
				slaveSolver = solver;
			} else {
				slaveStrategy =
					new StrategyTable();
				slaveSolver = solver.forSlave(i);
			}
			slavePlayers.add(
				new SlavePlayer(
					id + i,
					params,
					seek,
					filters,
					cookStats,
					_stats,
					barrier,
					stopFlag,
					strategyAvailable,
					currentStrategy,
					stateHandler,
					solver,
					slaveSolver,
					i == 0,
					stats.results,
					stats.nestedFlag,
					strategyKey,
					slaveStrategy,
					currentPlayState));
		}
	}

	public final List getSlavePlayers() {
		return slavePlayers;
	}

	@Override
	public final void run() {
		// Threads are started before super.run so the players are already waiting on
		// strategyAvailable when strategies arrive.
		for (int i = 0; i < parameters.numSlavePlayersPerStrategy; i++) {
			SlavePlayer player = (SlavePlayer) slavePlayers.get(i);
			SlaveThread sr =
				new SlaveThread(
					player::run,
					player.stats,
					player.reporter);
			slaveThreads.add(sr);
			sr.start();
		}
		super.run();
	}

	@Override
	protected final void playSlaves(
		ObjectRef strategyHolder,
		GameState state) {
		// The game state is stored before the strategy is published, so a player woken by
		// notifyAll reads the state that belongs to this strategy.
		currentPlayState.value = state;
        // Resets the barrier to its full party count for this round; any thread still waiting on
        // it would get a BrokenBarrierException.
        barrier.reset();
		// copy revised strategy
		synchronized (strategyAvailable) {
			strategyAvailable.value = true;
			currentStrategy.value = strategyHolder.value;
			// The shared state is updated inside the lock, so woken players cannot read it until
			// it matches this strategy.
			solver.update(++strategyCount, (Strategy) currentStrategy.value);
			strategyAvailable.notifyAll();
		}
		// wait for players to process
		try {
		    synchronized (strategyReady) {
                while (!strategyReady.value) {
                    strategyReady.wait();
                }
                // Cleared here so the next call waits for the next barrier trip instead of
                // returning at once.
                strategyReady.value = false;
            }
		} catch (InterruptedException ie) {
			throw new RuntimeException(ie);
		}
	}

	@Override
	public final boolean reject(GameState _state) {
		if (solver.isExhausted()) {
			return true;
		}
		StateParts state = StateParts.of(_state);
		// The state must have exactly one part more than the strategy's depth: for depth 3 only
		// states of size 4 pass, and parts 1 and 2 are then checked.
		if (((Strategy) currentStrategy.value).info().depth + 1
			!= state.size()) {
			return true;
		}
		// The first and last parts are not checked against the shared state.
		for (int p = 1; p < state.size() - 1; p++) {
			StatePart part = state.get(p);
			if (!solver.accepts(p, part)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected final void onPlayingFinished() {
		try {
			stopFlag.value = true;
	        synchronized (strategyAvailable) {
	            // Wakes players blocked waiting for a strategy so they see stopFlag and return
	            // instead of waiting forever.
	            strategyAvailable.notifyAll();
            }
			for (Iterator i = slaveThreads.iterator();
				i.hasNext();
				) {
				SlaveThread thread =
					(SlaveThread) i.next();
				thread.join();
			}
		} catch (Throwable t) {
			this.stats.results.status = SolverStatus.Exception;
			this.stats.results.error = ThrowableFormatter.format(t);
			for (Iterator i = slaveThreads.iterator();
				i.hasNext();
				) {
				SlaveThread thread =
					(SlaveThread) i.next();
				// A join failure records the error in the stats, force-stops any thread still
				// alive, then rethrows it wrapped.
				if (thread.isAlive()) {
					thread.stop();
				}
			}
			throw new RuntimeException(
				"Exception while waiting for slave player thread to finish",
				t);
		}
	}
}
