package ch.alnono.engine.solver.support;

/**
 * Ends a solver thread on purpose (a stop, not a failure).
 */
public class SolverAbortedException extends RuntimeException {

    public SolverAbortedException() {
        // No message, no cause, suppression off and no stack trace, so throwing it is cheap.
        super(null, null, false, false);
    }
}
