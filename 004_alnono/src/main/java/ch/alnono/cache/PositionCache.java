package ch.alnono.cache;

import java.util.Arrays;

import ch.alnono.chess.movelist.PairStack;
import ch.alnono.commons.parameter.AlnonoParameters;

/**
 * Hash table based on a simple open addressing scheme with linear probing.
 */
@SuppressWarnings("PMD.UseVarargs")
public final class PositionCache implements Cache {

  private final PairStack solver;
  private final AlnonoParameters parameters;

  /**
   * slotMask picks a slot inside a partition; bucketMask picks the partition from the higher hash
   * bits.
   */
  private final int slotMask;
  private final int bucketMask;
  private final int splitExponent;  // the first n bits to determine the partition
  private final int bucketBits;     // the next n bits to determine the bucket

  private long size;

  private int generation;
  private long strategy;

  private final long[][] evenKeys;
  private final int[][] evenMeta;

  private final long[][] oddKeys;
  private final int[][] oddMeta;

  private final int maxChainLength;

  // log
  private int printCounter;
  private int batchCount;
  private long totalInvocations;
  private long currentInvocations;
  private long maxedOutCount;
  private long cacheHits;
  private final long evictionThreshold;

  private final int partitionCount;
  private final int bucketSize;

  public PositionCache(int capacity, PairStack solver, AlnonoParameters parameters) {
    this(splitExponentFor(capacity, parameters), overallExponentFor(capacity, parameters), solver, parameters);
  }

  /**
   * Smaller capacities get fewer partitions. A configured exponent is clamped to the range
   * min..20.
   */
  private static int splitExponentFor(int capacity, AlnonoParameters parameters) {
    int min = 16;
    if (capacity <= 48) {
      min = 1;
    } else if (capacity <= 96) {
      min = 2;
    } else if (capacity <= 192) {
      min = 4;
    } else if (capacity <= 384) {
      min = 8;
    }
    return parameters.positionCacheSplitExponent <= 0 ?
        min : Math.max(min, Math.min(parameters.positionCacheSplitExponent, 20));
  }

  private static int overallExponentFor(int capacity, AlnonoParameters parameters) {
    // For example, capacity 96 gives 96 / 3 = 32, floor(log2) = 5, so the exponent is 30. A
    // configured maximum of 25 or more caps it.
    int totalExponent = 25 + (31 - Integer.numberOfLeadingZeros(capacity / 3));
    return parameters.positionCacheMaxOverallExponent >= 25 && totalExponent > parameters.positionCacheMaxOverallExponent ?
        parameters.positionCacheMaxOverallExponent : totalExponent;
  }

  public PositionCache(int splitExponent, int totalExponent, PairStack solver, AlnonoParameters parameters) {
    this.solver = solver;
    this.parameters = parameters;
    this.splitExponent = splitExponent;

    this.partitionCount = 1 << splitExponent;

    this.bucketBits = totalExponent - splitExponent;
    bucketSize = 1 << bucketBits;

    this.slotMask = bucketSize - 1;
    // Keeps the partition bits within the 31 bits below the sign, so the shift in probeAndStore
    // never yields a negative bucket.
    if (splitExponent + bucketBits <= 31) {
      // calculate how the total number of bits (< 32) is spread
      this.bucketMask = ((partitionCount - 1) << bucketBits); // place at the end of the 32-bits
    } else {
      this.bucketMask = ((partitionCount - 1) << (31 - splitExponent)); // place only the top 31-bits
    }

    // Four longs per slot, one for each packed field of a BoardState.
    evenKeys = new long[partitionCount][bucketSize << 2];
    oddKeys = new long[partitionCount][bucketSize << 2];
    evenMeta = new int[partitionCount][bucketSize];
    oddMeta = new int[partitionCount][bucketSize];

    maxChainLength = parameters.positionCacheMaxChainLength;
    // Capacity counts both even and odd tables; the reset threshold is a fraction of that.
    evictionThreshold = Double.valueOf(parameters.positionCacheFullEvictionThreshold * getCapacity()).longValue();
    if (parameters.positionCacheFullEvictionThreshold < 1.0f) {
      System.out.println("Cache eviction threshold: " + (evictionThreshold / 1000000) + "m");
    }
  }

