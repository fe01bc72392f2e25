package ch.alnono.solver;

import ch.alnono.solver.strategy.Counts;
import ch.alnono.freemove.cache.FreeMoveCounter;

import java.util.ArrayList;
import java.util.List;

/**
 * Cumulative results of the solve method. The very reference
 * must not change during the lifetime of the solver, just the 
 * content.
 */
public final class SolveResult {
	
	/**
	 * Final solving status
	 */
	public Status status;

	/**
	 * Solutions, if there are any, cooks not included
	 */
	public final Solution[] solutions = new Solution[20];

	/**
	 * Cooks if there are any.
	 */
	public final List cooks = new ArrayList();
	
	/**
	 * Message from exception, may be filled with the exception's stack trace
	 */
	public String exceptionMessage;

	/**
	 * Solving time in seconds
	 */
	public double solvingTime;

	/**
	 * Histogram of the free moves of the analyzed strategies
	 */
	public final FreeMoveCounter strategyHistogram = new FreeMoveCounter();

	/**
	 * Strategy counters
	 */
	public final Counts counters = new Counts();

	/**
	 * Set when solving has finished
	 */
	public volatile boolean finished;

	/**
	 * @return Index of the first empty solution slot
	 */
	public final int firstFreeIndex() {
		// Slots are filled from index 0 without gaps, so the first null marks the count of stored
		// solutions.
		if(solutions[0] == null) { return 0; }
		if(solutions[1] == null) { return 1; }
		if(solutions[2] == null) { return 2; }
		for(int i = 3; i < solutions.length; i++) {
			if(solutions[i] == null) { return i; }
		}
		// All 20 slots are taken; a further solution has nowhere to go.
		throw new IllegalStateException("too many solutions");
	}

	/**
	 * @return The real size of cooks
	 */
	public final int cookCount() {
		// Cooks has no upper bound, unlike the fixed solution array.
		return cooks.size();
	}

}
