package ch.alnono.commons.util.sync;

/**
 * A flag shared between threads (a stop request).
 */
public final class VolatileFlag {

    /**
     * Because flag is volatile, a stop set by one thread is seen by the others without locking.
     */
    public volatile boolean flag;
}
