package ch.alnono.commons.indexed.bits;

/**
 * A boolean value shared between threads.
 */
public final class VolatileBooleanHolder {

    public volatile boolean value;

    public VolatileBooleanHolder() {
    }

    public VolatileBooleanHolder(boolean value) {
        this.value = value;
    }
}
