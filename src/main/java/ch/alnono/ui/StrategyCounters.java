package ch.alnono.ui;

/**
 * What the screen has printed of one strategy player: the number of its solutions and of its
 * cooks already written to the output.
 */
final class StrategyCounters {
	int solutionCount;
	int cookedCount;
}
