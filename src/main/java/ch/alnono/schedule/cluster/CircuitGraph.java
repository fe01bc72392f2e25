package ch.alnono.schedule.cluster;

import ch.alnono.commons.collections.IntStack;
import ch.alnono.commons.collections.bits.BitIterator;
import ch.alnono.commons.collections.bits.LongBitSet;
import ch.alnono.search.graph.Spp;
import ch.alnono.search.graph.SppPool;
import ch.alnono.solver.core.model.graph.arcs.Arc2;
import ch.alnono.solver.core.model.graph.arcs.Link;

/**
 * Graph of the arcs of two node pools, indexed by node number.
 */
public final class CircuitGraph {

    /**
     * Builds a new circuit graph.
     *
     * @param nodes         - forward node pool.
     * @param nodesBackward - backward node pool.
     */
    public CircuitGraph(SppPool nodes, SppPool nodesBackward) {
        this.forwardGraph = nodes;
        this.backwardGraph = nodesBackward;

        // The table is indexed by node number, which has to lie in the range 0 to 255.
        this.edgesByNode = new Arc2[256];
        this.nodes = LongBitSet.create(256L);
    }

    /**
     * Rebuilds the graph from the forward and backward node pools.
     */
    public final void build() {
        this.nodes.clearAll();
        for (int i = 0; i < 256; i++) {
            this.edgesByNode[i] = null;
        }
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        // Both pools are read up to and including their index field, so index is the last used
        // slot.
        for (int i = 0; i <= this.forwardGraph.index; i++) {
            final Spp l = this.forwardGraph.sppArray[i];
            final Arc2 bWrapper = l.forwardArcs;
            if (bWrapper.node != -1) {
                // When several arcs share a node number, the one read last replaces the others.
                this.edgesByNode[bWrapper.node] = bWrapper;
                this.nodes.set(bWrapper.node);
                if (max < bWrapper.node) {
                    max = bWrapper.node;
                }
                if (min > bWrapper.node) {
                    min = bWrapper.node;
                }
            }
            final Arc2 cWrapper = l.backwardArcs;
            if (cWrapper.node != -1) {
                this.edgesByNode[cWrapper.node] = cWrapper;
                this.nodes.set(cWrapper.node);
                if (max < cWrapper.node) {
                    max = cWrapper.node;
                }
                if (min > cWrapper.node) {
                    min = cWrapper.node;
                }
            }
        }
        for (int i = 0; i <= this.backwardGraph.index; i++) {
            final Spp lIter = this.backwardGraph.sppArray[i];
            final Arc2 bWrapper = lIter.forwardArcs;
            if (bWrapper.node != -1) {
                this.edgesByNode[bWrapper.node] = bWrapper;
                this.nodes.set(bWrapper.node);
                if (max < bWrapper.node) {
                    max = bWrapper.node;
                }
                if (min > bWrapper.node) {
                    min = bWrapper.node;
                }
            }
            final Arc2 cWrapper = lIter.backwardArcs;
            if (cWrapper.node != -1) {
                this.edgesByNode[cWrapper.node] = cWrapper;
                this.nodes.set(cWrapper.node);
                if (max < cWrapper.node) {
                    max = cWrapper.node;
                }
                if (min > cWrapper.node) {
                    min = cWrapper.node;
                }
            }
        }
        // On an empty graph min stays at Integer.MAX_VALUE and max at Integer.MIN_VALUE, so the
        // search loop does no rounds.
        this.minNode = min;
        this.maxNode = max;
    }

    /**
     * Returns the next node of the graph at or after the given index.
     **/
    public final int nextSetBit(int fromIndex) {
        // The result is -1 when no node is at or after the index.
        return this.nodes.nextSetBit(fromIndex);
    }

    /**
     * Returns whether the start node has an arc to the end node.
     *
     * @param nodeStart the node to search from
     * @param nodeEnd   the node to check against
     * @return true if the arc exists
     */
    public final boolean hasEdge(int nodeStart, int nodeEnd) {
        // The start node must have arcs, or the lookup fails on a null entry.
        return this.edgesByNode[nodeStart].find(nodeEnd) != null;
    }

    /**
     * Builds a node set from an {@link IntStack} that contains node indices.
     *
     * @param strongComponent stack containing node indices
     * @return a {@link NodeSet} of the nodes in the stack
     */
    public static NodeSet toNodeSet(IntStack strongComponent) {
        return new NodeSet(strongComponent);
    }

    @Override
    public final String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("G: [");
        boolean first = true;
        final BitIterator it = this.nodes.iterator();
        for (int i = it.next(); i != -1; i = it.next()) {
            if (!first) {
                builder.append(",");
            }
            first = false;
            builder.append(i);
        }
        builder.append("]");
        for (int i = 0; i < 256; i++) {
            if (this.nodes.get(i)) {
                builder.append("\n").append(i).append("-> {");
                for (ch.alnono.commons.lists.Link po = this.edgesByNode[i].outgoing().head; po != null; po = po.next()) {
                    if (po != this.edgesByNode[i].outgoing().head) {
                        builder.append(",");
                    }
                    builder.append(((Link) po.value).to.node);
                }
                builder.append("}");
            }
        }
        return builder.toString();
    }

    /**
     * Arcs indexed by node number.
     */
    public final Arc2[] edgesByNode;

    /**
     * Smallest node number.
     */
    public int minNode;

    /**
     * Largest node number.
     */
    public int maxNode;

    /**
     * Nodes of the graph.
     */
    public final LongBitSet nodes;

    /**
     * The forward node pool.
     */
    private final SppPool forwardGraph;

    /**
     * The backward node pool.
     */
    private final SppPool backwardGraph;
}
