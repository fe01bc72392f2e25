package ch.alnono.search.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LookupTableTest {

	@Test
	void aSidesBucketAdmitsTheGroupsWhereThatSideHasAtMostTheBucket() {
		// Group i = 3 * (white's class) + (black's class), a class being 0, 1 or 2 (= "n") free moves;
		// SIZES[i] is its bit. TABLE_A[side][bucket] is every group whose class for that side is <= bucket.
		int all = 0;
		for (int i = 0; i < 9; i++) {
			all |= LookupTable.SIZES[i];
		}
		// The nine groups' bits number nine in all, so no two groups share a bit.
		assertEquals(9, Integer.bitCount(all));
		for (int side = 0; side < 2; side++) {
			for (int bucket = 0; bucket < 3; bucket++) {
				int mask = LookupTable.TABLE_A[side][bucket];
				// A bucket holds no bit outside the nine groups.
				assertEquals(0, mask & ~all, "side " + side + " bucket " + bucket);
				for (int i = 0; i < 9; i++) {
					// Group 7, for example, is white class 2 and black class 1.
					int cls = side == 0 ? i / 3 : i % 3;
					assertEquals(cls <= bucket, (mask & LookupTable.SIZES[i]) != 0,
							"side " + side + " bucket " + bucket + " group " + i);
				}
			}
		}
	}
}
