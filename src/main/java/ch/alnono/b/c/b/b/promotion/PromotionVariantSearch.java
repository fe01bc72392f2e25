package ch.alnono.b.c.b.b.promotion;

import ch.alnono.chess.castling.SeekController;
import ch.alnono.chess.engine.search.promotion.PromotionVariant;

/**
 * 002's name of the promotion variant task (003 chess/engine/search/promotion/PromotionVariant).
 */
public final class PromotionVariantSearch extends PromotionVariant {

    /**
     * Adds no behaviour; controller and side go straight to PromotionVariant.
     */
    public PromotionVariantSearch(SeekController controller, int side) {
        super(controller, side);
    }
}
