package ch.alnono.cache.position;

import ch.alnono.commons.indexed.bits.ChessUtils;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.notation.moves.MoveStack;

import java.util.Arrays;

/**
 * The class HashedPositionCache is a {@link HashedPositionStore} based on a hashtable.
 */
public final class HashedPositionCache implements HashedPositionStore {
	/**
	 * Four longs per slot hold one position (lowerWhite, lowerBlack, upperWhite, upperBlack);
	 * these tables serve even strategy values.
	 */
	private final long[][] bitPlanes;
	/**
	 * One tag per slot: the low 24 bits hold the generation and the high 8 bits hold the strategy
	 * value, which is read back with an arithmetic shift by 24.
	 */
	private final int[][] generationTags;
	/**
	 * Same layout as bitPlanes, but used only for odd strategy values, so each parity keeps its
	 * own entries.
	 */
	private final long[][] bitPlanesEven;
	private final int[][] generationTagsOdd;
	private final int tableCount;
	private final int tableCountExponent;
	private final int tableSize;
	/**
	 * Takes the low tableCountExponent bits of the scrambled hash as the slot within a table.
	 */
	private final int slotMask;
	/**
	 * Selects the 4 hash bits just above the slot bits as the table number; for example,
	 * logEntries 20 gives tableCountExponent 16, so the mask is 0xF << 16.
	 */
	private final int tableSelectMask;
	private final long evictionThreshold;
	private final int maxChainLength;

	// mostly statistics
	private long totalRecords = 0;
	private int currentGeneration = 0;
	private long totalQueries = 0;
	private long accumulatedQueries = 0;
	private long observedHits = 0;
	private long totalCollisions = 0;
	private int logThrottleCounter = 0;
	private int logThrottleBatch = 0;
	private long currentStrategy;
	private final AlnonoParameters parameters2;
	private final MoveStack moves;
	private final ChessUtils logger;

