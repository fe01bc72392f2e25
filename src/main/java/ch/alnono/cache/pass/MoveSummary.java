package ch.alnono.cache.pass;

import java.util.Arrays;

/**
 * The fewest moves (cost) and captures (weight) of the placements of a pattern that share the
 * promotion codes rules (by slot) of a side.
 */
public class MoveSummary {

	public final int side;
	public final int[] rules;
	public final int[] squares;
	public int cost;
	public int weight;

	public MoveSummary(int side, int[] rules, int cost, int weight) {
		this.side = side;
		this.rules = rules.clone();
		// squares is the same array as rules, so a change through one shows in the other. The
		// clone keeps the caller's array apart.
		this.squares = this.rules;
		this.cost = cost;
		this.weight = weight;
	}

	@Override
	public String toString() {
		return "MoveSummary [side=" + side + ", rules=" + Arrays.toString(rules) + ", cost=" + cost + ", weight="
				+ weight + "]";
	}
}
