/*
 * Holds one search choice: a VictimPaths per side plus both sides' promotion variants. It is a
 * value object with deep copy, content equality and hashing, so a stored copy can serve as a map
 * key that later changes made by the caller do not reach.
 */
package ch.alnono.seek.choice;

import ch.alnono.pending.PendingState;

import java.util.Arrays;

public final class SeekPartChoices {

    /**
     * sides[0] is built from pendingStates[1] and sides[1] from pendingStates[0], every entry
     * starting at 0, and both promotion variants start at 0; pendingStates needs at least two
     * entries.
     */
    public SeekPartChoices(PendingState[] pendingStates) {
        this(
                new VictimPaths(pendingStates[1].pendingFpcp),
                new VictimPaths(pendingStates[0].pendingFpcp),
                new PromotionVariantChoices(0, 0));
    }

    private SeekPartChoices(VictimPaths side0, VictimPaths side1, PromotionVariantChoices promotionVariants) {
        sides = new VictimPaths[2];
        sides[0] = side0;
        sides[1] = side1;
        this.promotionVariants = promotionVariants;
    }

    public final VictimPaths[] sides;

    public final PromotionVariantChoices promotionVariants;

    public final SeekPartChoices copy() {
        return new SeekPartChoices(sides[0].copy(), sides[1].copy(), new PromotionVariantChoices(promotionVariants.variants[0], promotionVariants.variants[1]));
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SeekPartChoices that = (SeekPartChoices) o;
        // Sides are compared element by element through VictimPaths.equals, then the promotion
        // variants, the same parts that hashCode combines.
        if (!Arrays.equals(sides, that.sides)) {
            return false;
        }
        return promotionVariants.equals(that.promotionVariants);
    }

    @Override
    public final int hashCode() {
        int result = Arrays.hashCode(sides);
        return 31 * result + promotionVariants.hashCode();
    }

    @Override
    public final String toString() {
        // sides[0] is printed as w and sides[1] as b.
        return "SeekPartChoices{" +
                "w: " + sides[0] +
                ", b: " + sides[1] +
                ", promotionVariants=" + promotionVariants +
                '}';
    }
}
