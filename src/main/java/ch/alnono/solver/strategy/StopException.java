package ch.alnono.solver.strategy;

/**
 * Runtime exception used to stop the search
 */
@SuppressWarnings("serial")
public final class StopException extends RuntimeException {

}
