/*
 * Contract for position caches: store and probe entries, and report size, capacity and evictions.
 * getLimit returns -1 by default.
 */
package ch.alnono.cache.impl;

import ch.alnono.chess.analysis.query.Condition;

/**
 * A cache of positions.
 *
 */
public interface PositionCache {

	void store(long signature, Condition slave);

	boolean probe(int gameTag, BitBoard simple);

	long size();

	long capacity();

	long evictions();

	default long getLimit() {
		return -1L;
	}

}
