package ch.alnono.engine.strategy.state.path;

import ch.alnono.commons.indexed.Node;
import ch.alnono.commons.indexed.RecyclingList;

/**
 * The squares of one path, a recycling list of PssNodes from the start square (head) to the
 * current end (tail).
 */
public final class Chain extends RecyclingList {

    public Chain(int capacity) {
        // Nodes are made as PssNodes, which copy relies on: PssNode.copyTo casts its argument to
        // PssNode.
        super(capacity, PssNode::new);
    }

    /** Appends a node at the end. */
    public final Node allocate() {
        return acquire();
    }

    public final Node first() {
        return head;
    }

    /** Inserts a node before the given one. */
    public final Node push(Node at) {
        return insertBefore(at);
    }

    /** Inserts a node after the given one. */
    public final Node insert(Node at) {
        return insertAfter(at);
    }

    /** Removes the given node and all after it. */
    public final void releaseFrom(Node from) {
        truncate(from);
    }

    /** Removes the nodes from first to last (both included). */
    public final void splice(Node first, Node last) {
        replace(first, last);
    }

    /** A new chain with copies of this chain's nodes. */
    public final Chain copy() {
        // The copy's capacity never falls below the current size, and acquire appends, so the node
        // order is kept.
        Chain c = new Chain(Math.max(capacity, size()));
        for (Node n = head; n != null; n = n.getNext()) {
            n.value.copyTo(c.acquire().value);
        }
        return c;
    }
}
