package ch.alnono.seeker.choice;

import java.util.Arrays;

/**
 * The promotion variant of each side, index 0 for white and 1 for black.
 */
public final class PromotionVariants {

	public final int[] variants;

	public PromotionVariants(int side0, int side1) {
		variants = new int[] {side0, side1};
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		return Arrays.equals(variants, ((PromotionVariants) o).variants);
	}

	@Override
	public final int hashCode() {
		return Arrays.hashCode(variants);
	}

	@Override
	public final String toString() {
		return "PromotionVariants{" + Arrays.toString(variants) + "}";
	}
}
