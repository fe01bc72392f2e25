/*
 * Pool-backed list of Candidates. newEmpty passes on the same capacity, and copy returns the
 * superclass copy cast to NodeQueue.
 */
package ch.alnono.search.model;

import ch.alnono.commons.collections.NodeList;

public final class NodeQueue extends NodeList {

    public NodeQueue(int capacity) {
        super(capacity, Candidate::new);
    }

    @Override
    protected final NodeList newEmpty() {
        return new NodeQueue(capacity);
    }

    @Override
    public final NodeList copy() {
        return (NodeQueue) super.copy();
    }
}
