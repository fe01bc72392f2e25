package ch.alnono.ppm.condition;

import ch.alnono.solver.strategy.StrategyKey;

/**
 * A textual condition about squares on the board can be parsed into an
 * object of this type.
 */
public abstract class Condition {
	/**
	 * The behaviour of the proper conditions needs to be overwritten by the subclasses.
	 */
	public abstract boolean matches(StrategyKey strategyKey);

}
