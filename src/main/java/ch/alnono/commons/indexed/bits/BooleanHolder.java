package ch.alnono.commons.indexed.bits;

/**
 * A mutable boolean value.
 */
public final class BooleanHolder {

    public boolean value;

    public BooleanHolder() {
    }

    public BooleanHolder(boolean value) {
        this.value = value;
    }
}
