package ch.alnono.solver.strategy;

import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.chess.movelist.MoveHistory;
import ch.alnono.chess.movelist.PairStack;
import ch.alnono.solver.Cook;
import ch.alnono.solver.SolveState;
import ch.alnono.solver.Solution;
import ch.alnono.solver.Status;
import ch.alnono.solver.Workspace;
import ch.alnono.freemove.cache.FreeMoveCounter;
import ch.alnono.pss.events.EmptyListener;
import ch.alnono.pss.events.source.PssProvider;
import ch.alnono.search.game.play.path.PathTable;
import ch.alnono.search.api.SearchContext;
import ch.alnono.search.RoutingSolver;
import ch.alnono.search.tree.core.Searcher;
import ch.alnono.cache.CacheInfo;
import ch.alnono.cache.NoOpCache;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Analyzes the strategies delivered by the engine
 */
public final class StrategyAnalyzer extends EmptyListener implements Analysis {

	/**
	 * Strategy limit, not read
	 */
	private int maxStrategies = 10000;

	/**
	 * Cached workspace
	 */
	private Workspace strategy;

	/**
	 * Optional condition deciding whether a strategy is analyzed
	 */
	private StopCondition stopCondition; 

	/**
	 * Evaluator yielding the search context of a strategy
	 */
	private RoutingSolver evaluator;

	/**
	 * The searcher, null in histogram mode
	 */
	private Searcher solver;

	/**
	 * Solutions found so far.
	 */
	private List solutions;

	/**
	 * Filter that collects solutions
	 */
	private SolutionCollector solutionFilter;

	/**
	 * The console parameters for this run
	 */
	private final AlnonoParameters parameters;

	/**
	 * The shared solve state
	 */
	private final SolveState state;

	/**
	 * Histogram evaluation in onChange()
	 */
	private final FreeMoveCounter histogram;

	/**
	 * @param strategy Definition of the empty board
	 * @param stopCondition Custom logic deciding whether a strategy is analyzed
	 * @param solver Shared solve state
	 * @param parameters Configuration of the solver
	 */
	public StrategyAnalyzer(Workspace strategy, StopCondition stopCondition, SolveState solver, AlnonoParameters parameters) {

		this.strategy = strategy;
		this.stopCondition = stopCondition;
		this.parameters = parameters;
		this.evaluator = new RoutingSolver(strategy, this.parameters);

		// Initial solver state with collector
		this.solutionFilter = new SolutionCollector();
		// In histogram mode no searcher exists, so every later use of solver must be guarded by
		// that mode.
		this.solver = this.parameters.histogramMode ? null : new Searcher(strategy, this.solutionFilter, solver.searchQueue, this.parameters);
		this.solutions = new ArrayList();

		// Adjust buffers for histogram mode
		(this.state = solver).strategyBuffer = this.parameters.histogramMode ? new PairStack() : this.solver.getBoard();
		this.state.histogram = this.parameters.histogramMode ? new NoOpCache() : this.solver.getMoves();
		this.histogram = this.state.result.strategyHistogram;

	}

	@Override
	public final CacheInfo getStrategies() {
		// Returns null in histogram mode because there is no searcher cache.
		return solver != null ? solver.getMoves().getInfo() : null;
	}

