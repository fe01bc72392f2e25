package ch.alnono.endgame;

import ch.alnono.commons.collections.NodeList;

/**
 * Pool of {@link CopyableHolder} instances with a fixed size of 256.
 */
public final class FixedBuffer extends NodeList {

    /**
     * The capacity argument is ignored; every pool holds 256 holders.
     */
    public FixedBuffer(int capacity) {
        super(256, CopyableHolder::new);
    }
}
