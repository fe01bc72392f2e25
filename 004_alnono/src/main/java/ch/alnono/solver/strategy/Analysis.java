package ch.alnono.solver.strategy;

import ch.alnono.pss.events.Listener;
import ch.alnono.cache.CacheInfo;

/**
 * A strategy analysis that can take any number of strategies, process them and
 * give the result cache at the end
 */
public interface Analysis extends Listener {

	/** @return Info of the searcher's cache, or null in histogram mode */
	CacheInfo getStrategies();

}
