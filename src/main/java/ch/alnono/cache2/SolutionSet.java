/*
 * Thread-safe set of solutions kept in insertion order. Every method synchronizes on the instance,
 * and add stops accepting new solutions once the stored count passes the configured maximum.
 */
package ch.alnono.cache2;

import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.path.BranchLists;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * A set of solutions that only accepts new solutions while the configured
 * maximum has not been exceeded.
 *
 */
public final class SolutionSet {

	private final LinkedHashSet solutions;

	private final AlnonoParameters parameters;

	public SolutionSet(AlnonoParameters parameters) {
		this.parameters = parameters;
		this.solutions = new LinkedHashSet();
	}

	public final synchronized void clear() {
		solutions.clear();
	}

	public final synchronized boolean add(BranchLists solution) {
		// The EMPTY sentinel is reported as accepted but is not stored.
		if (solution == BranchLists.EMPTY) {
			return true;
		}

		// Because the test is <=, up to maxSolutionsPerCook + 1 solutions are stored. A duplicate
		// is not stored again but still returns true.
		if (solutions.size() <= parameters.maxSolutionsPerCook) {
			solutions.add(solution);
			return true;

		} else {
			return false;
		}
	}

	/**
	 * Copies in insertion order. An amount of 0 or less never matches the size check, so every
	 * solution is copied.
	 */
	public final synchronized List first(int amount) {
		List solutionsClone = new ArrayList();

		for (Iterator iterator = solutions.iterator(); iterator.hasNext();) {
			solutionsClone.add(iterator.next());
			if (solutionsClone.size() == amount) {
				break;
			}
		}

		return solutionsClone;
	}

	public final synchronized int size() {
		return this.solutions.size();
	}

	/**
	 * The lock is held while the consumer runs.
	 */
	public final synchronized void forEachSolution(Consumer consumer) {
		solutions.forEach(consumer);
	}

	public final synchronized List getSolutions() {
		return (List) solutions.stream().filter(solution -> {
			if (solution == BranchLists.EMPTY) {
				return false;
			} else {
				return true;
			}
		}).collect(Collectors.toList());
	}
}