  /**
   * Caches depth if uncached or existing entry has a greater depth.
   *
   * @param depth     depth
   * @param boardState board state
   * @return {@code false} if an entry with the same or a smaller depth exists, else {@code true}
   */
  public final boolean probeAndStore(int depth, BoardState boardState) {
    currentInvocations++;

    if (parameters.printCacheMetrics && printCounter++ == 100_000_000) {
      batchCount++;
      printCounter = 0;
      System.out.println("Strategy: " + strategy + ", Total invocation count: " + (batchCount * 100) + "m, size: " + (size / 1000000) + "m, numCacheHits: " + (cacheHits / 1000000) + "m, maxedOut: " + maxedOutCount);
    }

    // Multiplying by a golden-ratio constant and folding in the high half spreads the low bits
    // used for the slot.
    int hash = boardState.hashCode() * 0x9E3779B9;
    hash = hash ^ (hash >> 16);
    int slot = hash & slotMask;
    int bucket = (hash & bucketMask) >> bucketBits;
    int position = slot << 2;    // slot + slot + slot + slot

    long[] keys;
    int[] meta;
    // Even and odd depths use separate tables, so a lookup only ever matches a state stored at the
    // same depth parity.
    if ((depth & 1) == 0) {
      keys = evenKeys[bucket];
      meta = evenMeta[bucket];

      long key;
      // A slot whose generation differs counts as free, which lets newStrategy empty the cache
      // without clearing the arrays. A zero first key also means free, so a state whose packedB is
      // 0 is never found again.
      if ((key = keys[position]) == 0L || (meta[slot] & 0x00FFFFFF) != generation) {
        // slot is empty
        keys[position] = boardState.packedB;
        keys[position + 1] = boardState.packedD;
        keys[position + 2] = boardState.packedA;
        keys[position + 3] = boardState.packedC;
        // The low 24 bits hold the generation and the top 8 bits the depth, so depth must stay
        // below 128 or the sign bit corrupts the later >> 24.
        meta[slot] = generation + (depth << 24);
        size++;
        return true;
      } else if (key == boardState.packedB &&
          keys[position + 1] == boardState.packedD &&
          keys[position + 2] == boardState.packedA &&
          keys[position + 3] == boardState.packedC) {

        // slot contains entry with same key and greater depth => update depth
        if (depth < (meta[slot] >> 24)) {
          meta[slot] = generation + (depth << 24);  // update depth
          return true;
        }

        // slot contains entry with same key and with the same or a smaller depth
        cacheHits++;
        return false;
      } else {
        // open addressing collision resolution: try next slot

        for (int i = 0; ; i++) {
          slot = (slot + 1) & slotMask;
          position = slot << 2;    // slot + slot + slot + slot
          if ((key = keys[position]) == 0L || (meta[slot] & 0x00FFFFFF) != generation) {
            // free slot found
            break;
          } else if (key == boardState.packedB &&
              keys[position + 1] == boardState.packedD &&
              keys[position + 2] == boardState.packedA &&
              keys[position + 3] == boardState.packedC) {

            // found entry with same key
            if (depth < (meta[slot] >> 24)) {
              meta[slot] = generation + (depth << 24);  // update depth
              return true;
            }
            cacheHits++;
            return false;
          }

          // try maxChainLength positions
          if (i >= maxChainLength) {
            maxedOutCount++;
            if (size > evictionThreshold) {
              // substring(17) throws if formatLimit returns fewer than 17 characters.
              System.out.println("Resetting cache, current partial solution: " + solver.formatLimit(12).substring(17));
              newStrategy(strategy);
            }
            return true;
          }
        }

        // free slot found
        keys[position] = boardState.packedB;
        keys[position + 1] = boardState.packedD;
        keys[position + 2] = boardState.packedA;
        keys[position + 3] = boardState.packedC;
        meta[slot] = generation + (depth << 24);
        size++;
        return true;
      }
    } else {
      keys = oddKeys[bucket];
      meta = oddMeta[bucket];

      long key;
      if ((key = keys[position]) == 0L || (meta[slot] & 0x00FFFFFF) != generation) {
        // slot is empty or contains entry with another generation
        keys[position] = boardState.packedB;
        keys[position + 1] = boardState.packedD;
        keys[position + 2] = boardState.packedA;
        keys[position + 3] = boardState.packedC;
        meta[slot] = generation + (depth << 24);
        size++;
        return true;
      } else if (key == boardState.packedB &&
          keys[position + 1] == boardState.packedD &&
          keys[position + 2] == boardState.packedA &&
          keys[position + 3] == boardState.packedC) {

        // slot contains entry with same key and greater depth => update depth
        if (depth < (meta[slot] >> 24)) {
          meta[slot] = generation + (depth << 24);  // update depth
          return true;
        }

        // slot contains entry with same key and with the same or a smaller depth
        cacheHits++;
        return false;
      } else {
        // linear probing collision resolution: try next slot

        for (int i = 0; ; i++) {
          slot = (slot + 1) & slotMask;
          position = slot << 2;    // slot + slot + slot + slot
          if ((key = keys[position]) == 0L || (meta[slot] & 0x00FFFFFF) != generation) {
            // free slot found
            break;
          } else if (key == boardState.packedB &&
              keys[position + 1] == boardState.packedD &&
              keys[position + 2] == boardState.packedA &&
              keys[position + 3] == boardState.packedC) {

            // found entry with same key
            if (depth < (meta[slot] >> 24)) {
              meta[slot] = generation + (depth << 24);  // update depth
              return true;
            }
            cacheHits++;
            return false;
          }

          // try maxChainLength positions
          if (i >= maxChainLength) {
            maxedOutCount++;
            if (size > evictionThreshold) {
              System.out.println("Resetting cache, current partial solution: " + solver.formatLimit(12).substring(17));
              newStrategy(strategy);
            }
            return true;
          }
        }

        // free slot found
        keys[position] = boardState.packedB;
        keys[position + 1] = boardState.packedD;
        keys[position + 2] = boardState.packedA;
        keys[position + 3] = boardState.packedC;
        meta[slot] = generation + (depth << 24);
        size++;
        return true;
      }
    }
  }

