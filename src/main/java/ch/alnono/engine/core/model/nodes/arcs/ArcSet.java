package ch.alnono.engine.core.model.nodes.arcs;

import ch.alnono.commons.indexed.bits.LongHolder2;

/**
 * Four masks with one bit per node number (003's flow/graph/ArcSets): arrivals and departures on
 * the own side (bitsOne, bitsTwo) and on the other side (bitsThree, bitsFour).
 */
public final class ArcSet {

    public final LongHolder2 bitsOne = LongHolder2.zero();
    public final LongHolder2 bitsTwo = LongHolder2.zero();
    public final LongHolder2 bitsThree = LongHolder2.zero();
    public final LongHolder2 bitsFour = LongHolder2.zero();

    public final boolean isEmpty() {
        return (bitsOne.bits | bitsTwo.bits | bitsThree.bits | bitsFour.bits) == 0L;
    }

    public final void clear() {
        bitsOne.bits = 0L;
        bitsTwo.bits = 0L;
        bitsThree.bits = 0L;
        bitsFour.bits = 0L;
    }
}
