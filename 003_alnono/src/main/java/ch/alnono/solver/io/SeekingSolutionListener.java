/*
 * Marks that a solution was found for the current board and records it in the owner's histogram;
 * SeekingListener reads and clears the flag after each run.
 */
package ch.alnono.solver.io;

import ch.alnono.engine.search.solution.Solution;
import ch.alnono.engine.search.solution.SolutionListener;

public final class SeekingSolutionListener implements SolutionListener
{
	public boolean solutionFound;
	private SeekingSolver owner;


	protected SeekingSolutionListener(SeekingSolver owner){
		this.owner = owner;
	}

	// ------------------------------------------------------------------------------------------------
	@Override
	public final void onSolution(Solution solution){
		if (solution != null){
			solutionFound = true;
			// The description string is built only when printStrategies is set, otherwise null is
			// recorded.
			owner.state.results.histogram.record(owner.parameters.printStrategies ? solution.describe() : null, solution.getCount(0), solution.getCount(1));
		}
	}
}
