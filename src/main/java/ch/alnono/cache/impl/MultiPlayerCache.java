/*
 * Owns the EntryTables of a strategy and shares them with one SlavePlayerCache per further slave
 * player, each backed by a helper of this cache's SynchronizedPositionCache delegate. probe
 * answers whether a position needs searching (always true below the sync depth) and records
 * per-depth counts, probe totals and chain overflows. When overflows become frequent, baseOffset
 * lowers the even or odd limit and copies both limits into every slave. store starts a new
 * strategy: it resets the counters, bumps the generation and pushes it with unlimited limits to
 * the slaves. hasExactEntry reads the same tables without changing them.
 */
package ch.alnono.cache.impl;

import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.path.PathStack;
import ch.alnono.chess.analysis.query.Condition;

import java.util.Date;

import org.eclipse.scout.rt.platform.util.date.DateUtility;

/**
 * Cache whose tables are shared with the slave player caches of a strategy;
 * keeps separate depth limits for even and odd depths.
 */
public final class MultiPlayerCache extends AbstractHashCache {
	private int invocationCount;
	private int invocationMillions;
	private int maxDepthOdd;
	private int maxDepthEven;
	/**
	 * Only entries whose low 16 bits equal this value count as live; store copies it to every
	 * slave so all players agree on that.
	 */
	private int generation;
	private final int[] tablePerDepth;
	private final EntryTable[] tables;
	private boolean limitReached;
	private long cacheHits;
	private long oddCalls;
	private long evenCalls;
	private long totalOverflowsRecorded;
	private long evenOverflows;
	private long oddOverflows;
	/** Probes passed on to the delegate because of the depth limits. */
	private long bounds;
	private long totalMaxedOutCount;
	/**
	 * Total evictions sum
	 */
	private long totalEvictionCalls;
	private long strategyKey;
	/** The delegates use this cache's table. */
	private final SlavePlayerCache[] slavePlayers;

	public MultiPlayerCache(final int bucketSize, final PathStack pathHolder, AlnonoParameters params, int playerCount1) {
		super(-1, pathHolder, params, playerCount1);
		maxDepthEven = Integer.MAX_VALUE;
		maxDepthOdd = Integer.MAX_VALUE;
		tablePerDepth = new int[playerCount1 + 4];
		tables = new EntryTable[bucketCount];
		for (int i = 0; i < bucketCount; i++) {
			tables[i] = new EntryTable(this.bucketSize);
		}
		// Slot 0 stays empty; every further slave player gets a cache on the shared tables:
		slavePlayers = new SlavePlayerCache[params.numSlavePlayersPerStrategy];
		for (int i = 1; i < params.numSlavePlayersPerStrategy; i++) {
			// The cast requires delegate to be a SynchronizedPositionCache and runs only with at
			// least two slave players; getHelper(i) becomes slave i's fallback for probes past a
			// limit.
			SynchronizedPositionCache last = (SynchronizedPositionCache) delegate;
			PositionCache lastCachesDelegate = i == 0 ? delegate : last.getHelper(i);
			// Each slave gets the same tables array and this cache's masks, chain length and
			// threshold, so a board reaches the same slot for every player.
			slavePlayers[i] = new SlavePlayerCache(params, playerCount1, maxChainLength, bucketCount, splitExponent, expansionThreshold, tableMask, bucketMask, exponent, this.bucketSize, lastCachesDelegate, tables, pathHolder);
		}
	}

	/**
	 * @return the slave player cache with the given index
	 */
	
	public final SlavePlayerCache exponentOf(int exponent) {
		// Valid indexes run from 1 to numSlavePlayersPerStrategy - 1.
		return slavePlayers[exponent];
	}
	
	/**
	 * @return whether a depth limit was lowered since the last {@link #store}.
	 */
	public final boolean isLimitReached() {
		return limitReached;
	}

