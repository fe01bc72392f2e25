/*
 * Base for predicates that test a strategy pattern.
 */
package ch.alnono.search.state.condition;

import ch.alnono.search.strategy.StrategyPattern;

public abstract class Condition {

	public abstract boolean matches(StrategyPattern p);

}