	/**
	 * Creates a new instance of HashedPositionCache.
	 *
	 * @param logTables     not used, the number of tables is always 16
	 * @param logEntries    the base 2 log of the number of entries per table set
	 * @param moves         the moves used to report the partial solution when the cache is reset
	 * @param parameters2   the parameters
	 */
	public HashedPositionCache(int logTables, int logEntries, final MoveStack moves, final AlnonoParameters parameters2) {
		this.moves = moves;
		this.parameters2 = parameters2;
		logger = new ChessUtils(parameters2);
		tableCount = 16;
		// The 16 tables take 4 of the logEntries bits, so each table holds 2^(logEntries - 4)
		// slots.
		tableCountExponent = logEntries - 4;
		tableSize = 1 << tableCountExponent;
		slotMask = tableSize - 1;
		// The 4 select bits must fit below the sign bit; past 31 bits the mask is pinned at bits
		// 27-30.
		tableSelectMask = (4 + tableCountExponent <= 31) ? ((tableCount - 1) << tableCountExponent) : ((tableCount - 1) << 27);
		bitPlanes = new long[tableCount][tableSize << 2];
		bitPlanesEven = new long[tableCount][tableSize << 2];
		generationTagsOdd = new int[tableCount][tableSize];
		generationTags = new int[tableCount][tableSize];
		// get max chain length parameter
		maxChainLength = parameters2.positionCacheMaxChainLength;
		// A reset on a full chain happens only once the record count exceeds this fraction of the
		// total slot count across both parities.
		evictionThreshold = (Double.valueOf(parameters2.positionCacheFullEvictionThreshold * getLowBits())).longValue();
	}
	/**
	 * Stores bitBoard for the given strategy in the cache
	 * @param	strategy the strategy to store the bitboard with
	 * @param	b the bitboard to be stored
	 * @return	false, if the position is already stored with a strategy value not larger than the given one, else true
	 */
	@Override
	public final boolean store(final int strategy, final Bitboard b) {
		totalQueries++;
		// print metrics
		if (parameters2.positionCachePrintMetrics) {
			// Prints once per 100,000,000 calls, so the logged total is the batch count times 100
			// million.
			if (logThrottleCounter++ == 100_000_000) {
				logThrottleBatch++;
				logThrottleCounter = 0;
				logger.println("Strategy: " + currentStrategy + ", Total invocation count: " + logThrottleBatch * 100 + "m, size: "
						+ totalRecords / 1000000 + "m, numCacheHits: " + observedHits / 1000000 + "m, maxedOut: " + totalCollisions);
			}
		}
		// store bitboard
		final int hash = b.hashCode() * -1640531527; // hash
		final int entry = hash ^ hash >> 16; // scramble
		int slot = entry & slotMask; // get slot index
		int table = (entry & tableSelectMask) >> tableCountExponent; // select table
		int index = slot << 2;
		// use separate strategy tables depending on game (even/odd)
		if ((strategy & 1) == 0) {
			long head = bitPlanes[table][index]; // entry 1st bitboard
			// An empty slot, or a tag from an older generation, counts as free, so bumping the
			// generation empties the cache without clearing the arrays.
			if (head == 0L || (generationTags[table][slot] & 0x00FFFFFF) != currentGeneration) {
				bitPlanes[table][index] = b.lowerWhite; // store new bitboard
				bitPlanes[table][index + 1] = b.lowerBlack;
				bitPlanes[table][index + 2] = b.upperWhite;
				bitPlanes[table][index + 3] = b.upperBlack;
				generationTags[table][slot] = currentGeneration + (strategy << 24);
				totalRecords++;
				return true;
			}
			// hit and same generation
			else if (head == b.lowerWhite && bitPlanes[table][index + 1] == b.lowerBlack && bitPlanes[table][index + 2] == b.upperWhite
			    && bitPlanes[table][index + 3] == b.upperBlack) // position found
				if (strategy < generationTags[table][slot] >> 24) { // check strategy length and update
					generationTags[table][slot] = currentGeneration + (strategy << 24);
					return true;
				} else {
					observedHits++;
					return false;
				}
			else { // no hit
				// Linear probing within one table wraps around through slotMask and gives up after
				// maxChainLength + 1 occupied, non-matching slots.
				int minProcessed = 0;
				for (;;) {
					slot = slot + 1 & slotMask; // check next entry
					index = slot << 2;
					head = bitPlanes[table][index];
					if (head == 0L || (generationTags[table][slot] & 0x00FFFFFF) != currentGeneration) { // add to entry
						bitPlanes[table][index] = b.lowerWhite;
						bitPlanes[table][index + 1] = b.lowerBlack;
						bitPlanes[table][index + 2] = b.upperWhite;
						bitPlanes[table][index + 3] = b.upperBlack;
						generationTags[table][slot] = currentGeneration + (strategy << 24);
						totalRecords++;
						return true;
					} else if (head == b.lowerWhite && bitPlanes[table][index + 1] == b.lowerBlack && bitPlanes[table][index + 2] == b.upperWhite
					    && bitPlanes[table][index + 3] == b.upperBlack) // position found
						if (strategy < generationTags[table][slot] >> 24) { // check strategy length and update
							generationTags[table][slot] = currentGeneration + (strategy << 24);
							return true;
						} else {
							observedHits++;
							return false;
						}
					else if (minProcessed++ >= maxChainLength) { // table full
						totalCollisions++;
						// The cache is reset only when it is also well filled; otherwise the
						// position is simply dropped.
						if (totalRecords > evictionThreshold) {
							logger.println("Resetting cache, current partial solution: " + moves.formatLimited(12).substring(5));
							setKey(currentStrategy); // empty cache by incrementing current generation
						}
						return true;
					}
				}
			}
		}
		// same but for odd strategy values
		else {
			long head = bitPlanesEven[table][index];
			if (head == 0L || (generationTagsOdd[table][slot] & 0x00FFFFFF) != currentGeneration) {
				bitPlanesEven[table][index] = b.lowerWhite;
				bitPlanesEven[table][index + 1] = b.lowerBlack;
				bitPlanesEven[table][index + 2] = b.upperWhite;
				bitPlanesEven[table][index + 3] = b.upperBlack;
				generationTagsOdd[table][slot] = currentGeneration + (strategy << 24);
				totalRecords++;
				return true;
			} else if (head == b.lowerWhite && bitPlanesEven[table][index + 1] == b.lowerBlack && bitPlanesEven[table][index + 2] == b.upperWhite
			    && bitPlanesEven[table][index + 3] == b.upperBlack)
				if (strategy < generationTagsOdd[table][slot] >> 24) {
					generationTagsOdd[table][slot] = currentGeneration + (strategy << 24);
					return true;
				} else {
					observedHits++;
					return false;
				}
			else {
				int minProcessed = 0;
				for (;;) {
					slot = slot + 1 & slotMask;
					index = slot << 2;
					head = bitPlanesEven[table][index];
					if (head == 0L || (generationTagsOdd[table][slot] & 0x00FFFFFF) != currentGeneration) {
						bitPlanesEven[table][index] = b.lowerWhite;
						bitPlanesEven[table][index + 1] = b.lowerBlack;
						bitPlanesEven[table][index + 2] = b.upperWhite;
						bitPlanesEven[table][index + 3] = b.upperBlack;
						generationTagsOdd[table][slot] = currentGeneration + (strategy << 24);
						totalRecords++;
						return true;
					} else if (head == b.lowerWhite && bitPlanesEven[table][index + 1] == b.lowerBlack && bitPlanesEven[table][index + 2] == b.upperWhite
					    && bitPlanesEven[table][index + 3] == b.upperBlack)
						if (strategy < generationTagsOdd[table][slot] >> 24) {
							generationTagsOdd[table][slot] = currentGeneration + (strategy << 24);
							return true;
						} else {
							observedHits++;
							return false;
						}
					else if (minProcessed++ >= maxChainLength) {
						totalCollisions++;
						if (totalRecords > evictionThreshold) {
							logger.println("Resetting cache, current partial solution: " + moves.formatLimited(12).substring(5));
							setKey(currentStrategy);
						}
						return true;
					}
				}
			}
		}
	}

