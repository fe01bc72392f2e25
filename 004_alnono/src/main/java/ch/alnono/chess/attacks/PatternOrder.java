/*
 * Orders pattern arrays by ascending length only, so under the stable Collections.sort arrays of
 * equal length keep their incoming order.
 */
package ch.alnono.chess.attacks;

import java.util.Comparator;

final class PatternOrder implements Comparator {
    private AttackGroups owner;

    PatternOrder(AttackGroups owner) {
        this.owner = owner;
    }

    @Override
    public final int compare(Object left, Object right) {
        int[] leftPat = (int[]) left;
        int[] rightPat = (int[]) right;
        int size = leftPat.length;
        return size - rightPat.length;
    }
}
