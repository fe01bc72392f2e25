/*
 * Orders pairs ascending by allowedMask, then firstKind, then secondKind. Side and positions are
 * not compared, so pairs that differ only in side or position compare as equal.
 */
package ch.alnono.obstruction;

import java.util.Comparator;

final class PairOrder implements Comparator {
    private ObstructionSolver owner;

    PairOrder(ObstructionSolver owner) {
        this.owner = owner;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        ObstructionPair a = (ObstructionPair) o1;
        ObstructionPair b = (ObstructionPair) o2;
        int r;
        if ((r = a.allowedMask - b.allowedMask) != 0) return r;
        if ((r = a.firstKind - b.firstKind) != 0) return r;
        if ((r = a.secondKind - b.secondKind) != 0) return r;
        return 0;
    }
}
