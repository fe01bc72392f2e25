/*
 * Derives the layout of a position cache split into power-of-two buckets and holds it for
 * subclasses. The first constructor divides a memory budget in gigabytes by the number of strategy
 * players and maps the result to a total exponent through a threshold ladder. It splits that
 * exponent into a bucket exponent and an in-bucket exponent, builds the masks, and as its last
 * step asks the subclass for a delegate cache. The second constructor takes all of these values
 * ready-made. exponentFor and scaledSize let subclasses size parts from the same ladder.
 */
package ch.alnono.cache.impl;

import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.commons.util.sync.BoardHelper;
import ch.alnono.path.PathStack;

abstract public class AbstractHashCache implements PositionCache {

	protected final BoardHelper logger;
	protected final PathStack evaluator;
	protected final AlnonoParameters parameters;
	protected final PositionCache delegate;

	protected final int bucketCount;
	protected final int bucketSize;
	protected final int bucketMask;

	protected final int splitExponent;
	protected final int tableMask;

	protected final int exponent;

	protected final int playerCount;

	protected final int maxChainLength;
	protected final int expansionThreshold;

	public AbstractHashCache(int memoryInGiga, PathStack evaluator, AlnonoParameters parameters, int numberOfPlayers) {
		this.evaluator = evaluator;
		this.parameters = parameters;
		this.logger = new BoardHelper(parameters);

		this.maxChainLength = parameters.positionCacheMaxChainLength;
		this.playerCount = numberOfPlayers;

		// A negative budget means the JVM's maximum heap is used instead, converted to whole
		// gigabytes and rounded down.
		if (memoryInGiga < 0) {
			memoryInGiga = (int) (Runtime.getRuntime().maxMemory() / (1024 * 1024 * 1024));
		}

		// Integer division, so the budget per strategy player rounds down, and anything below 2
		// falls to the lowest rung of the ladder.
		int memory = memoryInGiga / parameters.numStrategyPlayers;

		int possibleExponent = exponentOf(memory);
		// The cap applies only when the configured maximum is above 25, so a configured value of
		// 25 or less leaves the ladder result unchanged.
		if (this.parameters.positionCacheMaxOverallExponent > 25 && possibleExponent > this.parameters.positionCacheMaxOverallExponent) {
			possibleExponent = this.parameters.positionCacheMaxOverallExponent;
		}

		// This calls exponentOf again on the same memory, so the capping above does not affect it.
		// Up to exponent 30 it is 1, and each step beyond 30 adds one.
		int baseSplit = Math.max(0, exponentOf(memory) - 30) + 1;
		if (parameters.positionCacheSplitExponent <= 0) {
			splitExponent = baseSplit + 1;
		} else {
			// A configured split is clamped to at most 20 but never below baseSplit + 1. Example:
			// 16 GB over 2 players gives memory 8, exponent 27, baseSplit 1, and splitExponent 2
			// when the parameter is unset.
			splitExponent = Math.max(baseSplit + 1, Math.min(this.parameters.positionCacheSplitExponent, 20));
		}

		this.bucketCount = 1 << splitExponent;

		// Continuing the example: 4 buckets, exponent 25, bucketSize 2^25, and bucketMask 2^25 -
		// 1.
		this.exponent = possibleExponent - splitExponent;
		this.bucketSize = 1 << exponent;
		this.bucketMask = bucketSize - 1;

		// Subtraction binds tighter than the shift, so the shift is by 32 - splitExponent, which
		// places the bucket bits in the top splitExponent bits of an int. Otherwise they sit
		// directly above the in-bucket bits, giving 3 << 25 in the example.
		if (possibleExponent >= 0x20 - 1) {
			tableMask = (bucketCount - 1) << 0x20 - splitExponent;
		} else {
			tableMask = (bucketCount - 1) << exponent;
		}
		this.expansionThreshold = Float.valueOf(1_250_000.0f).intValue();

		// This runs before subclass field initializers, so an override can rely only on its
		// arguments.
		this.delegate = createDelegate(evaluator, parameters, memory);
	}

