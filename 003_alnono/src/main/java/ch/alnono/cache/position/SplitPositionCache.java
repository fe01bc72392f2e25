package ch.alnono.cache.position;

import ch.alnono.commons.indexed.bits.ChessUtils;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.notation.moves.MoveStack;

/**
 * The class SplitPositionCache is a {@link HashedPositionStore} based on a hashtable.
 */
public final class SplitPositionCache implements HashedPositionStore {
	/**
	 * Four longs per slot hold one position, shared by both parities.
	 */
	private final long keys[][];
	/**
	 * Tag layout: bits 0-16 hold the generation, bits 17-23 the even-parity strategy, and bits
	 * 24-30 the odd-parity strategy; 127 in a field means unset.
	 */
	private final int tags[][];
	private final int numTables;
	private final int splitExponent;
	private final int tableSize;
	private final int tableExponent;
	private final int indexMask;
	private final int splitMask;
	private final int maxChainLength;
	private final int minLoadForEviction;
	/**
	 * Per parity, the largest strategy value still stored here; larger values go to fallbackCache.
	 * Integer.MAX_VALUE means nothing has been retired yet.
	 */
	private final int thresholds[];
	private static int[] bitShifts = new int[] { 17, 24 };
	private static int shiftLow = bitShifts[0];
	private static int shiftHigh = bitShifts[1];
	/**
	 * Indexed by parity, this mask fills the other parity's strategy field with 127, so a new
	 * entry shows that field as unset.
	 */
	private static final int tagBits[] = new int[] {
	    2130706432, // 0x7F000000
	    16646144 }; // 0x00FE0000
	/**
	 * Indexed by parity, this mask covers that parity's own strategy field.
	 */
	private static final int tagBitsAlt[] = new int[] {
	    16646144, // 0x00FE0000
	    2130706432 }; // 0x7F000000

	// mostly statistics
	private long totalInvocations = 0;
	private int generation = 0;
	private long strategy;
	private long evictionCount = 0; // name misleading, actually refers to max chain length collisions
	private long numCacheHits = 0;
	private int invocationBatches = 0; // throttling
	private int invocationCount = 0; // throttling
	/**
	 * Counts live entries per strategy value; sized strategyCount + 4 so that a stored strategy
	 * index stays in range.
	 */
	private final int strategyCounts[]; // indexed by strategy value
	private final int missCounters[]; // counts failed slot allocations per parity
	private final long invocationsPerParity[];
	private long retiredInvocations; // invocations counted before the per parity counters were reset
	private long directInvocations; // invocations forwarded to the fallback cache
	private final AlnonoParameters parameters; // reference to parameters
	private final int strategyCount;
	private final HashedPositionCache fallbackCache;
	private final ChessUtils logger;

