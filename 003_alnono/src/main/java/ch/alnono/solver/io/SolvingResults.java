/*
 * Collects one solver's results as it runs: statistics, histogram, verdict, the stored solutions,
 * the cooks and the timing. Listeners write into it during the search, and finished is volatile so
 * other threads can see when it is set.
 */
package ch.alnono.solver.io;

import ch.alnono.solver.cache.SearchStats;
import ch.alnono.solver.io.cache.shared.Histogram;

import java.util.ArrayList;
import java.util.List;

public final class SolvingResults
{
	public final SearchStats statistics = new SearchStats();
	public final Histogram histogram = new Histogram();
	volatile public boolean finished;
	public ResultStatus verdict;
	/**
	 * Fixed to 20 slots filled front to back with no gaps.
	 */
	public final MoveNode[] solutions = new MoveNode[20];
	public final List cooks = new ArrayList();
	public String exceptionMessage;
	public double solvingTime;


	// ------------------------------------------------------------------------------------------------
	public final int firstFreeSlot(){
		// Returns the index of the first null slot, which equals the number of stored solutions;
		// when all 20 are used it throws IllegalStateException.
		if (solutions[0] == null)
			return 0;
		if (solutions[1] == null)
			return 1;
		if (solutions[2] == null)
			return 2;
		for (int i = 3; i < solutions.length; i++)
		{
			if (solutions[i] == null)
				return i;
		}
		throw new IllegalStateException("too many solutions");
	}

	// ------------------------------------------------------------------------------------------------
	public final int cookCount(){
		return cooks.size();
	}
}
