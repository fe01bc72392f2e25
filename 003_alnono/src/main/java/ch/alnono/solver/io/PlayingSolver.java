/*
 * Plays strategies taken from a shared StrategyQueue one at a time until the queue has none left
 * or the abort flag is set. Every strategy is loaded into one reused Board and run by a Solver
 * whose solutions go to a PlayingSolutionListener; that listener uses the SearchSolver and the
 * SolutionLimiter built here. The SearchSolver's memory and table are exposed through the
 * SearchContext. The time spent playing and waiting is reported, and the shared done counter is
 * raised when solve ends.
 */
package ch.alnono.solver.io;

import ch.alnono.commons.indexed.bits.VolatileBooleanHolder;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.engine.solver.search.Solver;
import ch.alnono.board.Board;
import ch.alnono.search2.ScoreBound;
import ch.alnono.search2.SearchSolver;
import ch.alnono.solver.cache.CacheException;
import ch.alnono.solver.cache.SolutionLimiter;
import ch.alnono.solver.cache.Strategy;
import ch.alnono.solver.io.cache.shared.StrategyQueue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class PlayingSolver extends AbstractSolver
{
	private final StrategyQueue strategyIterator;
	/**
	 * Shared with other solvers; the listener raises it once for every cook recorded.
	 */
	final AtomicInteger cookCounter;
	/**
	 * One board reused for every strategy: takeNext writes into it, and the listener deep-copies
	 * it before keeping it.
	 */
	final Board strategy;
	public final List solutions;
	final SolutionLimiter solutionBuffer;
	final SearchSolver playSolver;
	private final AtomicInteger doneCounter;
	private final Solver strategyRunner;


	public PlayingSolver(int id, AlnonoParameters parameters, Strategy strategyMoveStack, StrategyQueue strategyIterator, AtomicInteger pairCounter, AtomicInteger cookCounter, ScoreBound[] lowerAndUpperBound, VolatileBooleanHolder abortFlag){
		super(id, parameters, abortFlag);
		this.strategyIterator = strategyIterator;
		this.doneCounter = pairCounter;
		this.cookCounter = cookCounter;
		strategy = Board.fromInput(strategyMoveStack);
		solutions = new ArrayList();

		// The listener reads solutionBuffer and playSolver through this solver, so both must be
		// set before the first solution arrives.
		strategyRunner = new Solver(strategyMoveStack, new PlayingSolutionListener(this), parameters);

		solutionBuffer = new SolutionLimiter(parameters);
		// The SearchSolver reports into solutionBuffer and shares this context's moveBuffer.
		playSolver = new SearchSolver(strategyMoveStack, solutionBuffer, state.moveBuffer, parameters, lowerAndUpperBound);

		state.moveStack = playSolver.getMemory();
		state.problemSolver2 = playSolver.getTable();
	}

	// ------------------------------------------------------------------------------------------------
	@Override
	public final void solve(){
		long start = System.currentTimeMillis();
		long finished = 0;
		Throwable t = null;
		try
		{
			// The abort flag is checked only between strategies, never while a strategy runs.
			while (strategyIterator.takeNext(strategy) && !strategySource.value){
				long iterationStart = System.currentTimeMillis();
				// Counts the strategies taken from the queue.
				state.results.statistics.maximum++;
				try{
					strategyRunner.reset(strategy).run();
				}
				catch (CacheException ce) {
					// Rethrown as is, so the cook limit does not set the Exception verdict below.
					throw ce;
				}
				catch (Throwable e){
					// Any other error records the board it failed on and sets the Exception
					// verdict before it is rethrown.
					state.results.exceptionMessage = "Exception occurred for strategy:\n" + strategy + "\n" + SolverReport.stackTraceOf(e);
					state.results.verdict = ResultStatus.Exception;
					throw e;
				}
				// Only time spent inside the runner counts as playing; blocking in takeNext falls
				// into waiting.
				finished += System.currentTimeMillis() - iterationStart;
			}
		}
		catch (Throwable e){
			// The CacheException thrown at the cook limit also reaches this handler and is printed
			// and reported as a failing finish.
			strategyGenerator.println("Exception while playing");
			strategyGenerator.println(SolverReport.stackTraceOf(e));
			strategyGenerator.println(Arrays.deepToString(e.getStackTrace()));
			t = e;
			throw e;
		}
		finally{
			long total = System.currentTimeMillis() - start;
			// Example: a total of 10000 ms with 7500 ms finished gives 2.5 s of waiting and a
			// relative playing time of 0.75.
			long waiting = total - finished;
			state.results.solvingTime = total / 1000.0;
			strategyGenerator.println("Finished " + (t != null ? "(failing) " : "") + "with PlayingSolver: " + id + ", Time spent waiting: " + ((double)waiting / 1000) + ", Time spent playing: " + ((double)finished / 1000) + ", Relative time spent playing: " + finished / (double)total);

			if (t != null)
				strategyGenerator.println("Failed for strategy: " + strategy);

			// Raised in finally, so it is counted on a normal end and on an exception alike.
			doneCounter.incrementAndGet();
		}
	}
}
