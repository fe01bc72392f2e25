/*
 * Static helpers: logAt routes a message to the SLF4J method that LogLevelMap picks, countNonNull
 * counts filled slots, and collectCombinations enumerates one value per slot under a weight
 * budget.
 */
package ch.alnono.commons.bitset;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;

import ch.alnono.cache.paging.SearchNode;

public class SearchUtils {

	public int value;

	// level is one of the LogLevel constants
	public static boolean logAt(Logger logger, int level, String format, Object... args) {
		// A table entry of 0 or outside 1 to 4 logs nothing; the method returns true in every
		// case.
		switch (LogLevelMap.levelMap[level - 1]) {
		case 1:
			logger.error(format, args);
			break;
		case 2:
			logger.warn(format, args);
			break;
		case 3:
			logger.info(format, args);
			break;
		case 4:
			logger.debug(format, args);
			break;
		default:
			break;
		}
		return true;
	}

	public static int countNonNull(SearchNode[] nodes) {
		int count = 0;
		for (SearchNode node : nodes) {
			if (node != null) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Backtracks slot by slot: a value is taken only if no earlier slot holds it and its weight
	 * keeps the running total within availableSpace. Each full pick is copied into finalResult;
	 * two slots offering values 0 and 1 at weight 1 with space 2 yield {0,1} and {1,0}.
	 */
	public static void collectCombinations (List valueCollection, List weightCollection, int availableSpace, int slot, boolean[] used, int[] partial, int partialSpace, List finalResult) {
		int[] values = (int[]) valueCollection.get(slot);
		int[] weights = (int[]) weightCollection.get(slot);
		for (int i = 0; i < values.length; i++) {
			int value = values[i];
			int weight = weights[i];
			if (used[value]) {
				continue;
			}
			if (weight + partialSpace <= availableSpace) {
				try {
					used[value] = true;
					partial[slot] = value;
					if (slot == valueCollection.size() - 1) {
						finalResult.add(Arrays.copyOf(partial, partial.length));
						continue;
					}
					collectCombinations(valueCollection, weightCollection, availableSpace, slot + 1, used, partial, partialSpace + weight, finalResult);
				} finally {
					// Also runs after the continue for a full pick, so the value is freed for
					// sibling choices.
					used[value] = false;
				}
			}
		}
	}

}