	/**
	 * Creates a new instance of SplitPositionCache. Records with strategy values above the retirement threshold of their parity are stored in a
	 * standard HashedPositionCache.
	 * @param	records the record count used to size the tables
	 * @param	moves the moves passed on to the fallback cache
	 * @param	parameters to fetch data from
	 * @param	strategyCount tells the cache how large the strategy counts need to be
	 */
	public SplitPositionCache(final int records, final MoveStack moves, final AlnonoParameters parameters, final int strategyCount) {
		this.parameters = parameters;
		logger = new ChessUtils(parameters);
		this.maxChainLength = parameters.positionCacheMaxChainLength;
		this.strategyCount = strategyCount;
		// calculate table size
		final int scaledRecords = records / parameters.numStrategyPlayers;
		int tableExponent = getExponent(scaledRecords);
		if (parameters.positionCacheMaxOverallExponent > 25) { // capping cache size
			if (tableExponent > parameters.positionCacheMaxOverallExponent) tableExponent = parameters.positionCacheMaxOverallExponent;
		}
		final int logrecords = scaledRecords;
		// Split exponent: at least 2 (4 tables), plus one for each exponent step above 30; a
		// configured value is capped at 20 but never goes below that minimum.
		this.splitExponent = parameters.positionCacheSplitExponent > 0 ? Math.max(Math.min(parameters.positionCacheSplitExponent, 20), (Math.max(0,
		    getExponent(logrecords) - 30)) + 2) : (Math.max(0, getExponent(logrecords) - 30)) + 2;
		this.numTables = 1 << this.splitExponent;
		this.tableExponent = tableExponent - this.splitExponent;
		tableSize = 1 << this.tableExponent;
		indexMask = tableSize - 1;
		// When the full exponent reaches 31, the table select bits are pinned just below the sign
		// bit.
		splitMask = tableExponent >= 31 ? (numTables - 1) << (31 - this.splitExponent) : (numTables - 1) << this.tableExponent;
		keys = new long[numTables][tableSize << 2];
		thresholds = new int[] { Integer.MAX_VALUE, Integer.MAX_VALUE };
		tags = new int[numTables][tableSize];
		minLoadForEviction = Float.valueOf(1250000).intValue();
		missCounters = new int[2]; // keep track of collisions
		invocationsPerParity = new long[2];
		strategyCounts = new int[strategyCount + 4];
		int adjustedSize = scaledRecords;
		// Steps the record count down to the band below its own, so the fallback is sized a band
		// smaller; for example, 100 becomes 19, which gives exponent 28 and logEntries 27 plus the
		// adjustment.
		if (adjustedSize >= 323) {
			adjustedSize = adjustedSize - 321;
		} else if (adjustedSize >= 163) {
			adjustedSize = adjustedSize - 161;
		} else if (adjustedSize >= 83) {
			adjustedSize = adjustedSize - 81;
		} else if (adjustedSize >= 43) {
			adjustedSize = adjustedSize - 41;
		} else if (adjustedSize >= 23) {
			adjustedSize = adjustedSize - 21;
		} else if (adjustedSize >= 13) {
			adjustedSize = adjustedSize - 11;
		} else if (adjustedSize >= 8) {
			adjustedSize = adjustedSize - 6;
		} else if (adjustedSize >= 5) {
			adjustedSize = adjustedSize - 3;
		} else {
			adjustedSize = 1;
		}
		fallbackCache = new HashedPositionCache(4, getExponent(adjustedSize) - 1 + this.parameters.positionCacheSizeAdjustment, moves, parameters);
	}
	/**
	 * Stores bitBoard for the given strategy in the cache
	 * @param	strategy tells which strategy is currently processed
	 * @param	b the bitboard to be stored
	 * @return	false, if the position is already stored with a strategy value not larger than the given one, else true
	 */
	@Override
	public final boolean store(final int strategy, final Bitboard b) {
		final int parity = strategy & 1;
		// strategy values above the retirement threshold go to the fallback cache
		if (strategy > thresholds[parity]) {
			directInvocations++;
			return fallbackCache.store(strategy, b);
		}
		// print metrics
		if (parameters.positionCachePrintMetrics) {
			if (invocationCount++ == 100_000_000) {
				invocationBatches++;
				invocationCount = 0;
				logger.println("Strategy: " + this.strategy + ", Total invocation count: " + invocationBatches * 100 + "m, numCacheHits: " + numCacheHits / 1000000
				    + "m, maxedOut: " + evictionCount);
			}
		}
		invocationsPerParity[parity]++;
		// store bitboard
		final int hash = b.hashCode() * -1640531527; // hash
		final int entry = hash ^ hash >> 16; // scramble
		int table = (splitMask & entry) >> Integer.numberOfTrailingZeros(splitMask); // select table
		int shift = bitShifts[parity];
		int slot = entry & indexMask; // get slot index
		int index = slot << 2;
		long[] keyTable = keys[table];
		int[] tagTable = tags[table];
		long head = keyTable[index]; // entry 1st bitboard
		int tag = tagTable[slot];
		// A slot is reusable when it is empty, belongs to an older generation, or both of its
		// strategy fields exceed their thresholds, which includes the unset value 127.
		if(head == 0L || (tag & 0x0001FFFF) != generation
				|| ((tag & 0x00FE0000) >> shiftLow) > thresholds[0] && ((tag & 0x7F000000) >> shiftHigh) > thresholds[1]) { // empty, stale or retired slot
			keyTable[index] = b.lowerWhite; // store new bitboard
			keyTable[index + 1] = b.lowerBlack;
			keyTable[index + 2] = b.upperWhite;
			keyTable[index + 3] = b.upperBlack;
			// The generation goes into the low bits, the other parity's field is marked unset, and
			// this parity's strategy goes into its own field.
			tagTable[slot] = generation + tagBits[parity] + (strategy << shift);
			strategyCounts[strategy]++;
			return true;
		}
		// hit and same generation
		else if(head == b.lowerWhite && keyTable[index + 1] == b.lowerBlack
				&& keyTable[index + 2] == b.upperWhite && keyTable[index + 3] == b.upperBlack) { // position found
			final int altTag = tagBitsAlt[parity];
			// If this parity never wrote the slot, the field reads 127, so any real strategy value
			// replaces it.
			int previousStrategy = (tagTable[slot] & altTag) >> shift;
			if(strategy < previousStrategy) { // check strategy length and update
				tagTable[slot] &= ~altTag;
				tagTable[slot] |= strategy << shift;
				// A field of 127 was never counted, so there is nothing to decrement.
				if(previousStrategy < 127) // 127 marks an unset strategy field
					strategyCounts[previousStrategy]--; // update strategy counts
				strategyCounts[strategy]++;
				return true;
			} else {
				numCacheHits++;
				return false;
			}
		} else { // no hit
			int minProcessed = 0;
			final int altTag = tagBitsAlt[parity];
			for (;;) {
				slot = slot + 1 & indexMask; // check next entry
				index = slot << 2;
				head = keyTable[index];
				tag = tagTable[slot];
				if(head == 0L || (tag & 0x0001FFFF) != generation
						|| ((tag & 0x00FE0000) >> shiftLow) > thresholds[0] && ((tag & 0x7F000000) >> shiftHigh) > thresholds[1]) { // add to entry
					keyTable[index] = b.lowerWhite;
					keyTable[index + 1] = b.lowerBlack;
					keyTable[index + 2] = b.upperWhite;
					keyTable[index + 3] = b.upperBlack;
					tagTable[slot] = generation + tagBits[parity] + (strategy << shift);
					strategyCounts[strategy]++;
					return true;
				} else if (head == b.lowerWhite && keyTable[index + 1] == b.lowerBlack
						&& keyTable[index + 2] == b.upperWhite && keyTable[index + 3] == b.upperBlack) // position found
					if(strategy < (tagTable[slot] & altTag) >> shift) { // check strategy length and update
				  	  int previousStrategy = (tagTable[slot] & altTag) >> shift;
						tagTable[slot] &= ~altTag;
						tagTable[slot] |= strategy << shift;
						if(previousStrategy < 127) // 127 marks an unset strategy field
							strategyCounts[previousStrategy]--; // update strategy counts
						strategyCounts[strategy]++;
						return true;
					} else {
						numCacheHits++;
						return false;
					}
				else if (minProcessed++ >= maxChainLength) { // table full
					// Retirement is considered only after every 100,000 chain overflows of this
					// parity.
					if (++missCounters[parity] == 100000) { // check if time for slot retirement
						// Strategy values are retired only when this parity stored fewer than
						// 1,250,000 positions since the last check, meaning the overflows come
						// from few stores.
						if(invocationsPerParity[parity] < minLoadForEviction) { // not much data stored for this parity
							if(thresholds[parity] == Integer.MAX_VALUE) { // first retirement
								// find the largest strategy value of this parity with element count > 0
								int largestInteger = strategyCount - 2;
								if(((largestInteger & 1) == 1) != (parity == 1)) // start at a value of this parity
									largestInteger--;
								for(int i = largestInteger; i >= 2; i -= 2) {
									if(strategyCounts[i] > 0) {
										strategyCounts[i] = 0;
										strategyCounts[i - 2] = 0; // so that we don't need to check later
										thresholds[parity] = i - 2;
										break;
									}
								}
							}
							else { // second level retirement, retire one element at a time
								// Later retirements lower the threshold by one at a time, and
								// their entries become reusable slots.
								strategyCounts[thresholds[parity]] = 0;
								thresholds[parity]--;
							}
						}
						evictionCount += 100000; // count overall number of collisions
						retiredInvocations += invocationsPerParity[parity];
						missCounters[parity] = 0; // reset miss counter
						invocationsPerParity[parity] = 0; // reset invocation counter
					}
					return true;
				}
			}
		}
	}

