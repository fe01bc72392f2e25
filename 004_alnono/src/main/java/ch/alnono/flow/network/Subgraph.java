/*
 * Wraps one QuadBitSet of edge indices; EMPTY is a shared mutable instance whose bits start all
 * set, while new instances start all clear.
 */
package ch.alnono.flow.network;

public final class Subgraph {

    public static Subgraph EMPTY = new Subgraph(QuadBitSet.newFull());

    public final QuadBitSet bits;

    public Subgraph () {
        this.bits = QuadBitSet.newEmpty();
    }

    private Subgraph (QuadBitSet bits) {
        this.bits = bits;
    }

    @Override
    public final String toString () {
        return "SubG: " + '\n' + this.bits;
    }
}
