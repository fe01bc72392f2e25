package ch.alnono.commons.util.sync;

/**
 * A value handed between threads.
 */
public final class Holder {

    /**
     * Because value is volatile, a write on one thread is visible to later reads on the others.
     */
    public volatile Object value;

    public Holder(Object value) {
        this.value = value;
    }
}
