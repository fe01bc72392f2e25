package ch.alnono.ui;

/**
 * Per-player strategy counters.
 */
final class StrategyCounters {
    /**
     * Running totals for one player, carried across polls so each report starts from what was
     * already printed.
     */
    int solutionCount = 0;
    int cookedCount = 0;
}
