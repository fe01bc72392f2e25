package ch.alnono.solver;

import ch.alnono.commons.result.Result;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.core.model.Problem;
import ch.alnono.app.pathing.PieceAttacks;
import ch.alnono.solver.strategy.Analysis;
import ch.alnono.solver.strategy.StopCondition;
import ch.alnono.solver.strategy.StrategyAnalyzer;
import ch.alnono.engine.state.Position;
import ch.alnono.ppm.condition.PpmConditionSet;
import ch.alnono.cache.CacheInfo;

/**
 * <h3>Alnono Solver</h3>
 * 
 * <p>
 * Runs the engine on a problem and passes the strategies it generates
 * to the strategy analysis.
 * </p>
 * 
 */
public final class Solver {

	/**
	 * The engine that solves the problem
	 */
	private Position engine;

	/**
	 * The strategy analysis.
	 */
	private final Analysis analysis;

	/**
	 * The state, part of which is shared between components of the solver
	 */
	public final SolveState state;

	/**
	 * The parameters for the solving engine
	 */
	private AlnonoParameters parameters;

	/**
	 * Initialize the solver for a chess problem.
	 * 
	 * @param board Initial state of the board
	 * @param conditionsW Set of conditions for White
	 * @param conditionsB Set of conditions for Black
	 * @param stopCondition Custom logic deciding whether a strategy is analyzed
	 * @param name Name of the problem, not used
	 * @param parameters Solver parameters
	 */
	public Solver(Result board, PpmConditionSet conditionsW, PpmConditionSet conditionsB, StopCondition stopCondition, String name, AlnonoParameters parameters) {

		this.parameters = parameters;

		state = new SolveState();
		// The model is built first because the workspace, the analyzer and the engine all read its
		// board, sides and flags.
		state.model = new Problem(board);
		// The analyzer is created before the engine so it can be registered as the observer right
		// after the engine exists.
		analysis = new StrategyAnalyzer(new Workspace(state.model.board, new int[] { state.model.sides[0].flags, state.model.sides[1].flags }, state.model.flags, new PieceAttacks[] { state.model.sides[0].groups, state.model.sides[1].groups }, state.model.toString()), stopCondition, state, this.parameters);
		engine = new Position(state.model, conditionsW, conditionsB, this.parameters);
		engine.setObserver(analysis);
		// Strategies come from the engine, so this assignment must follow its construction.
		state.strategies = engine.hashes; 

	}

	/**
	 * Run the solver with the current state.
	 * 
	 * @return The final solve result
	 */
	public final SolveResult solve() {
		System.out.println(state.model);
		long msStart = System.currentTimeMillis();
		try { 
			// Strategy callbacks to the analyzer run inside this call, so results are filled while
			// it runs.
			engine.resolve(); 
		} 
		catch(Throwable err) { 
			// Any error, not only RuntimeException, ends the solving with an exception status
			if (state.result.status != Status.Cooked && state.result.status != Status.Exception) {
				state.result.status = Status.Exception;
				state.result.exceptionMessage = Workspace.formatStackTrace(err);
			}
		}
		long msStop = System.currentTimeMillis();
		// Milliseconds are converted to seconds, for example 2500 ms gives 2.5.
		state.result.solvingTime = (double)(msStop - msStart) / (double)1000;
		System.out.println("Total time: " + state.result.solvingTime + "s");
		return state.result;
	}

	/**
	 * Delegate to strategy evaluator
	 */
	public final CacheInfo getStrategies() {
		return analysis.getStrategies();
	}

}
