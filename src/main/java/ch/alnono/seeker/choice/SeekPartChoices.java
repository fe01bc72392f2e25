/*
 * Holds victim path choices for two positions together with promotion variant choices, as a value
 * compared and hashed by its contents.
 */
package ch.alnono.seeker.choice;

import ch.alnono.chess.state.Position;
import ch.alnono.seek.choice.PromotionVariantChoices;
import ch.alnono.seek.choice.VictimPaths;

import java.util.Arrays;

public final class SeekPartChoices {
    /**
     * Two entries: index 0 is built from the pieces of positions[1], and index 1 from those of
     * positions[0].
     */
    public final VictimPaths[] parts;
    /** Other name of parts, as the victim search reads it. */
    public final VictimPaths[] entries;
    public final PromotionVariantChoices promotionVariants;

    /**
     * Prepare seek parts from the pieces of the given positions.
     * @param positions positions whose pieces the seek parts are built from
     */
    public SeekPartChoices(Position[] positions){
        // positions must have at least two entries; promotion variants start from the values 0 and
        // 0.
        this(
            new VictimPaths(positions[1].pieces),
            new VictimPaths(positions[0].pieces),
            new PromotionVariantChoices(0, 0)
        );
    }

    private SeekPartChoices(VictimPaths parts, VictimPaths partsByPromote, PromotionVariantChoices promotionVariants){
        this.parts = new VictimPaths[]{parts, partsByPromote};
        // The same array object as parts, so a write through either field shows in both.
        this.entries = this.parts;
        this.promotionVariants = promotionVariants;
    }

    @Override
    public final boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }

        SeekPartChoices that = (SeekPartChoices) o;
        // Compared element by element with each VictimPaths' equals; entries needs no check, being
        // the same array.
        if(!Arrays.equals(parts, that.parts)){
            return false;
        }

        return promotionVariants.equals(that.promotionVariants);
    }


    @Override
    public final int hashCode() {
        // Built from the same fields as equals, so equal objects hash alike.
        return 31 * Arrays.hashCode(parts) + promotionVariants.hashCode();
    }

    @Override
    public final String toString() {
        return "SeekPartChoices{w: "+parts[0]+", b: "+parts[1]+", promotionVariants=" + promotionVariants + '}';
    }
}
