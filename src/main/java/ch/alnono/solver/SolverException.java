/*
 * Unchecked exception type that adds nothing to RuntimeException.
 */
package ch.alnono.solver;

public final class SolverException extends RuntimeException {
}
