package ch.alnono.cache;

import ch.alnono.chess.movelist.PairStack;
import ch.alnono.commons.parameter.AlnonoParameters;

/**
 * Open-addressed cache split into chains; each slot packs four longs of position data plus one tag
 * int, and positions deeper than a side's limit go to the fallback cache.
 */
public final class HashChainCache implements Cache {

    private final PairStack stack;

    /** Number of depth buckets. */
    private final int bucketCount;
    /** Entries per depth, incremented on insertion, decremented when an entry's depth is lowered. */
    private final int[] bucketCounts;

    private final int maxChainLength;
    private int epoch;
    private final long[][] chains;
    /**
     * A depth of 127 in a side's field means that side has not stored the position at this slot.
     */
    private final int[][] tagTable; // low 17 bits = epoch, bits 17..23 = depth of side 0, bits 24..30 = depth of side 1
    private final int[] limits;     // per side: deeper entries are handed to the fallback cache
    private int invocations;
    private int invocationMillions;

    private long strategyId;
    private final int splitBits;
    private final int chainCount;
    private final int chainSize;
    private final int indexMask;
    private long numMaximumReached;
    private long numCacheHits;
    private long fallbackHits;
    private final int indexShift;

    private final int[] evictionCounter;
    private final int[] maximumCounter;
    private long totalFallbackHitsEvicted;
    private final int evictionThreshold;

    private final AlnonoParameters alnonoParameters;
    private final PositionCache paths;
    private final int hashMask;

    // per side: the bits that mark the other side's depth as unset (127), and the mask of the side's own depth
    private final static int[] sideMask = { 0x7f00_0000, 0x00fe_0000 };
    /**
     * sideFlag[p] selects side p's own depth bits; sideMask[p] presets the other side's depth to
     * 127 on insertion.
     */
    private final static int[] sideFlag = { 0x00fe_0000, 0x7f00_0000 };
    private static int[] shift = { 17, 24 };
    private static int shift0 = shift[0];
    private static int shift1 = shift[1];

    public HashChainCache(int bytes, PairStack stack, AlnonoParameters alnonoParameters, int bucketCount) {
        this.stack = stack;
        this.alnonoParameters = alnonoParameters;
        this.maxChainLength = alnonoParameters.positionCacheMaxChainLength;
        this.bucketCount = bucketCount;

        // The number of bits to use for partitioning the hashspace is either determined automatically,
        // or determined by the split exponent (capped at 20).
        int entryBits = bitLength(bytes);
        // Beyond 28 entry bits the hash space has to be split, so that four longs per slot still fit in a chain.
        int maximumSplitBits = entryBits - 28;
        // Below 28 entry bits the difference is negative, so no split is forced.
        int minimumSplitBits = Math.max(0, maximumSplitBits);
        splitBits = alnonoParameters.positionCacheSplitExponent <= 0 ? minimumSplitBits :
                Math.max(minimumSplitBits, Math.min(alnonoParameters.positionCacheSplitExponent, 20));

        chainCount = 1 << splitBits;

        indexShift = entryBits - splitBits;
        chainSize = 1 << indexShift;
        indexMask = chainSize - 1;
        // from 31 bits on, the chain bits are taken just below the sign bit.
        hashMask = entryBits < 31 ? (chainCount - 1) << indexShift : ((chainCount - 1) << (31 - splitBits));

        // Four longs per slot, so a chain holds chainSize * 4 longs.
        int chainEntries = chainSize << 2;
        chains = new long[chainCount][chainEntries];
        tagTable = new int[chainCount][chainSize];
        limits = new int[] { 0x7fff_ffff, 0x7fff_ffff };
        // A larger configured threshold gives a smaller count; e.g. a setting of 10 gives 10_000.
        evictionThreshold =
                Float.valueOf(100_000f / alnonoParameters.positionCacheChainsMaxedOutEvictionThreshold).intValue();
        evictionCounter = new int[2];
        maximumCounter = new int[2];
        // Four spare buckets beyond bucketCount; depths are used as direct indices here.
        bucketCounts = new int[bucketCount + 4];

        int numPly = 1;
        // Fallback size follows the same byte thresholds as bitLength; e.g. 100 bytes gives numPly
        // 19, which bitLength maps to 28, so pathsBits is 27.
        if (bytes >= 323) numPly = bytes - 321;
        else if (bytes >= 163) numPly = bytes - 161;
        else if (bytes >= 83) numPly = bytes - 81;
        else if (bytes >= 43) numPly = bytes - 41;
        else if (bytes >= 23) numPly = bytes - 21;
        else if (bytes >= 13) numPly = bytes - 11;
        else if (bytes >= 8) numPly = bytes - 6;
        else if (bytes >= 5) numPly = bytes - 3;

        int pathsBits = bitLength(numPly) - 1;
        paths = new PositionCache(2, pathsBits + alnonoParameters.positionCacheSizeAdjustment, stack,
                alnonoParameters);
    }

