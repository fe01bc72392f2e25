/*
 * Receives each solution the Solver produces while a PlayingSolver replays a strategy, and sorts
 * it into the solver's shared results. It counts and records the solution, lets the SearchSolver
 * test it, and then looks at how many solutions the SolutionLimiter buffer holds: two means one
 * solution to store, more than two means a cook.
 */
package ch.alnono.solver.io;

import ch.alnono.engine.search.solution.Solution;
import ch.alnono.engine.search.solution.SolutionListener;
import ch.alnono.board.Board;
import ch.alnono.solver.cache.CacheException;
import ch.alnono.solver.cache.Strategy;
import ch.alnono.notation.moves.Variation;

public final class PlayingSolutionListener implements SolutionListener
{
	private PlayingSolver solver;


	protected PlayingSolutionListener(PlayingSolver solver){
		this.solver = solver;
	}

	// ------------------------------------------------------------------------------------------------
	@Override
	public final void onSolution(Solution problemSolver) {
		// A null solution is ignored and leaves all counters unchanged.
		if (problemSolver != null)
		{
			// Emptied first so the size checks below count only what this solution's search adds.
			solver.solutionBuffer.clearSolutions();
			solver.state.results.statistics.duration++;
			// Only solutions from the startAtStrategyNr-th onward go into the histogram; the
			// description string is built only when printStrategies is set.
			if (solver.state.results.statistics.duration >= solver.parameters.startAtStrategyNr)
				solver.state.results.histogram.record(solver.parameters.printStrategies ? problemSolver.describe() : null, problemSolver.getCount(0), problemSolver.getCount(1));
			if (solver.playSolver.tryApply(problemSolver)){
				try {
					// cooking stays true only while reset runs and is cleared in finally, also
					// when reset throws; a CacheException from reset is caught and not passed on.
					solver.state.cooking = true;
					solver.playSolver.reset();
				} catch (CacheException e) {
				} finally {
					solver.state.cooking = false;
				}
				if (solver.solutionBuffer.getSolutions().size() > 1){
					// Copied because solver.strategy is refilled by the next takeNext, while the
					// stored result must keep this board.
					Board clone = solver.strategy.deepCopy();
					if (solver.solutionBuffer.getSolutions().size() == 2){
						Variation solution = (Variation)solver.solutionBuffer.getSolutions().iterator().next();
						Strategy.printStrategy(solution, solver.strategyGenerator);
						solver.solutions.add(solution);

						// store the solution, unless the same one was already found for another strategy
						SolvingResults results = solver.state.results;
						// Slots are filled front to back, so the first free index is also the
						// number of stored results.
						int count = results.firstFreeSlot();
						for (int i = 0; i < count; i++){
							// Leaves without storing when an equal solution is already stored
							// under a different board.
							if (results.solutions[i].solution.equals(solution) && !results.solutions[i].strategy.equals(clone))
								return;
						}
						results.solutions[count] = new MoveNode(solution, clone);
					} else if (solver.solutionBuffer.getSolutions().size() > 2){
						if (solver.state.results.verdict != ResultStatus.Cooked)
							solver.strategyGenerator.println("COOKED!");
						solver.state.results.verdict = ResultStatus.Cooked;
						// Keeps at most maxSolutionsPerCook entries and at most size minus one: 5
						// buffered with a maximum of 3 gives 3, while 3 buffered with a maximum of
						// 10 gives 2.
						int count = Math.min(solver.parameters.maxSolutionsPerCook, solver.solutionBuffer.getSolutions().size() - 1);
						solver.state.results.cooks.add(new Cook(clone, (Variation[])solver.solutionBuffer.getSolutions().subList(0, count).toArray(new Variation[0])));
						solver.cookCounter.incrementAndGet();
						for (int i = 0; i < count; i++)
							Strategy.printStrategy((Variation)solver.solutionBuffer.getSolutions().get(i), solver.strategyGenerator);
						// Reaching stopAfterXCooks throws CacheException, which
						// PlayingSolver.solve rethrows, so that solver stops taking strategies.
						if (solver.state.results.cookCount() >= solver.parameters.stopAfterXCooks)
							throw new CacheException();
					}
				}
			}
		}
	}
}
