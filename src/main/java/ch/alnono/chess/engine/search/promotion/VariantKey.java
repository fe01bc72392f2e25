package ch.alnono.chess.engine.search.promotion;

import ch.alnono.search.strategy.StrategyPattern;

import java.util.Objects;

/**
 * The key under which PromotionVariant caches the variants it collected: the pattern and the free
 * moves and captures they were collected for.
 */
final class VariantKey {

    private final StrategyPattern pattern;
    private final int moves;
    private final int captures;

    VariantKey(StrategyPattern pattern, int moves, int captures) {
        this.pattern = pattern;
        this.moves = moves;
        this.captures = captures;
    }

    @Override
    public int hashCode() {
        // hashCode and equals use the same three fields, so equal keys always hash alike; the
        // pattern is compared with its own equals.
        return Objects.hash(pattern, moves, captures);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VariantKey)) {
            return false;
        }
        VariantKey other = (VariantKey) obj;
        return moves == other.moves && captures == other.captures && Objects.equals(pattern, other.pattern);
    }
}
