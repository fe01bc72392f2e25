package ch.alnono.search.state;

import ch.alnono.search.proof.engine.tasks.pawns.PawnVariation;

/**
 * A pawn variation with the moves and captures used by its equivalence class.
 */
public final class EquivalenceClass extends PawnVariation {

	/**
	 * @param variant The variant.
	 * @param start The start.
	 * @param mpUsed The moves of the equivalence class.
	 * @param cUsed The captures of the equivalence class.
	 */
	public EquivalenceClass(final int variant, final int[] start, final int mpUsed, final int cUsed) {
		// The moves and captures of the equivalence class are stored next to the variation and do
		// not alter it.
		super(variant, start);
		this.mmBudget = mpUsed;
		this.mcBudget = cUsed;
	}

	
	/**
	 * The moves of the equivalence class.
	 */
	public int mmBudget;
	/**
	 * The captures of the equivalence class.
	 */
	public int mcBudget;

	@Override
	public final String toString() {
		// Appends both budgets to the description of the variation.
		return super.toString() +
				". , mMForEquivalenceClass=" + mmBudget
						+ ", mCForEquivalenceClasss=" + mcBudget;
	}
}
