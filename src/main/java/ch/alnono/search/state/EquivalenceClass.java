/*
 * A promotion key extended with two public, mutable lengths, lengthA and lengthB, set by the
 * constructor; toString appends both to the key's own text.
 */
package ch.alnono.search.state;

import ch.alnono.chess.engine.search.promotion.PromotionKey;

public final class EquivalenceClass extends PromotionKey {
    public int lengthA;
    public int lengthB;

    public EquivalenceClass(final int symbol, final int[] moveType, final int lengthA, final int lengthB) {
        super(symbol, moveType);
        this.lengthA = lengthA;
        this.lengthB = lengthB;
    }

    @Override public final String toString() {
        return super.toString() + ". , mMForEquivalenceClass=" + this.lengthA + ", mCForEquivalenceClasss=" + this.lengthB;
    }
}
