package ch.alnono.flow.cooking.search.pss;

/**
 * Names of a node's promotion state: 0 none, 1 possibly promoting, 2 promoting.
 */
public final class PromotionNames {

    /**
     * Indexed by the state 0 to 2; any other index throws.
     */
    public static final String[] names = {"", "possiblyPromoting", "promoting"};

    private PromotionNames() {
    }
}