	/**
	 * @param depth
	 *            depth to probe
	 * @param board
	 *            position to probe.
	 * @return <code>true</code>, if the depth is below the sync depth or there
	 *         is an entry in the cache with exactly the provided depth that is
	 *         marked as exact, <code>false</code> otherwise.
	 */
	public final boolean hasExactEntry(final int depth, final BitBoard board) {

		if (depth < parameters.slavePlayerHalfMoveSyncDepth) {
			return true;
		}
		final int stm = depth & 1;

		// Golden-ratio multiplicative hash:
		int i = board.hashCode() * -1640531527;
		i = i ^ i >> 16;

		final int tableIndex = (i & tableMask) >>> Integer.numberOfTrailingZeros(tableMask);
		final int shift = sizes[stm];

		int bucketIndex = i & bucketMask;
		int base = bucketIndex << 2;
		final EntryTable table = tables[tableIndex];
		// Bit 30 is tested for even depths and bit 31 for odd ones; the int is widened to long, so
		// the sign-extended mask for bit 31 still tests only that bit.
		long generationTypeMask = stm == 0 ? 1L << 30 : (long) (1 << Integer.SIZE - 1);

		final int mask = patternC[stm];

		synchronized (table) {
			// Reads at most maxChainLength slots, start slot included; only a current-generation
			// slot holding this board ends the scan, so empty slots are passed over.
			for (int probe = 0; probe < maxChainLength; probe++) {

				int generationAndVersion = table.counts[bucketIndex];
				if ((generationAndVersion & 0xFFFF) == generation && table.words[base] == board.lowWordA && table.words[base + 1] == board.lowWordB && table.words[base + 2] == board.highWordA && table.words[base + 3] == board.highWordB) {
					int oldDepth = (table.counts[bucketIndex] & mask) >> shift;

					// probe sets patternA[stm] on new or lowered entries and clears it on a repeat
					// probe at equal depth.
					return oldDepth == depth && (table.counts[bucketIndex] & generationTypeMask) != 0;

				}

				bucketIndex = (bucketIndex + 1) & bucketMask;
				base = bucketIndex << 2;
			}
			return false;
		}
	}

