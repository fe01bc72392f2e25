/*
 * Records positions in open-addressed hash tables and answers through probe whether a position
 * must be searched. It returns true when the position is new, now reached at a smaller depth than
 * the stored one, or could not be stored, and false when an entry of equal or smaller depth
 * exists. Each board hashes to one EntryTable and a start slot, after which slots are probed
 * linearly. A parity's limit drops when chain overflows of that parity become frequent, and store
 * starts a new strategy by bumping the generation and resetting limits and counters.
 */
package ch.alnono.cache.impl;

import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.path.PathStack;
import ch.alnono.chess.analysis.query.Condition;

/**
 * Position cache with adaptive depth limits for even and odd depths; probes
 * beyond a limit go to the delegate.
 */
public final class AdaptiveStatsCache extends AbstractHashCache {
	/**
	 * Advances only while positionCachePrintMetrics is set, because the && skips the increment
	 * otherwise; one metrics line is logged per 100 million probes.
	 */
	private int invocationCount;
	private int invocationMillions;
	/**
	 * Indexed by depth & 1; Integer.MAX_VALUE lets every depth of that parity into the tables.
	 */
	private final int[] depths;
	/**
	 * Probes per parity since the last overflow batch closed; compared with expansionThreshold,
	 * then folded into totalInvocations.
	 */
	private final long[] invocations;

	public AdaptiveStatsCache(final int bucketSize, final PathStack pathStack, final AlnonoParameters parameters, final int playerCount) {
		super(-1, pathStack, parameters, playerCount);

		// The tables field initializer runs after super returns, so bucketCount is already set
		// when this loop fills the array.
		for (int i = 0; i < bucketCount; i++) {
			tables[i] = new EntryTable(this.bucketSize);
		}

		depths = new int[] { Integer.MAX_VALUE, Integer.MAX_VALUE };
		numMaxedOut = new int[2];
		invocations = new long[2];
		// Indexed directly by depth, so probed depths must stay below playerCount + 4.
		tablePerDepth = new int[playerCount + 4];
	}

	@Override
	public final boolean probe(final int depth, final BitBoard board) {
		final int stm = depth & 1;
		// Past a lowered limit the tables are bypassed and the probe is counted in bounds.
		if (depth > depths[stm]) {
			bounds++;
			return delegate.probe(depth, board);
		}
		if (parameters.positionCachePrintMetrics && invocationCount++ == 100000000) {
			++invocationMillions;
			invocationCount = 0;
			logger.info("Strategy: " + strategyKey + ", Total invocation count: " + invocationMillions * 100 + "m, numCacheHits: " + numCacheHits / 1000000 + "m, maxedOut: " + totalMaxedOutCount);
		}
		invocations[stm]++;
		// Golden-ratio multiplicative hash:
		int i = board.hashCode() * -1640531527;
		i = i ^ i >> 16;

		// Takes the bits under tableMask and shifts them down to start at zero; a mask of 0x300
		// turns bits 8 and 9 into an index from 0 to 3.
		final int tableIndex = (i & tableMask) >>> Integer.numberOfTrailingZeros(tableMask);
		final int shift = sizes[stm];

		int bucketIndex = i & bucketMask;
		// Each entry holds the board's four key words in four consecutive longs of words, while
		// counts keeps one int per entry.
		int base = bucketIndex << 2;
		final EntryTable table = tables[tableIndex];
		long key = table.words[base];
		int generationAndVersion = table.counts[bucketIndex];
		// A slot may be reused when it is empty, was written in another generation (low 16 bits),
		// or both stored depths read through the two 7-bit masks exceed the current even and odd
		// limits.
		if (key == 0 || (generationAndVersion & 0xFFFF) != generation
				|| ((((generationAndVersion & 0x7F0000) >> firstSize) > depths[0])
						&& (((generationAndVersion & 0x3F800000) >> secondSize) > depths[1]))) {
			table.words[base] = board.lowWordA;
			table.words[base + 1] = board.lowWordB;
			table.words[base + 2] = board.highWordA;
			table.words[base + 3] = board.highWordB;
			table.counts[bucketIndex] = generation + patternB[stm] + (depth << shift);
			tablePerDepth[depth]++;
			return true;
		}
		if (key == board.lowWordA && table.words[base + 1] == board.lowWordB && table.words[base + 2] == board.highWordA && table.words[base + 3] == board.highWordB) {
			final int mask = patternC[stm];
			int oldDepth = (table.counts[bucketIndex] & mask) >> shift;

			// A smaller depth overwrites the stored one, moves the per-depth count and returns
			// true; an equal or larger depth is a hit.
			if (depth < oldDepth) {
				table.counts[bucketIndex] &= ~mask;
				table.counts[bucketIndex] |= (depth << shift);
				if (oldDepth < 127) {
					tablePerDepth[oldDepth]--;
				}
				tablePerDepth[depth]++;
				return true;
			}
			++numCacheHits;
			return false;
		}
		int gap = 1;

		int chainLength = 0;
		do {
			// Steps by gap and wraps with bucketMask; the do-while tries maxChainLength + 1 slots
			// after the start, for example three when maxChainLength is 2.
			bucketIndex = (bucketIndex + gap) & bucketMask;
			base = bucketIndex << 2;
			key = table.words[base];
			generationAndVersion = table.counts[bucketIndex];
			if (key == 0 || (generationAndVersion & 0xFFFF) != generation
					|| ((((generationAndVersion & 0x7F0000) >> firstSize) > depths[0])
							&& (((generationAndVersion & 0x3F800000) >> secondSize) > depths[1]))) {
				table.words[base] = board.lowWordA;
				table.words[base + 1] = board.lowWordB;
				table.words[base + 2] = board.highWordA;
				table.words[base + 3] = board.highWordB;
				table.counts[bucketIndex] = generation + patternB[stm] + (depth << shift);
				tablePerDepth[depth]++;
				return true;
			}

			if (key == board.lowWordA && table.words[base + 1] == board.lowWordB && table.words[base + 2] == board.highWordA && table.words[base + 3] == board.highWordB) {
				final int mask = patternC[stm];
				int oldDepth = (table.counts[bucketIndex] & mask) >> shift;
				if (depth < oldDepth) {
					table.counts[bucketIndex] &= ~mask;
					table.counts[bucketIndex] |= (depth << shift);
					if (oldDepth < 127) {
						tablePerDepth[oldDepth]--;
					}
					tablePerDepth[depth]++;
					return true;
				}
				++numCacheHits;
				return false;
			}
		} while (chainLength++ < maxChainLength);

		// Chain length exceeded; after enough overflows the depth limit may be lowered.
		if (++numMaxedOut[stm] == 100_000) {
			// The limit moves only if this parity received fewer than expansionThreshold probes
			// while its 100,000 overflows piled up.
			if (invocations[stm] < expansionThreshold) {
				if (depths[stm] == Integer.MAX_VALUE) {
					// With no limit yet, start at playerCount - 2 moved down to this parity and
					// walk down by twos to the first depth holding entries; the limit becomes two
					// below it. Example: playerCount 10 and odd parity give 8, then 7, and if
					// depth 7 has entries the odd limit becomes 5. Later triggers lower it by one.
					int probeDepth = playerCount - 2;
					if ((probeDepth & 1) == 1 != (stm == 1)) {
						--probeDepth;
					}
					while (probeDepth >= 2) {
						if (tablePerDepth[probeDepth] > 0) {
							tablePerDepth[probeDepth] = 0;
							tablePerDepth[probeDepth - 2] = 0;
							depths[stm] = probeDepth - 2;
							break;
						}
						probeDepth -= 2;
					}
				} else {
					tablePerDepth[depths[stm]] = 0;
					depths[stm]--;
				}
			}
			// The batch is folded into the totals and restarted whether or not a limit moved.
			totalMaxedOutCount += 100000;
			totalInvocations += invocations[stm];
			numMaxedOut[stm] = 0;
			invocations[stm] = 0;
		}
		// Nothing was stored, and true makes the caller search the position.
		return true;

	}