	/**
	 * @see HashedPositionStore#getKey()
	 */
	@Override
	public final long getKey() {
		return totalRecords;
	}

	/**
	 * @see HashedPositionStore#getLowBits()
	 */
	@Override
	public final long getLowBits() {
		// Total slot count: 16 tables times tableSize, doubled because each parity has its own
		// tables.
		return (long) tableCount * tableSize << 1; // x 2 because two tables
	}

	/**
	 * @see HashedPositionStore#getHighBits()
	 */
	@Override
	public final long getHighBits() {
		return accumulatedQueries;
	}

	/**
	 * @see HashedPositionStore#getEmptyKey()
	 */
	@Override
	public final long getEmptyKey() {
		return totalQueries;
	}

	/**
	 * @see HashedPositionStore#setKey(long)
	 */
	@Override
	public final void setKey(final long key) { // reset all the bitboards
		// Resets the per-round statistics, folds the query count into accumulatedQueries, and
		// starts a new generation.
		currentStrategy = key;
		totalRecords = 0;
		observedHits = 0;
		totalCollisions = 0;
		accumulatedQueries += totalQueries;
		totalQueries = 0;
		logThrottleBatch = 0;
		logThrottleCounter = 0;
		// Generations use 24 bits; when they run out, the counter wraps to 0 and the arrays are
		// zeroed so old tags cannot match again.
		if (currentGeneration < 0xFFFFFF) { // increment current generation (current generation is stored in lower 24 bits)
			currentGeneration++;
			return;
		}
		currentGeneration = 0;
		for (int t = 0; t < tableCount; t++) {
			Arrays.fill(bitPlanes[t], 0L);
			Arrays.fill(bitPlanesEven[t], 0L);
			for (int j = 0; j < tableSize; j++) {
				generationTags[t][j] = 0;
				generationTagsOdd[t][j] = 0;
			}
		}
	}
}
