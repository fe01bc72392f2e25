package ch.alnono.solver.strategy;

/**
 * Custom logic deciding whether a strategy is analyzed
 */
public interface StopCondition {

	/** @return False if the current strategy is to be skipped */
	boolean shouldStop();

}
