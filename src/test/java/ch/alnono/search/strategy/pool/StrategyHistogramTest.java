package ch.alnono.search.strategy.pool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class StrategyHistogramTest {

	@Test
	void countsStrategiesByFreeMovesMostFreeMovesFirst() {
		StrategyHistogram histogram = new StrategyHistogram();
		// The strategy is never read here; only the two counts key the histogram.
		histogram.recordStrategy(null, 0, 0);
		histogram.recordStrategy(null, 0, 1);
		histogram.recordStrategy(null, 1, 0);
		histogram.recordStrategy(null, 1, 2);
		histogram.recordStrategy(null, 2, 1);
		// A repeated pair adds to its key's count and makes no second line.
		histogram.recordStrategy(null, 1, 0);
		List<String> lines = new ArrayList<>();
		histogram.forEachCount((key, count) -> lines.add(key.whiteCount + "+" + key.blackCount + ": " + count));
		// Keys come by white's count first, then black's, both highest first.
		assertEquals(List.of("2+1: 1", "1+2: 1", "1+0: 2", "0+1: 1", "0+0: 1"), lines);
	}
}