  public final long getGraph() {
    return size;
  }

  public final long getCapacity() {
    // Counts one slot per partition and bucket position, doubled for the even and odd tables.
    return ((long) partitionCount * bucketSize) << 1;
  }

  public final int getPartitionCount() {
    return partitionCount;
  }

  public final long getTotalInvocations() {
    return totalInvocations;
  }

  public final long getInvocationCount() {
    return currentInvocations;
  }

  public final void newStrategy(long strategy) {
    this.strategy = strategy;

    size = 0L;

    cacheHits = 0L;
    maxedOutCount = 0L;

    totalInvocations += currentInvocations;
    currentInvocations = 0L;
    batchCount = 0;
    printCounter = 0;

    // Moving to a new generation makes every old entry read as free in constant time. Only when
    // the 24-bit counter wraps are the arrays cleared.
    if (generation < 0x00FFFFFF) {
      generation++;
    } else {
      // generation wraparound
      generation = 0;
      for (int m = 0; m < partitionCount; m++) {
        // Each key array holds bucketSize * 4 longs, so the key arrays are filled whole.
        Arrays.fill(evenKeys[m], 0L);
        Arrays.fill(oddKeys[m], 0L);
        for (int i = 0; i < bucketSize; i++) {
          evenKeys[m][i] = 0L;
          oddKeys[m][i] = 0L;
          evenMeta[m][i] = 0;
          oddMeta[m][i] = 0;
        }
      }
    }
  }
}
