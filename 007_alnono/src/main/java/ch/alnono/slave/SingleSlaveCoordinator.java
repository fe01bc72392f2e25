/*
 * Plays each strategy passed to playSlaves on the calling thread with a single StrategyPlayer,
 * without the player threads and barrier that SlaveCoordinator uses. The constructor builds one
 * strategy table and a SinglePlayerState for the job's rules, then publishes the player's result
 * and state in the stats. reject never filters out a game state.
 */
package ch.alnono.slave;

import ch.alnono.app.model.play.GameState;
import ch.alnono.app.model.play.StrategyTable;
import ch.alnono.app.solver.SearchResult;
import ch.alnono.solver.job.SearchJob;
import ch.alnono.solver.queue.WorkQueue;
import ch.alnono.app.solver.slave.context.SolverContext;
import ch.alnono.app.solver.slave.context.SolverResults;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.commons.util.ref.FlagRef;
import ch.alnono.commons.util.ref.ObjectRef;
import ch.alnono.engine.core.strategy.Strategy;
import ch.alnono.engine.core.strategy.condition.ParsedCondition;
import ch.alnono.engine.play.solver.RoundState;
import ch.alnono.engine.play.solver.StrategyFilter;
import ch.alnono.engine.play.solver.StrategyPlayer;
import ch.alnono.engine.play.solver.state.SinglePlayerState;

import java.util.concurrent.atomic.AtomicInteger;

public final class SingleSlaveCoordinator extends PlayingSolver {
	private final StrategyPlayer solver;

	public SingleSlaveCoordinator(
		int _slaveId,
		AlnonoParameters params,
		SearchJob search,
		WorkQueue queue,
		AtomicInteger strategyNr,
		AtomicInteger _strategyNr,
		StrategyFilter[] filters,
		FlagRef _stats,
		ParsedCondition payoffFilter) {
		super(
			_slaveId,
			params,
			 _stats,
			search,
			queue,
			strategyNr,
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
		StrategyTable s = new StrategyTable();
		// -1 is passed as the state id, as SlaveCoordinator does for its shared state.
		SinglePlayerState playState = new SinglePlayerState(-1, s, params, search.definition.rules);
		SearchResult searchState = search.createResult();
        solver =
			new StrategyPlayer(
				searchState,
				cookStats,
				strategyKey,
				params,
				filters,
				s,
				playState,
				new RoundState(params),
				true);
		this.stats.playResult = solver.result();
		this.stats.playerState = solver.playerState();
	}
	

	@Override
	public final boolean reject(GameState _state) {
		// No state is ever rejected here, unlike SlaveCoordinator, which checks depth and the
		// shared state.
		return false;
	}

	@Override
	protected final void playSlaves(
		ObjectRef strategyHolder,
		GameState state) {
		// Pre-increment numbers the first strategy 1, the second 2, and so on.
		this.stats.playerState.update(++strategyCount, (Strategy) strategyHolder.value);
		// play the solvers
		solver.load(strategyHolder, state);
		solver.play();
	}

}
