package ch.alnono.search.solver.engine.bounds.promotion;

import ch.alnono.search.engine.tree.result.key.PromotionKey;

/**
 * A PromotionKey under the name PassValiditySet uses.
 */
public final class PromotionState extends PromotionKey {

	public PromotionState(int side) {
		super(side);
	}

	/**
	 * Side and squares are passed on to PromotionKey unchanged.
	 */
	public PromotionState(int side, int[] squares) {
		super(side, squares);
	}
}
