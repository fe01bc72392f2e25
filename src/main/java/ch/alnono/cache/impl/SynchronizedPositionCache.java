/*
 * Works like the per-player position cache, but keeps one set of EntryTables that it hands to the
 * FixedReplacementCache helpers it builds, and holds a table's lock while a probe reads and writes
 * it. The generation is 16 bits wide, and the position and mask of the depth stamp come per parity
 * from sizes, patternB and patternC rather than from separate tables. store and full evictions
 * bump the generation and copy it into the helpers, so all caches over the shared tables agree on
 * which entries are live. store must run before a probe can reach a full eviction, because that
 * path logs through condition.
 */
package ch.alnono.cache.impl;

import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.path.PathStack;
import ch.alnono.chess.analysis.query.Condition;

import java.util.Date;

import org.eclipse.scout.rt.platform.util.date.DateUtility;

/** Cache whose tables are shared with the helper caches of the other players.
 * <p>
 * Access to each table is synchronized.
 */
public final class SynchronizedPositionCache extends AbstractHashCache
{ 
  /**
   * Stamp written into bits 0-15 of each counts word; the helpers receive copies of it.
   */
  private int generation;

  private long strategyKey;

  private long entryCount;

  private final EntryTable[] tables;

  private boolean evicted;

  // Entry count above which the whole cache is evicted.
  private long fullEvictionThreshold;

  private int invocationCount;

  private int invocationHundredMillions;

  private long cacheHits;

  private long maxedOut;

  private final PathStack board;

  private Condition condition;

  private final FixedReplacementCache[] helpers;

  public SynchronizedPositionCache(final int capacity, final PathStack board,
      final AlnonoParameters parameters, int thresholdRow) {
    super(capacity, board, parameters, thresholdRow);
    this.board = board;
    // Divides the threshold by the player count, matching size(), which scales this cache's count
    // back up. For example, a product of 1,000,000 with 4 players gives 250,000 entries.
    fullEvictionThreshold = Double.valueOf(parameters.positionCacheFullEvictionThreshold
        * capacity() / parameters.numSlavePlayersPerStrategy)
        .longValue();

    tables = new EntryTable[bucketCount];

    for (int i = 0; i < bucketCount; ++i) {
      tables[i] = new EntryTable(bucketSize);
    }

    // Index 0 stays null, and every loop over helpers starts at 1. Each helper receives this
    // cache's own tables array, so they probe the same entries.
    helpers = new FixedReplacementCache[parameters.numSlavePlayersPerStrategy];

    for (int i = 1; i < parameters.numSlavePlayersPerStrategy; ++i) {
      helpers[i] = new FixedReplacementCache(parameters, thresholdRow, maxChainLength,
          bucketCount, splitExponent, expansionThreshold, tableMask, bucketMask, exponent,
          bucketSize, delegate, tables, board);
    }

    // Starting at 1 makes untouched slots, whose counts are 0, fail the generation test as well as
    // the zero-word test.
    generation = 1; 
  }

  @Override
  protected final PositionCache createDelegate(PathStack board, AlnonoParameters parameters,
      int thresholdRow) {
    return null;
  }

  public final FixedReplacementCache getHelper(final int index) {
    return helpers[index];
  }

