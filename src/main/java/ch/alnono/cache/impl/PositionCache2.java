/*
 * Records which positions have already been searched, using open addressing over arrays of
 * EntryTable, with one set of tables per parity of searchDepth. probe hashes a BitBoard and stores
 * its four words, plus a stamp of generation and depth, in the first free slot of a linear chain.
 * It answers false only when the same position is already stored with a depth not above
 * searchDepth. store starts a new strategy by bumping the generation, which makes every older
 * entry count as free without touching the arrays.
 */
package ch.alnono.cache.impl;

import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.path.PathStack;
import ch.alnono.chess.analysis.query.Condition;

import java.util.Date;

public final class PositionCache2 extends AbstractPositionCache
{
  // One set of tables per parity of the search depth.
  private EntryTable[][] tables = new EntryTable[2][bucketCount];

  private int generation;

  private long entryCount;

  private int invocationCount;

  private int invocationHundredMillions;

  private long strategyKey;

  private long probeCount;

  private long cacheHits;

  private long maxedOut;

  private long totalProbeCount;

  public PositionCache2(final int numUnits,
      final int numPlayers, final PathStack board, final AlnonoParameters parameters) {
    super(4, numPlayers, board, parameters);
    tables[0] = new EntryTable[bucketCount];
    tables[1] = new EntryTable[bucketCount];

    for (int i = 0; i < bucketCount; ++i) {
      tables[0][i] = new EntryTable(bucketSize);
      tables[1][i] = new EntryTable(bucketSize);
    }
  }

  @Override
  public final boolean probe(final int searchDepth, final BitBoard boardPosition) {
    ++probeCount;

    if (parameters.positionCachePrintMetrics) {
      if (invocationCount++ == 100000000) {
        ++invocationHundredMillions;
        invocationCount = 0;
        logger.log("Strategy: " + this.strategyKey
            + ", Total invocation count: " + invocationHundredMillions * 100 + "m" + ", size: " + this.entryCount / 1000000 + "m"
            + ", numCacheHits: " + this.cacheHits / 1000000 + "m" + ", maxedOut: " + this.maxedOut);
      }
    }

    // Fibonacci hashing of the board hash code.
    final int hashCode = boardPosition.hashCode() * 0x9e3779b9;
    // >> binds tighter than ^, so the high half is folded into the low half before masking.
    final int h1 = hashCode ^ hashCode >> 16;

    int boardIndex = h1 & indexMask;
    final int tableIndex = (h1 & tagMask) >> indexBits;
    // Each entry takes four consecutive longs in words, ordered lowWordA, lowWordB, highWordA,
    // highWordB, so entry n starts at 4n.
    final int entryIndex = boardIndex << 2;         

    final EntryTable cacheEntry = tables[searchDepth & 1][tableIndex];
    long lowWordA = cacheEntry.words[entryIndex];
    // A slot is free if its first word is zero or its stamp is from an older generation. counts
    // packs the generation into bits 0-23 and the depth above them, so generation 5 and depth 3
    // give 0x03000005; a depth above 127 would read back negative through >> 24. Before the first
    // store the generation is 0, so fresh slots are recognised only by their zero first word.
    if (lowWordA == 0 || (cacheEntry.counts[boardIndex] & 0xFFFFFF) != generation) {
      cacheEntry.words[entryIndex] = boardPosition.lowWordA;
      cacheEntry.words[entryIndex + 1] = boardPosition.lowWordB;
      cacheEntry.words[entryIndex + 2] = boardPosition.highWordA;
      cacheEntry.words[entryIndex + 3] = boardPosition.highWordB;
      cacheEntry.counts[boardIndex] = generation + (searchDepth << 24);
      ++entryCount;
      return true;
    }

    if ((lowWordA == boardPosition.lowWordA)
        && (cacheEntry.words[entryIndex + 1] == boardPosition.lowWordB)
        && (cacheEntry.words[entryIndex + 2] == boardPosition.highWordA)
        && (cacheEntry.words[entryIndex + 3] == boardPosition.highWordB)) {
      // A match stored with a greater depth is restamped with the smaller searchDepth and reported
      // as new; any other match counts as a hit.
      if (searchDepth < cacheEntry.counts[boardIndex] >> 24) {
        cacheEntry.counts[boardIndex] = generation + (searchDepth << 24);
        return true;
      }

      ++cacheHits;

      return false;
    }

    int numForbiddenChainAttempts = 0;

    // Linear probing wraps through indexMask. After maxChainLength + 1 occupied slots beyond the
    // home slot, the probe gives up and reports the position as new.
    while (true) {
      boardIndex = (boardIndex + 1) & indexMask;
      final int newloc = boardIndex << 2;
      lowWordA = cacheEntry.words[newloc];
      if (lowWordA == 0 || (cacheEntry.counts[boardIndex] & 0xFFFFFF) != generation) {
        cacheEntry.words[newloc] = boardPosition.lowWordA;
        cacheEntry.words[newloc + 1] = boardPosition.lowWordB;
        cacheEntry.words[newloc + 2] = boardPosition.highWordA;
        cacheEntry.words[newloc + 3] = boardPosition.highWordB;
        cacheEntry.counts[boardIndex] = generation + (searchDepth << 24);
        ++entryCount;
        return true;
      }

      if ((lowWordA == boardPosition.lowWordA)
          && (cacheEntry.words[newloc + 1] == boardPosition.lowWordB)
          && (cacheEntry.words[newloc + 2] == boardPosition.highWordA)
          && (cacheEntry.words[newloc + 3] == boardPosition.highWordB)) {
        if (searchDepth < cacheEntry.counts[boardIndex] >> 24) {
          cacheEntry.counts[boardIndex] = generation + (searchDepth << 24);
          return true;
        }

        ++cacheHits;

        return false;
      }

      if (numForbiddenChainAttempts++ >= maxChainLength) {
        ++maxedOut;

        // Once more than evictionThreshold entries are live, calling store with the current
        // strategy bumps the generation and so empties the cache in one step.
        if (entryCount > evictionThreshold) {
          logger.log("Date: " + new Date());
          logger.log("Resetting cache, current partial solution: "
              + this.evaluator.describe(12).substring(5));
          logger.log("FreeMoves: " + this.delegate.getCount(0) + " + "
              + this.delegate.getCount(1));
          logger.log("Strategy: "
              + this.delegate.getInput().getMetadata().toString());
          store(this.strategyKey, this.delegate);
        }

        return true;
      }
    }
  }

  @Override
  public final long size() {
    return entryCount;
  }

  /**
   * Returns the probe counts of earlier strategies, summed by store, whereas getLimit returns the
   * count of the current one.
   */
  @Override
  public final long evictions() {
    return totalProbeCount;
  }

  @Override
  public final long getLimit() {
    return probeCount;
  }

  @Override
  public final void store(final long strategyKey, final Condition delegate) {
    this.strategyKey = strategyKey;
    entryCount = 0L;
    this.delegate = delegate; 
    this.cacheHits = 0L;
    this.maxedOut = 0L;
    totalProbeCount += probeCount;
    probeCount = 0L;
    invocationHundredMillions = 0;
    invocationCount = 0;

    // The 24-bit generation field wraps here. At 0xFFFFFF all tables are zeroed and counting
    // restarts at 0, because stale stamps could otherwise look live again.
    if (generation < 0xFFFFFF) {
      ++generation;
    } else {
      this.generation = 0;

      for (int i = 0; i < bucketCount; ++i) {
        tables[0][i].clear();
        tables[1][i].clear();
      }
    }
  }
}
