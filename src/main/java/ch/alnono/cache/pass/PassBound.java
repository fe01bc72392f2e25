package ch.alnono.cache.pass;

/**
 * A MoveSummary under the name PassValiditySet uses.
 */
public final class PassBound extends MoveSummary {

	public PassBound(int side, int[] squares, int cost, int weight) {
		// MoveSummary copies squares and exposes the copy as rules too.
		super(side, squares, cost, weight);
	}
}
