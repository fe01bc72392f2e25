package ch.alnono.commons.util.mutable;

/**
 * A mutable int, handed to a method that changes it.
 */
public final class IntHolder {

    public int value;

    /**
     * The no-argument constructor leaves value at 0.
     */
    public IntHolder() {
    }

    public IntHolder(int value) {
        this.value = value;
    }
}
