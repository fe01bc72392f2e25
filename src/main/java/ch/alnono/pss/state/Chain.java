package ch.alnono.pss.state;

import ch.alnono.commons.lists.Link;
import ch.alnono.commons.lists.Bucket;

/**
 * The squares of one piece's path, a list of {@link PssState}s from the start square (head) to
 * the current end (tail).
 */
public final class Chain extends Bucket {

    public Chain(int capacity) {
        // Links are filled by PssState::new, so the values held by this chain's links are PssState
        // instances.
        super(capacity, PssState::new);
    }

    public final Link append() {
        return acquire();
    }

    /** The start of the path; an empty path gets it (SearchNode.createRoot sets up a new chain's root). */
    public final Link root() {
        return head != null ? head : acquire();
    }

    public final void remove(Link l) {
        release(l);
    }

    /** Cuts the path back: the given link and all after it are removed. */
    public final void detach(Link l) {
        truncate(l);
    }

    /** A new chain holding copies of this chain's states. */
    public final Chain copy() {
        // The capacity is at least the current size, so the copy holds every state even if this
        // chain grew past its capacity.
        Chain c = new Chain(Math.max(capacity, size()));
        c.copyFrom(this);
        return c;
    }
}
