package ch.alnono.solver.strategy;

import ch.alnono.chess.movelist.MoveHistory;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Collector as well as filter for solutions. Keeps up to five collected solutions
 */
public final class SolutionCollector implements Predicate {

	/**
	 * List of collected solutions
	 */
	private final List solutions = new ArrayList();

	/** Reset the collection */
	public final void clear() {
		solutions.clear();
	}

	/**
	 * @return The collected solutions
	 */
	public final List getSolutions() {
		return solutions;
	}

	@Override public final boolean test(Object obj_solution) {
		MoveHistory solution = (MoveHistory)obj_solution;
		// Only the first five solutions are taken; returning false tells the caller a solution was
		// refused.
		if(solutions.size() < 5) {
			solutions.add(solution);
			return true;
		}
		return false;
	}

}
