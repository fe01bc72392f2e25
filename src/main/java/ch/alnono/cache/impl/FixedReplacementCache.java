/*
 * Checks positions against EntryTables handed in by the caller, storing new ones and reporting
 * whether they need a search. Each probe locks only the table the board hashes to, so probes on
 * different tables run in parallel. Slots of another generation are overwritten, with no depth
 * limits, counters or delegate calls, and every bookkeeping method throws.
 */
package ch.alnono.cache.impl;

import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.path.PathStack;
import ch.alnono.chess.analysis.query.Condition;

/**
 * Cache working on given tables that overwrites entries of older generations.
 */
public final class FixedReplacementCache extends AbstractHashCache {

	protected int generation;
	private final EntryTable[] tables;

	public FixedReplacementCache(AlnonoParameters parameters, int playerCount, int maxChainLength,
			int bucketCount, int splitExponent, int expansionThreshold, int mask,
			int bucketMask, int exponent, int bucketSize, PositionCache delegate, EntryTable[] tables, PathStack pathStack) {
		super(parameters, playerCount, maxChainLength, bucketCount, splitExponent, expansionThreshold, mask, bucketMask, exponent, bucketSize, delegate, pathStack);
		this.tables = tables;
		// Nothing in this class changes the generation afterwards, so only entries written with 1
		// count as live.
		this.generation = 1;
	}

	@Override
	protected final PositionCache createDelegate(final PathStack pathStack, final AlnonoParameters parameters, int bucketCount1) {
		// The delegate comes in through the constructor, so none is built here.
		throw new UnsupportedOperationException();
	}

	@Override
	public final boolean probe(final int depth, final BitBoard board) {
		final int stm = depth & 1;

		// Golden-ratio multiplicative hash:
		int i = board.hashCode() * -1640531527;
		i = i ^ i >> 16;

		// Hash, table index and slot layout match MultiPlayerCache and SlavePlayerCache, so a
		// board reaches the same start slot in each.
		final int tableIndex = (i & tableMask) >>> Integer.numberOfTrailingZeros(tableMask);
		final int shift = sizes[stm];

		int bucketIndex = i & bucketMask;
		int base = bucketIndex << 2;
		final EntryTable table = tables[tableIndex];
		// Holding the table's monitor makes checking a slot and overwriting it one step for every
		// thread that locks the same table.
		synchronized (table) {
			long key = table.words[base];
			int generationAndVersion = table.counts[bucketIndex];
			// Stored depths never free a slot here; only an empty slot or another generation does.
			if (key == 0 || (generationAndVersion & 0xFFFF) != generation) {
				table.words[base] = board.lowWordA;
				table.words[base + 1] = board.lowWordB;
				table.words[base + 2] = board.highWordA;
				table.words[base + 3] = board.highWordB;
				table.counts[bucketIndex] = generation + patternB[stm] + (depth << shift);

				return true;
			}
			if (key == board.lowWordA && table.words[base + 1] == board.lowWordB && table.words[base + 2] == board.highWordA && table.words[base + 3] == board.highWordB) {
				final int mask = patternC[stm];
				int oldDepth = (table.counts[bucketIndex] & mask) >> shift;

				// A smaller depth replaces the stored one and returns true; otherwise the stored
				// entry stays and false reports a hit.
				if (depth < oldDepth) {
					table.counts[bucketIndex] &= ~mask;
					table.counts[bucketIndex] |= (depth << shift);
					return true;
				}
				return false;
			}
			int gap = 1;

			int chainLength = 0;
			// Tries up to maxChainLength + 1 slots after the start, stepping by one and wrapping
			// with bucketMask.
			do {
				bucketIndex = (bucketIndex + gap) & bucketMask;
				base = bucketIndex << 2;
				key = table.words[base];
				generationAndVersion = table.counts[bucketIndex];
				if (key == 0 || (generationAndVersion & 0xFFFF) != generation) {
					table.words[base] = board.lowWordA;
					table.words[base + 1] = board.lowWordB;
					table.words[base + 2] = board.highWordA;
					table.words[base + 3] = board.highWordB;
					table.counts[bucketIndex] = generation + patternB[stm] + (depth << shift);
					return true;
				}

				if (key == board.lowWordA && table.words[base + 1] == board.lowWordB && table.words[base + 2] == board.highWordA && table.words[base + 3] == board.highWordB) {
					final int mask = patternC[stm];
					int oldDepth = (table.counts[bucketIndex] & mask) >> shift;
					if (depth < oldDepth) {
						table.counts[bucketIndex] &= ~mask;
						table.counts[bucketIndex] |= (depth << shift);
						return true;
					} else {
						return false;
					}
				}
			} while (chainLength++ < maxChainLength);

			// Every tried slot held another live board, so nothing is stored and the position is
			// reported as needing a search.
			return true;

		}
	}

	@Override
	public final void store(final long strategyKey, final Condition condition) {
		// This class keeps no counters and no generation control, so store and the size and count
		// methods throw.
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