	@Override
	public final boolean probe(final int depth, final BitBoard board) {
		final int stm = depth & 1;
		// Counted before the sync-depth and limit checks, so every probe enters the overflow ratio
		// and getLimit.
		if (stm == 1) {
			oddCalls++;
		} else {
			evenCalls++;
		}

		if (depth < parameters.slavePlayerHalfMoveSyncDepth) {
			return true;
		}

		//depth limit reached, probe the back-up cache.
		if (stm == 0 && depth > maxDepthEven || stm == 1 && depth > maxDepthOdd) {
			++bounds;
			return delegate.probe(depth, board);
		}

		if (parameters.positionCachePrintMetrics && invocationCount++ >= 100000000) {
			++invocationMillions;
			invocationCount = 0;
			logger.info("S: " + DateUtility.format(new Date(), "DD.MM  hh:mm:ss") + "Strategy: " + strategyKey + ", Total invocation count: " + invocationMillions * 100 + "m, numCacheHits: " + cacheHits / 1000000 + "m, maxedOut: " + totalMaxedOutCount + ". \nPartial Sol: " + evaluator.describe(12));
		}

		// Golden-ratio multiplicative hash:
		int i = board.hashCode() * -1640531527;
		i = i ^ i >> 16;

		final int tableIndex = (i & tableMask) >>> Integer.numberOfTrailingZeros(tableMask);
		final int shift = sizes[stm];

		int bucketIndex = i & bucketMask;
		int base = bucketIndex << 2;
		final EntryTable table = tables[tableIndex];

		// The slaves and hasExactEntry lock the same EntryTable objects, so each table's slots are
		// checked and written by one thread at a time.
		synchronized (table) {
			long key = table.words[base];
			int generationAndVersion = table.counts[bucketIndex];
			if (key == 0 || (generationAndVersion & 0xFFFF) != generation
					|| ((((generationAndVersion & 0x7F0000) >> firstSize) > maxDepthEven)
							&& (((generationAndVersion & 0x3F800000) >> secondSize) > maxDepthOdd))) {
				alloc(depth, board, stm, i, shift, bucketIndex, base, table);
				return true;
			}
			if (key == board.lowWordA && table.words[base + 1] == board.lowWordB && table.words[base + 2] == board.highWordA && table.words[base + 3] == board.highWordB) {
				final int mask = patternC[stm];
				int oldDepth = (table.counts[bucketIndex] & mask) >> shift;

				// Besides the depth and patternA, the per-depth count moves from the old depth to
				// the new one.
				if (depth < oldDepth) {
					// Mark as exact:
					table.counts[bucketIndex] &= ~mask;
					table.counts[bucketIndex] |= (depth << shift) | patternA[stm];
					if (oldDepth < 127) {
						tablePerDepth[oldDepth]--;
					}
					tablePerDepth[depth]++;
					return true;
				} else if (depth == oldDepth) {
					// A repeat probe at equal depth strips this parity's patternA bits from the
					// entry.
					table.counts[bucketIndex] &= ~patternA[stm];
				}
				++cacheHits;
				// A hit reports false except exactly at the sync depth, where it still returns
				// true.
				return depth == parameters.slavePlayerHalfMoveSyncDepth;
			}
			int gap = 1;

			int chainLength = 0;
			do {
				bucketIndex = (bucketIndex + gap) & bucketMask;
				base = bucketIndex << 2;
				key = table.words[base];
				generationAndVersion = table.counts[bucketIndex];
				if (key == 0 || (generationAndVersion & 0xFFFF) != generation
						|| ((((generationAndVersion & 0x7F0000) >> firstSize) > maxDepthEven)
								&& (((generationAndVersion & 0x3F800000) >> secondSize) > maxDepthOdd))) {
					alloc(depth, board, stm, i, shift, bucketIndex, base, table);
					return true;
				}

				if (key == board.lowWordA && table.words[base + 1] == board.lowWordB && table.words[base + 2] == board.highWordA && table.words[base + 3] == board.highWordB) {
					final int mask = patternC[stm];
					int oldDepth = (table.counts[bucketIndex] & mask) >> shift;
					if (depth < oldDepth) {
						//Mark as exact:
						table.counts[bucketIndex] &= ~mask;
						table.counts[bucketIndex] |= (depth << shift) | patternA[stm];
						if (oldDepth < 127) {
							tablePerDepth[oldDepth]--;
						}
						tablePerDepth[depth]++;
						return true;
					} else if (depth == oldDepth) {
						table.counts[bucketIndex] &= ~patternA[stm];
					}
					++cacheHits;
					return depth == parameters.slavePlayerHalfMoveSyncDepth;
				}
			} while (chainLength++ < maxChainLength);
			//Chain length exceeded, count the overflow.

			if (stm == 1) {
				// A batch closes after 100,000 overflows of this parity; the limit drops only if
				// fewer than expansionThreshold probes came in meanwhile. Example: with a
				// threshold of 1,000,000, a batch closing after 800,000 odd probes lowers the odd
				// limit, one closing after 2,000,000 does not.
				if (++oddOverflows >= 100000 && oddOverflows >= 100000) {
					long calls = oddCalls;
					oddCalls = 0;
					if (calls < expansionThreshold) {
						baseOffset(stm);
					}
					totalMaxedOutCount += 100000;
					totalOverflowsRecorded += calls;
					oddOverflows = 0;
					oddCalls = 0;
				}
			} else if (++evenOverflows >= 100000 && evenOverflows >= 100000) {
				long calls = evenCalls;
				evenCalls = 0;
				if (calls < expansionThreshold) {
					baseOffset(stm);
				}
				totalMaxedOutCount += 100000;
				totalOverflowsRecorded += calls;
				evenOverflows = 0;
				evenCalls = 0;
			}

			return true;

		}
	}

	/**
	 * Generation, patternB and the shifted depth are added, and patternA is then ORed in, since +
	 * binds tighter than |; every new entry starts with patternA set.
	 */
	private void alloc(final int depth, final BitBoard board, final int stm, final int i, final int shift, final int bucketIndex, final int base, final EntryTable table) {
		table.words[base] = board.lowWordA;
		table.words[base + 1] = board.lowWordB;
		table.words[base + 2] = board.highWordA;
		table.words[base + 3] = board.highWordB;
		table.counts[bucketIndex] = generation + patternB[stm] + (depth << shift) | patternA[stm];
		tablePerDepth[depth]++;
	}