  @Override
  public final boolean probe(final int searchDepth, final BitBoard boardPosition) {
    final int indexOfSearchDepth = searchDepth & 1;

    if (parameters.positionCachePrintMetrics
        && invocationCount++ >= 100000000) {
      ++invocationHundredMillions;
      invocationCount = 0;
      logger.log("L: " + DateUtility.format(new Date(), "dd.MM  hh:mm:ss")
          + ". Strategy: " + this.strategyKey + ", Total invocation count: "
          + invocationHundredMillions * 100 + "m" + ", numCacheHits: " + this.cacheHits / 1000000 + "m"
          + ", maxedOut: " + this.maxedOut + ". \nPartial Sol: "
          + this.board.describe(12));
    }

    // Fibonacci hashing of the board hash code.
    final int hashCode = boardPosition.hashCode() * 0x9e3779b9;
    final int h1 = hashCode ^ hashCode >> 16;
    // The unsigned shift by the mask's trailing zeros moves the selected bits down to a table
    // index that starts at 0.
    final int tableIndex = (h1 & tableMask) >>> Integer.numberOfTrailingZeros(tableMask);
    // For each parity, sizes gives the bit offset of the depth field and patternC its mask, and
    // patternB is added to the stamp of a new entry.
    final int maskedValue = sizes[indexOfSearchDepth];
    int boardIndex = h1 & bucketMask;
    final int entryIndex = boardIndex << 2;        
    long cacheLowWordA;

    final EntryTable cacheEntry = tables[tableIndex];

    // The lock is held for the whole read-compare-write sequence, chain included, so other code
    // synchronizing on the same EntryTable waits instead of seeing half-written entries.
    synchronized (cacheEntry) 
    {
      cacheLowWordA = cacheEntry.words[entryIndex];
      int existingRow = cacheEntry.counts[boardIndex];

      // Only bits 0-15 are compared with generation, so the patternB and depth bits above them
      // don't affect liveness.
      if (cacheLowWordA == 0 || ((existingRow & 0xFFFF) != generation)) {
        cacheEntry.words[entryIndex] = boardPosition.lowWordA;
        cacheEntry.words[entryIndex + 1] = boardPosition.lowWordB;
        cacheEntry.words[entryIndex + 2] = boardPosition.highWordA;
        cacheEntry.words[entryIndex + 3] = boardPosition.highWordB;
        cacheEntry.counts[boardIndex] = generation
            + patternB[indexOfSearchDepth] + (searchDepth << maskedValue);
        ++entryCount;
        return true;
      }

      if (cacheLowWordA == boardPosition.lowWordA && cacheEntry.words[entryIndex + 1] == boardPosition.lowWordB
          && (cacheEntry.words[entryIndex + 2] == boardPosition.highWordA) && (cacheEntry.words[entryIndex + 3] == boardPosition.highWordB)) {
        final int patternIndex = patternC[indexOfSearchDepth];

        // An update replaces only the depth field under patternC, keeping the stamp's other bits.
        if (searchDepth < (cacheEntry.counts[boardIndex] & patternIndex) >> maskedValue) {
          cacheEntry.counts[boardIndex] &= ~patternIndex;
          cacheEntry.counts[boardIndex] |= (searchDepth << maskedValue);
          return true;
        }

        ++cacheHits;

        return false;
      }

      int chainRetries = 0;
      final int thresh = patternC[indexOfSearchDepth];

      // The do-while checks the next slot before testing the counter, so up to maxChainLength + 1
      // slots beyond the home slot are tried before giving up.
      do {
        boardIndex = (boardIndex + 1) & bucketMask;
        final int newloc = boardIndex << 2;
        cacheLowWordA = cacheEntry.words[newloc];
        existingRow = cacheEntry.counts[boardIndex];

        if (cacheLowWordA == 0 || ((existingRow & 0xFFFF) != generation)) {
          cacheEntry.words[newloc] = boardPosition.lowWordA;
          cacheEntry.words[newloc + 1] = boardPosition.lowWordB;
          cacheEntry.words[newloc + 2] = boardPosition.highWordA;
          cacheEntry.words[newloc + 3] = boardPosition.highWordB;
          cacheEntry.counts[boardIndex] = generation
              + patternB[indexOfSearchDepth] + (searchDepth << maskedValue);
          ++entryCount;
          return true;
        }

        if (cacheLowWordA == boardPosition.lowWordA && (cacheEntry.words[newloc + 1] == boardPosition.lowWordB)
            && (cacheEntry.words[newloc + 2] == boardPosition.highWordA) && (cacheEntry.words[newloc + 3] == boardPosition.highWordB)) {
          if (searchDepth < (cacheEntry.counts[boardIndex] & thresh) >> maskedValue) {
            cacheEntry.counts[boardIndex] &= ~thresh;
            cacheEntry.counts[boardIndex] |= (searchDepth << maskedValue);
            return true;
          }

          ++cacheHits;
          return false;
        }
      } while (chainRetries++ < maxChainLength);
    }

    // Reached only when the chain was exhausted. Everything from here on runs after the table lock
    // is released.
    ++maxedOut;

    if (entryCount > fullEvictionThreshold) {
      logger.log("Date: " + new Date());
      logger.log("Resetting cache, current partial solution: "
          + this.board.describe(12).substring(5));
      logger.log("FreeMoves: " + this.condition.getCount(0) + " + "
          + this.condition.getCount(1));
      logger.log("Strategy: "
          + this.condition.getInput().getMetadata().toString());

      evicted = true;
      entryCount = 0;
      maxedOut = 0;

      // On wrap the generation passes through 0 to 1 with the tables cleared, so the helpers and
      // all slots restart together and zeroed stamps fail the test against 1.
      if (generation < 0xFFFF) {
        System.out.println("Reset full eviction");
        ++generation;

        for (int i = 1; i < helpers.length; ++i) {
          helpers[i].generation = generation;
        }
      } 
      else { 
        generation = 0;

        for (int i = 1; i < helpers.length; ++i) {
          helpers[i].generation = 0;
        }

        for (int i = 0; i < bucketCount; ++i) {
          tables[i].clear();
        }

        generation = 1;

        for (int i = 1; i < helpers.length; ++i) {
          helpers[i].generation = 1;
        }

        for (int i = 0; i < bucketCount; ++i) {
          tables[i].clear();
        }
      }
    }

    return true;
  }

  @Override
  public final long size() {
    // Estimates the total over all players by scaling this cache's own count, so 1,000 entries
    // with 4 players report 4,000.
    return entryCount * parameters.numSlavePlayersPerStrategy;
  }

  @Override
  public final long evictions() {
    throw new UnsupportedOperationException();
  }

  @Override
  public final long getLimit() {
    throw new UnsupportedOperationException();
  }

  @Override
  public final void store(final long strategyKey, final Condition delegate) {
    evicted = false;
    this.strategyKey = strategyKey;
    this.condition = delegate;
    this.cacheHits = 0L;
    this.invocationHundredMillions = 0;
    this.invocationCount = 0;
    entryCount = 0L;
    maxedOut = 0L;

    // Unlike a full eviction, a wrap here leaves the generation at 0, and the cleared slots are
    // then recognised as free by their zero first word.
    if (generation < 0xFFFF) {
      generation++;
    } else {
      generation = 0;

      for (int i = 0; i < bucketCount; ++i) {
        tables[i].clear();
      }
    }

    // The helpers get the new generation so their liveness test matches this cache's.
    for (int i = 1; i < helpers.length; ++i) {
      helpers[i].generation = generation;
    }
  }
}
