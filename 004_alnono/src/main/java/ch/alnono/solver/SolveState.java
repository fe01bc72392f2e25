package ch.alnono.solver;

import ch.alnono.core.model.Problem;
import ch.alnono.chess.movelist.PairStack;
import ch.alnono.solver.strategy.StrategyKey;
import ch.alnono.search2.Tables;
import ch.alnono.cache.Cache;

/**
 * 
 * State and context of the Solver. 
 * 
 */
public final class SolveState {

	/**
	 * Context of the currently solved problem. 
	 */
	public Problem model;

	/**
	 * Strategy keys of the engine.
	 */
	public StrategyKey[] strategies;

	/**
	 * Tables shared with the searcher.
	 */
	public final Tables searchQueue = new Tables();

	/**
	 * Pair stack of the searcher, or a fresh one in histogram mode.
	 */
	public PairStack strategyBuffer;

	/**
	 * Move cache of the searcher, or a no-op cache in histogram mode.
	 */
	public Cache histogram;
	
	/**
	 * Set while the searcher runs a search.
	 */
	public volatile boolean stopped;
	
	/**
	 * Cumulative results of the solve method. 
	 */
	public final SolveResult result = new SolveResult();

}
