package ch.alnono.schedule.cluster;

import ch.alnono.commons.collections.IntStack;
import ch.alnono.commons.collections.bits.LongBitSet;

/**
 * Set of the nodes of a strongly connected component.
 */
public final class NodeSet {
    /**
     * Members of the set.
     */
    private LongBitSet nodes;

    /**
     * Builds the set from the node indices of a stack.
     *
     * @param data the node indices
     */
    NodeSet(IntStack data) {
        // Duplicate indices in the stack are folded into one member.
        this.nodes = new LongBitSet(256L, 0L);
        for (int i = 0; i < data.size(); i++) {
            this.nodes.set(data.get(i));
        }
    }

    /**
     * Returns whether the node belongs to the set.
     **/
    public final boolean contains(int nodeIndex) {
        return this.nodes.get(nodeIndex);
    }

    @Override
    public final String toString() {
        return "SG: " + this.nodes;
    }
}
