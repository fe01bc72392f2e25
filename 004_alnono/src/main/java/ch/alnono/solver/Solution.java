package ch.alnono.solver;

import ch.alnono.chess.movelist.MoveHistory;
import ch.alnono.pss.events.source.PssProvider;

/**
 * Solution of a problem
 */
public final class Solution {

	/**
	 * The strategy leading to this solution
	 */
	public final MoveHistory strategy;

	/**
	 * Pattern of this solution
	 */
	public final PssProvider pattern;

	/**
	 * @param strategy The strategy leading to this solution
	 * @param pattern Pattern of this solution
	 */
	public Solution(MoveHistory strategy, PssProvider pattern) {
		this.strategy = strategy;
		this.pattern = pattern;
	}

	/** @see Object#toString() */
	@Override public final String toString() {
		// Relies on the strategy's own toString, which duplicate detection in the analyzer
		// compares.
		return "Solution [" + strategy + "]";
	}

}
