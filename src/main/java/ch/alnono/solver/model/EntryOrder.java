package ch.alnono.solver.model;

import ch.alnono.solver.model.pattern.Unit;

import java.util.Comparator;

/**
 * Orders units by their moves, then their captures, cheapest first (003's PassComparator).
 */
public final class EntryOrder {

    public static final Comparator<Unit> comparator = (u1, u2) -> u1.moveCount != u2.moveCount
            ? Integer.compare(u1.moveCount, u2.moveCount) : Integer.compare(u1.captureCount, u2.captureCount);

    private EntryOrder() {
    }
}
