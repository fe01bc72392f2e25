/*
 * Tallies how many times each white/black free-move pair is added. Counts live in a TreeMap keyed
 * by FreeMovePair, so iteration follows its compareTo order, highest combined total first. Every
 * map access goes through one private lock. The volatile updated flag is set by each add and is
 * not cleared here.
 */
package ch.alnono.freemove.cache;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;

/**
 * Счётчик пар количеств свободных ходов.
 */
@SuppressWarnings({"rawtypes"})
public final class FreeMoveCounter {
    public volatile boolean updated;
    private final Object lock = new Object();
    private final TreeMap counts = new TreeMap();

    @SuppressWarnings("unchecked")
    public final void add(int white, int black) {
        // Set before the lock is taken, so it can read true slightly before the new count is in
        // the map.
        updated = true;
        FreeMovePair key = new FreeMovePair(white, black);
        synchronized (lock) {
            Long value = (Long) counts.get(key);
            // The first add of a pair stores 1, and each later add of an equal pair increments it;
            // add(3, 1) twice leaves 2.
            counts.put(key, value == null ? 1L : value + 1);
        }
    }

    @SuppressWarnings("unchecked")
    public final void forEach(BiConsumer consumer1) {
        synchronized (lock) {
            // The consumer runs under the lock, so adds from other threads wait until it returns.
            counts.forEach(consumer1);
        }
    }

    /**
     * Передаёт не более восьми первых пар.
     */
    @SuppressWarnings("unchecked")
    public final void forEachLimited(BiConsumer consumer1) {
        synchronized (lock) {
            int k = 0;
            Iterator iterator = counts.entrySet().iterator();
            // hasNext is tested before k++, so at most eight entries reach the consumer: the first
            // eight in sort order.
            while (iterator.hasNext() && (k++) < 8) {
                Map.Entry entry = (Map.Entry) iterator.next();
                FreeMovePair countingFreeMovesPairs = (FreeMovePair) entry.getKey();
                Long count = (Long) entry.getValue();
                consumer1.accept(countingFreeMovesPairs, count);
            }
        }
    }
}
