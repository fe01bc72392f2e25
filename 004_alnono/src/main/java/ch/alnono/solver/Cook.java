package ch.alnono.solver;

import ch.alnono.chess.movelist.MoveHistory;
import ch.alnono.pss.events.source.PssProvider;

/**
 * Cook of a problem
 */
public final class Cook {

	/**
	 * The solutions of this cook
	 */
	public final MoveHistory[] solutions;

	/**
	 * Pattern of this cook
	 */
	private PssProvider pattern;

	/**
	 * @param pattern Pattern of this cook
	 * @param solutions The solutions of this cook
	 */
	public Cook(PssProvider pattern, MoveHistory[] solutions) {
		this.solutions = solutions;
		this.pattern = pattern;
	}

	/** @see Object#toString() */
	@Override public final String toString() {
		// The array is concatenated directly, so this prints its identity string, not the moves.
		return "Cook [" + solutions + "]";
	}

}
