package ch.alnono.b.c.b.b.promotion;

import ch.alnono.chess.castling.SeekController;
import ch.alnono.chess.engine.search.promotion.PromotionMove;

/**
 * 002's name of the promotion task (003 chess/engine/search/promotion/PromotionMove).
 */
public final class PromotionSearch extends PromotionMove {

    /**
     * Adds no behaviour; controller and side go straight to PromotionMove.
     */
    public PromotionSearch(SeekController controller, int side) {
        super(controller, side);
    }
}