	@Override
	public final void store(final long strategyKey, final Condition condition) {
		this.strategyKey = strategyKey;

		numCacheHits = 0;
		totalMaxedOutCount = 0;
		invocationMillions = 0;
		invocationCount = 0;
		// Must stay above the resets of invocations, totalInvocations and bounds below, because
		// getLimit adds them up.
		totalEvictionCalls += getLimit();
		// A new generation makes every entry stale at once, since probe compares the low 16 bits;
		// only at 65535 are the tables cleared and counting restarted at 1.
		if (generation < 65535) {
			++generation;
		} else {
			generation = 1;
			for (int index = 0; index < bucketCount; index++) {
				tables[index].clear();
			}
		}

		for (int i = 0; i < playerCount; ++i) {
			tablePerDepth[i] = 0;
		}
		numMaxedOut[0] = 0;
		numMaxedOut[1] = 0;
		invocations[0] = 0;
		invocations[1] = 0;
		totalInvocations = 0;
		depths[0] = Integer.MAX_VALUE;
		depths[1] = Integer.MAX_VALUE;
		bounds = 0;
		delegate.store(strategyKey, condition);

	}

	private long totalEvictionCalls;
	private long totalInvocations;
	private long totalMaxedOutCount;
	private long numCacheHits;
	private int generation;
	/** Probes passed on to the delegate because of the depth limits. */
	private long bounds;
	private long strategyKey;

	private final EntryTable[] tables = new EntryTable[bucketCount];
	private final int[] numMaxedOut;

	private final int[] tablePerDepth;

	@Override
	public final long size() {
		long size = 0;
		for (int i = 1; i < playerCount - 1; i++) {
			size += tablePerDepth[i];
		}
		size += delegate.size();
		return size;
	}

	@Override
	public final long evictions() {
		long subResult = delegate.evictions();
		return totalEvictionCalls + subResult;
	}

	@Override
	public final long getLimit() {
		long subResult = delegate.getLimit();
		// All probes since the last store: closed batches, the open batch per parity, probes past
		// a limit, and the delegate's figure.
		return totalInvocations + invocations[0] + invocations[1] + bounds + subResult;
	}

	@Override
	protected final PositionCache createDelegate(final PathStack pathStack, final AlnonoParameters parameters, int size) {
		return new PositionCache2(4, exponentFor(size), pathStack, parameters);
	}
}
