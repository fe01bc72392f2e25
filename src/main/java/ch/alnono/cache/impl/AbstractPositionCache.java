/*
 * Derives the layout of a bucketed position cache from a total bit count and a bucket exponent.
 * The constructor splits the bits into bucket and index parts, builds the masks, and sets an
 * eviction threshold as a fraction of the doubled capacity.
 */
package ch.alnono.cache.impl;

import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.commons.util.sync.BoardHelper;
import ch.alnono.chess.analysis.query.Condition;
import ch.alnono.path.PathStack;

public abstract class AbstractPositionCache implements PositionCache {

	protected final PathStack evaluator;
	protected final BoardHelper logger;
	protected final AlnonoParameters parameters;
	protected final int maxChainLength;

	protected final int bucketSize;

	protected final int indexBits;
	protected final int indexMask;

	protected final int bucketCount;
	protected final int tagMask;

	protected Condition delegate;

	protected final long evictionThreshold;

	public AbstractPositionCache(int numberOfPlayers, int sizeOfCacheInBits, PathStack evaluator, AlnonoParameters parameters) {
		this.evaluator = evaluator;
		this.parameters = parameters;
		this.logger = new BoardHelper(parameters);

		// numberOfPlayers is used as the bucket exponent. Example: 2 players with 20 bits give 4
		// buckets, indexBits 18, bucketSize 262144, and tagMask 3 << 18.
		this.bucketCount = 1 << numberOfPlayers;
		this.indexBits = sizeOfCacheInBits - numberOfPlayers;

		this.bucketSize = 1 << indexBits;
		this.indexMask = bucketSize - 1;

		// When the bits would reach the sign bit, the tag is shifted to sit directly below it.
		if (numberOfPlayers + indexBits > Integer.SIZE - 1) {
			this.tagMask = (bucketCount - 1) << Integer.SIZE - 1 - numberOfPlayers;
		} else {
			this.tagMask = (bucketCount - 1) << indexBits;
		}

		this.maxChainLength = parameters.positionCacheMaxChainLength;

		// This calls the final capacity(), which uses fields already set above. The product is
		// truncated to a long.
		this.evictionThreshold = Double.valueOf(capacity() * parameters.positionCacheFullEvictionThreshold).longValue();
	}

	@Override
	public final long capacity() {
		// The multiplication happens before the shift, so the result is twice the slot count,
		// 2,097,152 in the example.
		return (long) bucketCount * bucketSize << 1;
	}

}
