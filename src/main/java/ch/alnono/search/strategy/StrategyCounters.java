/*
 * Mutable holder of four public long tallies that callers update directly.
 */
package ch.alnono.search.strategy;

public final class StrategyCounters {
    public long visits, hits, strategyCount, depth;
}