	/**
	 * From no limit it walks down by twos from playerCount - 2, moved to this parity, to the first
	 * depth with entries and sets the limit two below it; once set, each call lowers it by one.
	 * Example: playerCount 8, even parity, depth 6 empty and depth 4 filled gives an even limit of
	 * 2. If no depth from 2 up has entries the limit stays open, though limitReached is still set.
	 */
	private void baseOffset(final int stm) {
		limitReached = true;
		if (stm == 0 && maxDepthEven == Integer.MAX_VALUE || stm == 1 && maxDepthOdd == Integer.MAX_VALUE) {
			int probeDepth = playerCount - 2;
			if ((probeDepth & 1) == 1 != (stm == 1)) {
				--probeDepth;
			}
			while (probeDepth >= 2) {
				if (tablePerDepth[probeDepth] > 0) {
					tablePerDepth[probeDepth] = 0;
					tablePerDepth[probeDepth - 2] = 0;
					if (stm == 0) {
						maxDepthEven = probeDepth - 2;
					} else {
						maxDepthOdd = probeDepth - 2;
					}
					break;
				}
				probeDepth -= 2;
			}
		} else if (stm == 0) {
			tablePerDepth[maxDepthEven] = 0;
			maxDepthEven--;
		} else {
			tablePerDepth[maxDepthOdd] = 0;
			maxDepthOdd--;
		}
		// Slaves keep their own copies of both limits, so each change is pushed to all of them.
		for (int i = 1; i < slavePlayers.length; ++i) {
			slavePlayers[i].maxDepthEven = maxDepthEven;
			slavePlayers[i].maxDepthOdd = maxDepthOdd;
		}
	}

	@Override
	public final void store(final long strategyKey, final Condition condition) {
		limitReached = false;
		// getLimit reads the finished strategy's call and overflow counters, so this must stay
		// above their resets below.
		totalEvictionCalls += getLimit();
		this.strategyKey = strategyKey;
		cacheHits = 0;
		totalMaxedOutCount = 0;
		invocationMillions = 0;
		invocationCount = 0;
		evenOverflows = 0;
		oddOverflows = 0;
		evenCalls = 0;
		oddCalls = 0;
		totalOverflowsRecorded = 0;
		maxDepthEven = Integer.MAX_VALUE;
		maxDepthOdd = Integer.MAX_VALUE;
		bounds = 0;
		// A new generation makes all entries stale, since only the low 16 bits are compared; at
		// 65535 it restarts at 0 and the tables are cleared.
		if (generation < 65535) {
			++generation;
		} else {
			generation = 0;
			for (int index = 0; index < bucketCount; index++) {
				tables[index].clear();
			}
		}

		for (int i = 0; i < playerCount; ++i) {
			tablePerDepth[i] = 0;
		}
		delegate.store(strategyKey, condition);

		// Slaves compare entries against their own copy of the generation, so it must match this
		// cache's for shared entries to count as live.
		for (int i = 1; i < slavePlayers.length; ++i) {
			slavePlayers[i].generation = generation;
			slavePlayers[i].maxDepthEven = Integer.MAX_VALUE;
			slavePlayers[i].maxDepthOdd = Integer.MAX_VALUE;

		}

	}

	@Override
	public final long capacity() {
		return super.capacity() + delegate.capacity();
	}

	@Override
	public final long size() {
		long size = 0;
		for (int i = 1; i < playerCount - 1; i++) {
			size += tablePerDepth[i];
		}
		// Slaves keep no per-depth counts, so this cache's count is scaled by
		// numSlavePlayersPerStrategy to stand for all players.
		size *= parameters.numSlavePlayersPerStrategy;
		size += delegate.size();
		return size;
	}

	@Override
	public final long evictions() {
		return totalEvictionCalls * parameters.numSlavePlayersPerStrategy;
	}

	@Override
	public final long getLimit() {
		// Closed batches plus open per-parity calls and bounds, scaled like size because slaves
		// count none of their probes.
		return (totalOverflowsRecorded + oddCalls + evenCalls + bounds) * parameters.numSlavePlayersPerStrategy;
	}

	@Override
	protected final PositionCache createDelegate(final PathStack pathStack, final AlnonoParameters parameters, int size) {
		// The constructor casts delegate to SynchronizedPositionCache to hand one helper to each
		// slave.
		return new SynchronizedPositionCache(scaledSize(size, parameters.positionCacheSizeAdjustment), pathStack, parameters, playerCount);
	}
}
