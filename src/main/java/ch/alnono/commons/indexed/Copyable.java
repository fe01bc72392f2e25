package ch.alnono.commons.indexed;

import java.io.Serializable;

/**
 * An element of a recycling list: its state can be copied into another element of the same class.
 */
public interface Copyable extends Serializable {

    /**
     * Copies the state of this object into target, which must be of the same class.
     */
    void copyTo(Copyable target);
}
