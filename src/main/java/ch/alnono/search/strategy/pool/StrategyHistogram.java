/*
 * Counts recorded strategies per pair of free-move numbers, one for black and one for yellow, in a
 * sorted map. Each record can also turn a 2-by-16 grid of paths into a fixed-width text block that
 * waits in a list until drainLog takes it. The count and log methods synchronize on one private
 * lock, and mergeFrom adds another histogram's counts into this one. Several public methods simply
 * forward to others under a second name.
 */
package ch.alnono.search.strategy.pool;

import ch.alnono.search.graph.Walker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;

import org.eclipse.scout.rt.platform.util.NumberUtility;

public final class StrategyHistogram {

    private static final String[] EMPTY = new String[0];
    // PADDING[n] holds n spaces
    private static final String[] PADDING = new String[60];

    static {
        PADDING[0] = "";
        for (int i = 1; i < PADDING.length; i++) PADDING[i] = PADDING[i - 1] + " ";
    }

    final private Object lock;
    final private TreeMap counts;
    /**
     * Set on each record and not cleared by this class.
     */
    public volatile boolean dirty;
    private List pendingLogs = new ArrayList<>(500);
    private final StringBuilder buffer = new StringBuilder(2000);

    public StrategyHistogram() {
        this.lock = new Object();
        this.counts = new TreeMap();
    }

    /**
     * Adds each of other's counts to the count for the same key here, treating a key missing here
     * as 0.
     */
    public final void mergeFrom(StrategyHistogram other) {
        synchronized (lock) {
            other.forEachCount((BiConsumer<HistogramKey, Long>) (pair, n) -> {
                Long sum = NumberUtility.nvl((Long) counts.get(pair), 0L);
                counts.put(pair, sum + n);
            });
        }
    }

    public final boolean isEmpty() {
        synchronized (lock) {
            return counts.isEmpty();
        }
    }

    /**
     * Always increments the pair's count; the text block is built only when paths is non-null.
     */
    public final void recordStrategy(Walker[][] paths, int freeMovesBlack, int freeMovesYellow) {
        HistogramKey pair = new HistogramKey(freeMovesBlack, freeMovesYellow);
        synchronized (lock) {
            dirty = true;
            Long count = (Long) counts.get(pair);
            counts.put(pair, count == null ? 1L : count + 1);
            if (paths != null) {
                var buf = buffer;
                buf.append("(")
                        .append(freeMovesBlack)
                        .append("+")
                        .append(freeMovesYellow)
                        .append(")")
                        .append('\n');
                // each row holds both players' paths, each cut or padded to 60 characters
                for (int m = 0; m <= 15; m++) {
                    // Each row holds paths[0][m] and then paths[1][m], each forced to exactly 60
                    // characters: 45 characters gain 15 spaces, and 72 are cut back by 12.
                    for (int c = 0; c <= 1; c++) {
                        final Walker path = paths[c][m];
                        final int L = buf.length();
                        path.appendTo(buf);
                        int d = buf.length() - L;
                        if (d > 60) {
                            buf.setLength(buf.length() - (d - 60));
                        } else if (d < 60) {
                            buf.append(PADDING[60 - d]);
                        }
                    }
                    buf.append('\n');
                }
                // The builder is touched only under the lock, so one instance is reused and reset
                // after each block.
                pendingLogs.add(buf.toString());
                buf.setLength(0);
            }
        }
    }

    /**
     * Hands back all pending blocks and empties the list; with none pending it returns the shared
     * empty array.
     */
    public final String[] drainLog() {
        synchronized (lock) {
            if (this.pendingLogs.size() > 0) {
                String[] msgs = (String[]) this.pendingLogs.toArray(String[]::new);
                this.pendingLogs.clear();
                return msgs;
            }
            return EMPTY;
        }
    }

    public final void forEachCount(BiConsumer<HistogramKey, Long> fn) {
        synchronized (lock) {
            counts.forEach(fn);
        }
    }

    /**
     * Passes only the first eight entries in the map's ascending key order.
     */
    public final void forEachTop(BiConsumer fn) {
        synchronized (lock) {
            int i = 0;
            for (Object entry : counts.entrySet()) {
                if (i++ >= 8) break;
                Map.Entry e = (Map.Entry) entry;
                fn.accept((HistogramKey) e.getKey(), (Long) e.getValue());
            }
        }
    }

    /**
     * This and the next three methods forward to recordStrategy, drainLog, forEachCount and
     * forEachTop.
     */
    public final void record(Walker[][] paths, int freeMovesBlack, int freeMovesYellow) {
        recordStrategy(paths, freeMovesBlack, freeMovesYellow);
    }

    public final String[] strategyLines() {
        return drainLog();
    }

    public final void forEachEntry(BiConsumer<HistogramKey, Long> fn) {
        forEachCount(fn);
    }

    public final void forEachSummaryEntry(BiConsumer<HistogramKey, Long> fn) {
        forEachTop(fn);
    }

    @Override
    public final String toString() {
        return "StrategyHistogram{strategyCountByFreeMovePair=" + counts + '}';
    }
}