	@Override
	public final void onChange(PathTable table) {
		// Every callback is counted, including those the stop condition then skips.
		state.result.counters.unfilteredCount++;

		// Skip strategies rejected by the stop condition
		if(stopCondition != null && !stopCondition.shouldStop()) {
			return;
		}

		// Valid/filtered strategy and accounting
		state.result.counters.filteredCount++;
		// Progress prints only every 10000 filtered strategies and only when metrics are enabled.
		if (state.result.counters.filteredCount % 10000 == 0) if (parameters.printStrategyMetrics) StrategyKey.printProgress(state.result.counters);
		if(!parameters.analyzeStrategies) { return; }
		try {

			// Get context
			SearchContext context = evaluator.reset(table).getContext();
			// A null context means the strategy is not analyzed, and it is not counted as
			// analyzed.
			if (context == null) { return; }
			// The collector is cleared per strategy so the size checks below see only this
			// strategy's solutions.
			solutionFilter.clear();
			state.result.counters.analyzedCount++;

			// Record free moves in the histogram
			if (state.result.counters.analyzedCount >= parameters.startAtStrategyNr) {
				histogram.record(context.valueAt(0), context.valueAt(1));
			}

			// Try to cook the strategy and collect solutions, if any
			if(parameters.histogramMode) { return; }
			if(solver.run(context)) {
				try {
					// The flag stays set only while the searcher is cleared and is reset in
					// finally even if clearing stops early.
					this.state.stopped = true;
					this.solver.clear();
				} catch (StopException ex){
				} finally {
					this.state.stopped = false;
				}

				// The collector's count is one more than the number of solutions acted on: 2
				// entries record one solution, more than 2 count as a cook.
				if (this.solutionFilter.getSolutions().size() > 1){
					PssProvider pattern = table.getPattern();
					if (this.solutionFilter.getSolutions().size() == 2){
						// The slot is taken before storing; a 21st solution makes firstFreeIndex
						// throw and ends solving with an exception.
						int index = state.result.firstFreeIndex();
						printSolution((MoveHistory) this.solutionFilter.getSolutions().iterator (). next ());
						this.solutions.add(this.solutionFilter.getSolutions().iterator (). next ());
						this.state.result.solutions[index] = new Solution((MoveHistory) this.solutionFilter.getSolutions().iterator (). next (), pattern);
					} else if (this.solutionFilter.getSolutions().size() > 2) {
						if (state.result.status != Status.Cooked) {
							System.out.println("COOKED!");
							state.result.status = Status.Cooked;
						}
						// At most size minus one solutions are kept per cook, also capped by
						// maxSolutionsPerCook.
						int count = Math.min(parameters.maxSolutionsPerCook, this.solutionFilter.getSolutions().size() - 1);
						this.state.result.cooks.add(new Cook(pattern, (MoveHistory[]) this.solutionFilter.getSolutions().subList(0,count)
								.toArray (new MoveHistory[0])));
						for (int i = 0; i < count; i++)
							printSolution((MoveHistory) this.solutionFilter.getSolutions().get(i));
						// Throwing StopException ends the whole solve once enough cooks are
						// collected.
						if (this.state.result.cookCount() >= this.parameters.stopAfterXCooks) { throw new StopException(); }
					}
				}
			}

		} catch (StopException ex) { throw ex; 
		} catch (Throwable ex) {
			// The strategy's table is included in the message before the error is rethrown to the
			// engine.
			state.result.exceptionMessage = "Exception occurred for strategy:\n" + table + "\n" + Workspace.formatStackTrace(ex);
			state.result.status = Status.Exception;
			throw ex;
		}
	}

	@Override
	public final void onReset() {

		// Find duplicates in the solutions
		if (solutions.size () > 1) {
			Set stSet = new HashSet();
			for (int i = 0; i < solutions.size (); i++) {
				// Compares slot texts by toString; any duplicate sets an Exception status, which
				// the next step keeps.
				if (!stSet.add(state.result.solutions[i].toString()))
				{
					state.result.status = Status.Exception;
					state.result.exceptionMessage = "Solution strategy is found twice! \n" 
							+ state.result.solutions[i].toString();
				}
			}
		}

		// A cooked, exception or aborted status is final; otherwise the count of solutions decides
		// between Correct and NoSolution.
		if (state.result.status != Status.Cooked && state.result.status != Status.Exception
				&& state.result.status != Status.Aborted)
			state.result.status = solutions.size() > 0 ? Status.Correct : Status.NoSolution;

		// Result is final
		state.result.finished = true;

		// Print results
		StrategyKey.printSummary(solutions, state.result, parameters.startAtStrategyNr);
	}

	private static void printSolution (MoveHistory move){
		System.out.println("");
		System.out.println(move);
		System.out.println("");
	}

}