    @Override
    public final boolean probeAndStore(int depth, BoardState pos) {
        int parity = depth & 1;
        // Depth parity picks the side, so each side keeps its own limit and counters.
        if (depth > limits[parity]) {
            fallbackHits++;
            return paths.probeAndStore(depth, pos);
        }
        if (alnonoParameters.printCacheMetrics) {
            // Post-increment: the print fires on the call after 100_000_000 invocations, then
            // restarts from zero.
            if (invocations++ == 100_000_000) {
                // only check every 100m positions to see if the numbers must be printed
                invocationMillions++;
                invocations = 0;
                System.out.println("Strategy: " + strategyId + ", " +
                        "Total invocation count: " + (invocationMillions * 100) + "m, " +
                        "numCacheHits: " + (numCacheHits / 1_000_000) + "m, " +
                        "maxedOut: " + numMaximumReached);
            }
        }

        maximumCounter[parity]++;

        // spread the hash code over all bits
        int hashCode = pos.hashCode() * 0x9e3779b9; // multiply with 2^32/phi
        // Folding the high half into the low half lets the index bits, taken from the low end,
        // depend on the whole product.
        hashCode ^= hashCode >> 16;

        // Chain bits and index bits can overlap when indexShift exceeds 31 - splitBits; both are
        // masked independently.
        int chainNum = (hashCode & hashMask) >> indexShift;
        int shift = HashChainCache.shift[parity];
        int index = (hashCode & indexMask);
        int offset = index << 2;

        long[] chain = chains[chainNum];
        int[] tagChain = tagTable[chainNum];

        long chainKeyCheck = chain[offset];
        int tag = tagChain[index];

        // A slot counts as live only if non-empty, stamped with the current epoch and within at
        // least one side's limit.
        if (chainKeyCheck != 0L && (tag & 0x1ffff) == epoch &&
                ((((tag & 0x00fe_0000) >> shift0 <= limits[0]) || ((tag & 0x7f00_0000) >> shift1 <= limits[1])))) {
            // slot is occupied by a valid entry of the current epoch

            if (chainKeyCheck == pos.packedB && chain[offset + 1] == pos.packedD &&
                    chain[offset + 2] == pos.packedA && chain[offset + 3] == pos.packedC) {
                int mask = sideFlag[parity];
                int distance = (tagTable[chainNum][index] & mask) >> shift;
                // Only a strictly shallower depth replaces the stored one; equal or deeper is a
                // hit and reports the position as already seen.
                if (depth < distance) {
                    // an unset depth is 127 and is not counted in the buckets
                    tagTable[chainNum][index] &= ~mask;
                    tagTable[chainNum][index] |= depth << shift;
                    if (distance < 127) {
                        bucketCounts[distance]--;
                    }
                    bucketCounts[depth]++;
                    return true;
                }
                numCacheHits++;
                return false;
            }

            // store if free entry is found, found but higher distance, or eviction necessary (when chainDepth > x)
            int chainDepth = 0;
            int mask = sideFlag[parity];
            do {
                // Linear probing with wrap-around inside the chain.
                index = (index + 1) & indexMask;
                offset = index << 2;

                long chainKey = chain[offset];
                tag = tagChain[index];

                // A slot beyond both limits is reusable because neither side can match it any
                // more.
                if (chainKey == 0L || (tag & 0x1ffff) != epoch ||
                        ((((tag & 0x00fe_0000) >> shift0 > limits[0]) && ((tag & 0x7f00_0000) >> shift1 > limits[1])))) {
                    // Entry is empty, stale or beyond both limits, store new entry here
                    chain[offset] = pos.packedB;
                    chain[offset + 1] = pos.packedD;
                    chain[offset + 2] = pos.packedA;
                    chain[offset + 3] = pos.packedC;
                    tagChain[index] = epoch + sideMask[parity] + (depth << shift);
                    bucketCounts[depth]++;
                    return true;
                }

                if (chainKey == pos.packedB && chain[offset + 1] == pos.packedD &&
                        chain[offset + 2] == pos.packedA && chain[offset + 3] == pos.packedC) {
                    // We have found the same board, overwrite if it is "smaller"
                    int distance = (tagTable[chainNum][index] & mask) >> shift;
                    if (depth < distance) {
                        // an unset depth is 127 and is not counted in the buckets
                        tagTable[chainNum][index] &= ~mask;
                        tagTable[chainNum][index] |= depth << shift;
                        if (distance < 127) {
                            bucketCounts[distance]--;
                        }
                        bucketCounts[depth]++;
                        return true;
                    }
                    numCacheHits++;
                    return false;
                }

                // Probes at most maxChainLength + 1 further slots before giving up.
                if (chainDepth++ < maxChainLength) continue;

                // "Chain maxed out"
                break;
            } while (true);

            // number of maxed out chains reached the counter threshold
            if (++evictionCounter[parity] == 100_000) {
                // Only lower the limit if few of the probes since the last check were counted.
                if (maximumCounter[parity] < evictionThreshold) {
                    if (limits[parity] == 0x7fff_ffff) {
                        // This is the first eviction: drop the deepest filled level of this side and the one before.
                        int maxVal = bucketCount - 2;
                        // Picks the highest bucket of this side's parity, e.g. bucketCount 20
                        // gives maxVal 18, which stays 18 for parity 0 and becomes 17 for parity
                        // 1.
                        int fitSkip = ((maxVal & 1) == 1) != (parity == 1) ? 1 : 0;
                        int oLimit = maxVal - fitSkip;
                        loop:
                        for (int i = oLimit; i >= 2; i -= 2) {
                            if (bucketCounts[i] > 0) {
                                bucketCounts[i] = 0;
                                bucketCounts[i - 2] = 0;
                                // The limit drops two levels below the deepest filled bucket, so
                                // both cleared levels are sent to the fallback from then on.
                                limits[parity] = i - 2;
                                break loop;
                            }
                        }
                    } else {
                        // the limit is already set, lower it by one level
                        bucketCounts[limits[parity]] = 0;
                        limits[parity]--;
                    }
                }

                numMaximumReached += 100_000L;
                totalFallbackHitsEvicted += maximumCounter[parity];
                evictionCounter[parity] = 0;
                maximumCounter[parity] = 0;
            }

            // the position is not stored, but treated as new
            return true;
        }

        // Entry is stale or empty, store new entry at this position
        chain[offset] = pos.packedB;
        chain[offset + 1] = pos.packedD;
        chain[offset + 2] = pos.packedA;
        chain[offset + 3] = pos.packedC;
        tagChain[index] = epoch + sideMask[parity] + (depth << shift);
        bucketCounts[depth]++;
        return true;
    }

