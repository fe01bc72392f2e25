/*
 * Orders int arrays by ascending length only, the order used for the cost lists; subtracting the
 * lengths cannot overflow because lengths are never negative.
 */
package ch.alnono.chess.attacks;

import java.util.Comparator;

final class FlagsOrder implements Comparator {
    private AttackGroups owner;

    FlagsOrder(AttackGroups owner) {
        this.owner = owner;
    }

    @Override
    public final int compare(Object left, Object right) {
        int[] leftFlags = (int[]) left;
        int[] rightFlags = (int[]) right;
        int size = leftFlags.length;
        return size - rightFlags.length;
    }
}