	/**
	 * @see HashedPositionStore#getKey()
	 */
	@Override
	public final long getKey() {
		long sum = 0;
		// Sums the counts from 1 to strategyCount - 2; the fallback's records are added on top.
		for (int i = 1; i < strategyCount - 1; i++) // add up the strategy counts
			sum += strategyCounts[i];
		sum += fallbackCache.getKey();
		return sum;
	}

	/**
	 * @see HashedPositionStore#getLowBits()
	 */
	@Override
	public final long getLowBits() {
		return fallbackCache.getLowBits() + (long) numTables * tableSize;
	}

	/**
	 * @see HashedPositionStore#getHighBits()
	 */
	@Override
	public final long getHighBits() {
		return totalInvocations + fallbackCache.getHighBits();
	}

	/**
	 * @see HashedPositionStore#getEmptyKey()
	 */
	@Override
	public final long getEmptyKey() {
		return retiredInvocations + invocationsPerParity[0] + invocationsPerParity[1] + directInvocations + fallbackCache.getEmptyKey();
	}

	/**
	 * @see HashedPositionStore#setKey(long)
	 */
	@Override
	public final void setKey(final long key) {
		strategy = key;
		numCacheHits = 0;
		evictionCount = 0;
		totalInvocations += getEmptyKey();
		invocationBatches = 0;
		invocationCount = 0;
		// 131071 is the largest 17-bit generation; after it, tags are zeroed and the count
		// restarts at 1, so a zeroed tag never matches the current generation.
		if (generation < 131071) {
			generation++;
		} else {
			generation = 1; // invalidate zero tags
			for(int t = 0; t < numTables; t++) { // clear only tags, values will not be consulted
				int[] tagTable = tags[t];
				for(int j = 0; j < tableSize; j++) {
					tagTable[j] = 0;
				}
			}
		}
		// All thresholds and counters are reset as well, so retired strategy values return to the
		// split tables in the new generation.
		for(int i = 0; i < strategyCount; i++) // reset strategy counts
			strategyCounts[i] = 0;
		missCounters[0] = 0; // reset miss counters
		missCounters[1] = 0;
		invocationsPerParity[0] = 0; // reset invocation counters
		invocationsPerParity[1] = 0;
		retiredInvocations = 0;
		thresholds[0] = Integer.MAX_VALUE; // reset threshold values
		thresholds[1] = Integer.MAX_VALUE;
		directInvocations = 0;
		fallbackCache.setKey(key);
	}

	/**
	 * Return the table size exponent for the given record count.
	 * @param records the record count
	 * @return the table size exponent
	 */
	private static int getExponent(final int records) {
		// Maps the record count to a table exponent in bands; for example, 100 lies in the band
		// from 83 and gives 31, while 0 or 1 gives 24.
		int exponent = 24;
		if (records >= 323)
			exponent = 33;
		else if (records >= 163)
			exponent = 32;
		else if (records >= 83)
			exponent = 31;
		else if (records >= 43)
			exponent = 30;
		else if (records >= 23)
			exponent = 29;
		else if (records >= 13)
			exponent = 28;
		else if (records >= 8)
			exponent = 27;
		else if (records >= 5)
			exponent = 26;
		else if (records >= 2)
			exponent = 25;
		return exponent;
	}
}
