package ch.alnono.cache.pass;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

import ch.alnono.bidding.model.pass.Pass;
import ch.alnono.commons.collections.bits.LongBitSet;

class PlacementTest {

	@Test
	void narrowsTheValidPlacementsToTheFilter() {
		// 70 placements, all valid: more than one word, as for a ValidPassSet; the cost tells each apart
		Pass[] units = new Pass[70];
		for (int i = 0; i < units.length; i++) {
			// Every placement is built the same apart from the fourth argument, the index, which
			// comes back as its cost.
			units[i] = new Pass(0, new short[0], null, i, 0) {
			};
		}
		LongBitSet valid = LongBitSet.full(70);
		valid.clear(5);
		LongBitSet filter = LongBitSet.empty(70);
		for (int i : new int[] {1, 5, 3, 66}) {
			filter.set(i);
		}
		// StrategyTable hands the placements of one castling mask to PassValiditySet this way
		Placement[] placements = Placement.createFromBitsUnion(units, filter, valid);
		int[] costs = new int[placements.length];
		for (int i = 0; i < costs.length; i++) {
			costs[i] = placements[i].cost;
		}
		// Square 5 is in the filter but not valid, so it drops out. The rest come back in index
		// order, not in the order they were set.
		assertArrayEquals(new int[] {1, 3, 66}, costs);
	}
}
