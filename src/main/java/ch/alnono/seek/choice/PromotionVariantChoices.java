/*
 * Stores one promotion variant number for each of the two sides, with content-based equals and
 * hashCode, so the SeekPartChoices that holds it compares and hashes by value.
 */
package ch.alnono.seek.choice;

import java.util.Arrays;

public final class PromotionVariantChoices {

    /**
     * The array stays writable, and changing an entry after the object is part of a map key
     * changes its hash.
     */
    public final int[] variants;

    public PromotionVariantChoices(int side0, int side1) {
        variants = new int[2];
        variants[0] = side0;
        variants[1] = side1;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PromotionVariantChoices that = (PromotionVariantChoices) o;
        return Arrays.equals(variants, that.variants);
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(variants);
    }

    @Override
    public final String toString() {
        return "PromotionVariantChoices{" + Arrays.toString(variants) + "}";
    }
}
