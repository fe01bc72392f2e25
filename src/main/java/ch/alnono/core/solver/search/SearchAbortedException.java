package ch.alnono.core.solver.search;

import ch.alnono.engine.solver.support.SolverAbortedException;

/**
 * Stops the search, for instance once enough cooks are found.
 */
public final class SearchAbortedException extends SolverAbortedException {
}
