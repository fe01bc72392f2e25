/*
 * Bounded handoff of StrategyData snapshots from producers to consumers. Producers enqueue
 * snapshots built from a graph and wait in one-second sleeps while the pending count is at
 * capacity. A snapshot equal to the last one stored with storeState is dropped. Consumers poll,
 * sleeping 20 ms while the queue is empty, copy each snapshot's paths into a target graph's cells,
 * and stop when they draw a sentinel that signal adds once enough signals have arrived.
 */
package ch.alnono.search.strategy.pool;

import ch.alnono.engine.state.data.board.WorkingGraph;
import ch.alnono.b.c.b.pathdata.StrategyData;
import ch.alnono.pss.state.Cell;
import ch.alnono.chess.board.model.graph.Graph;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

public final class StrategyQueue {

    // tells a consumer that no more work follows
    private static StrategyData SENTINEL = new StrategyData();
    private final int capacity;
    private final int wakeThreshold;
    private final int batchSize;
    private final LongAdder signals;
    private final ConcurrentLinkedQueue queue;
    private final AtomicInteger pending;
    private volatile StrategyData lastState;

    public StrategyQueue(int capacity, int wakeThreshold, int batchSize) {
        this.capacity = capacity;
        this.wakeThreshold = wakeThreshold;
        this.batchSize = batchSize;
        this.signals = new LongAdder();
        this.queue = new ConcurrentLinkedQueue<>();
        this.pending = new AtomicInteger(0);
    }

    public final int size() {
        return this.pending.get();
    }

    public final void storeState(Graph source) {
        // Cleared first so the new snapshot is not compared with the previous one and dropped; set
        // afterwards so later equal offers are skipped.
        lastState = null;
        StrategyData path = StrategyData.fromSource(source);
        enqueue(path);
        lastState = path;
    }

    public final void offerState(Graph source) {
        StrategyData path = StrategyData.fromSource(source);
        enqueue(path);
    }

    public final void enqueue(StrategyData path) {
        if (lastState != null && lastState.equals(path)) {
            return;
        }
        // The pending count includes only real snapshots, never sentinels; an interrupted wait is
        // rethrown unchecked.
        if (pending.get() < capacity) {
            queue.offer(path);
            pending.incrementAndGet();
        } else {
            try {
                do Thread.sleep(1000); while (pending.get() >= capacity);
                queue.offer(path);
                pending.incrementAndGet();
            } catch (InterruptedException e) {
                throw new RuntimeException("", e);
            }
        }
    }

    public final boolean dequeueInto(WorkingGraph target) {
        try {
            StrategyData path;
            // Returning on a sentinel leaves pending untouched, because sentinels were never
            // counted.
            if ((path = (StrategyData) this.queue.poll()) == SENTINEL) {
                return false;
            }
            if (path == null) {
                do Thread.sleep(20); while ((path = (StrategyData) this.queue.poll()) == null);
                if (path == SENTINEL) {
                    return false;
                }
            }
            final Graph source = target;

            // Copies all 2×16 paths of the snapshot into the target's matching cells.
            for (int i = 0; i <= 1; i++) {
                for (int j = 0; j <= 15; j++) {
                    final Cell entry = source.cellAt(i, j);
                    path.paths[i][j].fillPath(entry);
                }
            }
            // Decremented only after copying, so a waiting producer gets room only once the item
            // has been consumed.
            pending.decrementAndGet();
            return true;
        } catch (InterruptedException e) {
            throw new RuntimeException("", e);
        }
    }

    public final void signal() {
        this.signals.increment();
        // Nothing is added until the total reaches the threshold, then every signal adds batchSize
        // sentinels; with threshold 3 and batch 4, the third and the fourth signals each add 4.
        if (this.signals.intValue() >= this.wakeThreshold) for (int i = 0; i < this.batchSize; i++) this.queue.offer(SENTINEL);
    }
}
