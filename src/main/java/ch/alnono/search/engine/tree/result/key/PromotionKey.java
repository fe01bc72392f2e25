package ch.alnono.search.engine.tree.result.key;

import java.util.Arrays;

/**
 * The promotion codes of a side's men (by slot, 0 where the man does not promote): the key under
 * which a pattern's placements with the same promotions are gathered.
 */
public class PromotionKey {

	public final int side;
	public final int[] rules;
	/** Another name of rules. */
	public final int[] squares;

	public PromotionKey(int side) {
		// Sixteen slots, all zero: no man promotes.
		this(side, new int[16]);
	}

	/** A key with a copy of rules. */
	public PromotionKey(int side, int[] rules) {
		this.side = side;
		// The clone keeps later changes to the caller's array from altering the hash of a key
		// already stored in a map.
		this.rules = rules.clone();
		// squares is the same array as rules, so writing through it changes hashCode and equals.
		this.squares = this.rules;
	}

	@Override
	public final int hashCode() {
		return 31 * side + Arrays.hashCode(rules);
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof PromotionKey)) {
			return false;
		}
		PromotionKey other = (PromotionKey) obj;
		return side == other.side && Arrays.equals(rules, other.rules);
	}

	@Override
	public String toString() {
		return "PromotionKey [side=" + side + ", rules=" + Arrays.toString(rules) + "]";
	}
}