    @Override
    public final void newStrategy(long numDiscoverStrategyInvocations) {
        strategyId = numDiscoverStrategyInvocations;
        numCacheHits = 0;
        numMaximumReached = 0;
        totalInvocations += getInvocationCount();
        invocations = 0;
        invocationMillions = 0;

        // The epoch fills the low 17 bits of the tag, so it must not exceed 0x1ffff; bumping it
        // invalidates every slot at once.
        if (epoch < 0x1ffff) {
            // entries of older epochs are invalidated automatically
            epoch++;
        } else {
            // epoch reached 0x1ffff -> reset tagTable, start over with 1
            epoch = 1;
            // Epoch restarts at 1 so that zeroed tags (epoch 0) read as stale; the stored longs
            // are left untouched.
            for (int[] tags : tagTable) {
                for (int j = 0; j < chainSize; j++) {
                    tags[j] = 0;
                }
            }
        }
        // Only the first bucketCount buckets are cleared; the four spare ones keep their counts.
        for (int i = 0; i < bucketCount; i++) {
            bucketCounts[i] = 0;
        }
        evictionCounter[0] = 0;
        evictionCounter[1] = 0;
        maximumCounter[0] = 0;
        maximumCounter[1] = 0;
        totalFallbackHitsEvicted = 0;
        limits[0] = 0x7fff_ffff;
        limits[1] = 0x7fff_ffff;
        fallbackHits = 0;

        paths.newStrategy(numDiscoverStrategyInvocations);
    }

    @Override
    public final long getGraph() {
        long entries = 0;
        // the first and the last bucket are not counted
        for (int i = 1; i < bucketCount - 1; i++) {
            entries += bucketCounts[i];
        }
        entries += paths.getGraph();
        return entries;
    }

    @Override
    public final long getCapacity() {
        // Counts slots, not bytes, for both tables.
        return paths.getCapacity() + chainCount * chainSize;
    }

    @Override
    public final int getPartitionCount() {
        return chainCount;
    }

    private long totalInvocations;

    @Override
    public final long getTotalInvocations() {
        return totalInvocations + paths.getTotalInvocations();
    }

    @Override
    public final long getInvocationCount() {
        // Sums evicted-probe counts, pending eviction counts and fallback traffic, not the total
        // number of probes.
        return totalFallbackHitsEvicted + evictionCounter[0] + evictionCounter[1] + fallbackHits + paths.getInvocationCount();
    }

    /**
     * Maps the byte setting to the log2 of the entry count; below 2 it gives 24, from 323 on it
     * gives 33.
     */
    private static int bitLength(int bytes) {
        if (bytes >= 323) return 33;
        else if (bytes >= 163) return 32;
        else if (bytes >= 83) return 31;
        else if (bytes >= 43) return 30;
        else if (bytes >= 23) return 29;
        else if (bytes >= 13) return 28;
        else if (bytes >= 8) return 27;
        else if (bytes >= 5) return 26;
        else if (bytes >= 2) return 25;
        else return 24;
    }
}