	/**
	 * The caller must pass mutually consistent values; nothing is recomputed or checked, and
	 * maxChainLength comes from the argument rather than from parameters.
	 */
	public AbstractHashCache(AlnonoParameters parameters, int numberOfPlayers, int maxChainLength, int bucketCount, int splitExponent,
			int expansionThreshold, int tableMask, int bucketMask, int exponent, int bucketSize, PositionCache customDelegate, PathStack evaluator) {

		this.evaluator = evaluator;

		this.delegate = customDelegate;
		this.expansionThreshold = expansionThreshold;
		this.tableMask = tableMask;
		this.bucketMask = bucketMask;
		this.exponent = exponent;
		this.bucketSize = bucketSize;
		this.splitExponent = splitExponent;
		this.bucketCount = bucketCount;
		this.playerCount = numberOfPlayers;
		this.maxChainLength = maxChainLength;
		this.parameters = parameters;
		this.logger = new BoardHelper(parameters);
	}

	/**
	 * Instantiates a delegate cache.
	 *
	 * @param evaluator
	 * @param parameters
	 * @return the delegate
	 */
	protected abstract PositionCache createDelegate(PathStack evaluator, AlnonoParameters parameters, int memoryInGiga);

	@Override
	public long capacity() {
		// The cast comes before the multiplication, so the product is computed in long arithmetic.
		return (long) bucketCount * bucketSize;
	}

	/**
	 * This is a step ladder. Example: 10 is at least 8 but below 13, so it returns 27.
	 */
	private static int exponentOf(int availableMemory) {
		if (availableMemory >= 323) {
			return 33;
		} else if (availableMemory >= 163) {
			return 32;
		} else if (availableMemory >= 83) {
			return 31;
		} else if (availableMemory >= 43) {
			return 30;
		} else if (availableMemory >= 23) {
			return 29;
		} else if (availableMemory >= 13) {
			return 28;
		} else if (availableMemory >= 8) {
			return 27;
		} else if (availableMemory >= 5) {
			return 26;
		} else if (availableMemory >= 2) {
			return 25;
		}

		return 24;
	}

	protected final int exponentFor(int size) {
		final int memoryBase = baseOffset(size);

		// Example: size 50 gives baseOffset 9, which exponentOf maps to 27, so the result is 26
		// plus the configured adjustment.
		return exponentOf(memoryBase) - 1 + parameters.positionCacheSizeAdjustment;
	}

	/**
	 * Only the sign of exponentAdjustment matters. Example: size 10 gives base 4, so 8 for a
	 * positive adjustment, 2 for a negative one, and 4 for zero.
	 */
	protected static int scaledSize(int size, int exponentAdjustment) {
		final int base = baseOffset(size);

		if (exponentAdjustment == 0) {
			return base;
		} else if (exponentAdjustment > 0) {

			return 2 * base;
		} else {

			return (int) (0.5 * base);
		}
	}

	/**
	 * This subtracts from size an offset tied to each rung of the same ladder. Sizes below 5
	 * return 1.
	 */
	private static int baseOffset(int size) {
		int memoryBase = 1;

		if (size >= 323) {
			memoryBase = size - 321;
		} else if (size >= 163) {
			memoryBase = size - 161;
		} else if (size >= 83) {
			memoryBase = size - 81;
		} else if (size >= 43) {
			memoryBase = size - 41;
		} else if (size >= 23) {
			memoryBase = size - 21;
		} else if (size >= 13) {
			memoryBase = size - 11;
		} else if (size >= 8) {
			memoryBase = size - 6;
		} else if (size >= 5) {
			memoryBase = size - 3;
		}

		return memoryBase;
	}

	protected static final int[] patternA = {1073741824, Integer.MIN_VALUE};
	protected static final int[] patternB = {1065353216, 8323072};
	protected static final int[] patternC = {8323072, 1065353216};
	protected static final int[] sizes = {16, 23};
	protected static final int firstSize = sizes[0];
	protected static final int secondSize = sizes[1];

}
