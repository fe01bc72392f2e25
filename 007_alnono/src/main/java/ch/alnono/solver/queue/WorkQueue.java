/*
 * Hands table snapshots from producers to consumer threads through a lock-free queue, with pending
 * counting real items offered but not yet taken. put blocks by sleeping while pending is at
 * capacity. takeInto copies the next snapshot's cells into the caller's StrategyKey, polling while
 * the queue is empty. markDone counts calls, and from the threshold-th call on, each call offers
 * batchSize end markers; a consumer that takes one gets false.
 */
package ch.alnono.solver.queue;

import ch.alnono.engine.board.model.cell.Cell;
import ch.alnono.engine.board.model.table.Table;
import ch.alnono.engine.board.queue.key.StrategyKey;
import ch.alnono.engine.board.queue.snapshot.TableSnapshot;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

public final class WorkQueue {
    // Offered to the consumers to tell them that no more work will come
    private static TableSnapshot EMPTY_MARKER = new TableSnapshot();

    private final int capacity;
    private final int threshold;
    private final int batchSize;

    private final LongAdder completed;
    private final ConcurrentLinkedQueue<TableSnapshot> items;
    /**
     * Markers are never counted, so pending tracks snapshots only.
     */
    private final AtomicInteger pending;

    public WorkQueue(int capacity, int threshold, int batchSize) {
        this.capacity = capacity;
        this.threshold = threshold;
        this.batchSize = batchSize;

        this.completed = new LongAdder();
        this.items = new ConcurrentLinkedQueue<>();
        this.pending = new AtomicInteger(0);
    }

    public final int getPending() {
        return this.pending.get();
    }

    public final void put(Table item) {
        put(TableSnapshot.of(item));
    }

    public final void put(TableSnapshot item) {
        if (this.pending.get() < this.capacity) {
            this.items.offer(item);
            this.pending.incrementAndGet();
        } else {
            try {
                // Rechecks once a second until a consumer frees space.
                do
                    Thread.sleep(1000L);
                while (this.pending.get() >= this.capacity);

                this.items.offer(item);
                this.pending.incrementAndGet();
            } catch (InterruptedException ex) {
                throw new RuntimeException("", ex);
            }
        }
    }

    public final boolean takeInto(StrategyKey reader) {
        try {
            TableSnapshot instance = this.items.poll();

            // The marker is matched by identity, and taking it leaves pending unchanged.
            if (instance == EMPTY_MARKER) {
                return false;
            }

            if (instance == null) {
                // Waits in 20 ms steps, so a consumer blocks until a snapshot or a marker arrives.
                do
                    Thread.sleep(20L);
                while ((instance = this.items.poll()) == null);

                if (instance == EMPTY_MARKER) {
                    return false;
                }
            }

            // The StrategyKey is used as a Table, so its 2 by 16 cells are overwritten in place by
            // the snapshot's.
            Table reader2 = reader;
            TableSnapshot instance2 = instance;

            // Copy the queued cells into the reader
            for(int i = 0; i <= 1; ++i) {
                for(int j = 0; j <= 15; ++j) {
                    Cell source = instance2.cells[i][j];
                    Cell target = reader2.cellAt(i, j);
                    target.copyFrom(source);
                }
            }

            this.pending.decrementAndGet();
            return true;
        } catch (InterruptedException ex) {
            throw new RuntimeException("", ex);
        }
    }

    public final void markDone() {
        this.completed.increment();
        // e.g. with threshold 4 and batchSize 8, the fourth call offers 8 markers, enough to stop
        // 8 takeInto callers.
        if (this.completed.intValue() >= this.threshold) {
            for(int i = 0; i < this.batchSize; ++i) {
                this.items.offer(EMPTY_MARKER);
            }
        }
    }
}
