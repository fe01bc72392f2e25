/*
 * Gives one slave player its own access to the tables owned by a MultiPlayerCache. Probes hash,
 * lock and store entries the same way the master does, under the generation and even and odd depth
 * limits the master writes into this object's fields. Probes below the sync depth return true at
 * once, and probes past a limit go to the delegate given at construction. No counters are kept,
 * and store and the bookkeeping methods throw, so those calls go to the master.
 */
package ch.alnono.cache.impl;

import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.path.PathStack;
import ch.alnono.chess.analysis.query.Condition;

/**
 * Cache of a slave player; works on the tables of its {@link MultiPlayerCache}
 * and follows the depth limits set by it.
 */
public final class SlavePlayerCache extends AbstractHashCache {
	/** Shares the same hash table with the master player thread and all the other slaves' cache instances. */
	private final EntryTable[] tables;
	/**
	 * Written by the master in baseOffset and store; Integer.MAX_VALUE lets every depth of that
	 * parity in.
	 */
	protected int maxDepthEven;
	protected int maxDepthOdd;
	/**
	 * Set by the master's store; 0 until then, as is the master's own starting value.
	 */
	protected int generation;

	public SlavePlayerCache(AlnonoParameters parameters1, int playerCount1, int maxChainLength1, int bucketCount1, int splitExponent1,
			int expansionThreshold1, int mask1, int bucketMask1, int exponent1, int bucketSize,
			PositionCache delegate, EntryTable[] tables1, PathStack pathStack) {
		super(parameters1, playerCount1, maxChainLength1, bucketCount1, splitExponent1, expansionThreshold1, mask1, bucketMask1, exponent1, bucketSize, delegate, pathStack);
		this.tables = tables1;
		this.maxDepthEven = Integer.MAX_VALUE;
		this.maxDepthOdd = Integer.MAX_VALUE;
	}

	@Override
	protected final PositionCache createDelegate(final PathStack pathStack, final AlnonoParameters parameters, int bucketCount1Adjusted) {
		// The delegate arrives through the constructor as one of the master delegate's helpers, so
		// none is built here.
		throw new UnsupportedOperationException();
	}

	@Override
	public final boolean probe(final int depth, final BitBoard board) {
		if (depth < parameters.slavePlayerHalfMoveSyncDepth) {
			//Below the sync depth every position is searched.
			return true;
		}
		final int stm = depth & 1;

		// Positions past a limit never reach the shared tables.
		if (stm == 0 && depth > maxDepthEven || stm == 1 && depth > maxDepthOdd) {
			//Depth limit reached, probe back up cache.
			return delegate.probe(depth, board);
		}

		// Golden-ratio multiplicative hash:
		int i = board.hashCode() * -1640531527;
		i = i ^ i >> 16;

		final int tableIndex = (i & tableMask) >>> Integer.numberOfTrailingZeros(tableMask);
		final int shift = sizes[stm];

		int bucketIndex = i & bucketMask;
		int base = bucketIndex << 2;
		EntryTable table = tables[tableIndex];

		// Locks the same EntryTable object as the master and the other slaves, so a slot is
		// checked and written by one player at a time.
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

				// A smaller depth takes over the entry and sets patternA; an equal depth clears
				// it, as in the master.
				if (depth < oldDepth) {
					table.counts[bucketIndex] &= ~mask;
					table.counts[bucketIndex] |= (depth << shift) | patternA[stm];
					return true;
				} else if (depth == oldDepth) {
					table.counts[bucketIndex] &= ~patternA[stm];
				}
				// Hits report false except exactly at the sync depth.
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
						table.counts[bucketIndex] &= ~mask;
						table.counts[bucketIndex] |= (depth << shift) | patternA[stm];
						return true;
					} else if (depth == oldDepth) {
						table.counts[bucketIndex] &= ~patternA[stm];
					}
					return depth == parameters.slavePlayerHalfMoveSyncDepth;
				}
			} while (chainLength++ < maxChainLength);
			// Nothing is stored and true makes the caller search the position; no overflow is
			// counted, so only the master moves the limits.
			return true;

		}
	}

	private void alloc(final int depth, final BitBoard board, final int stm, final int i, final int shift, final int bucketIndex, final int base, final EntryTable table) {
		table.words[base] = board.lowWordA;
		table.words[base + 1] = board.lowWordB;
		table.words[base + 2] = board.highWordA;
		table.words[base + 3] = board.highWordB;
		// + binds tighter than |, so patternA is ORed onto the sum; no per-depth count is kept.
		table.counts[bucketIndex] = generation + patternB[stm] + (depth << shift) | patternA[stm];
	}

	@Override
	public final void store(final long strategyKey, final Condition condition) {
		// Generation and limits are reset through the master's store, which writes into this
		// object's fields.
		throw new UnsupportedOperationException();
	}

	@Override
	public final long size() {
		throw new UnsupportedOperationException();
	}

	@Override
	public final long evictions() {
		throw new UnsupportedOperationException();
	}

	@Override
	public final long getLimit() {
		throw new UnsupportedOperationException();
	}

}
