package ch.alnono.commons.lists;

/**
 * A node of a {@link Bucket}. The payload is created once by the list's factory and stays with
 * the node for its whole life; value, item, data, state, holder and node all name it.
 */
public final class Link {

    public final Object value;
    public final Object item;
    public final Object data;
    public final Object state;
    public final Object holder;
    public final Object node;

    /**
     * Package-private so only Bucket rewires them; in the pool next links the free nodes and prev
     * is null.
     */
    Link next;
    Link prev;
    final Bucket owner;

    Link(Bucket owner, Object payload) {
        this.owner = owner;
        this.value = payload;
        this.item = payload;
        this.data = payload;
        this.state = payload;
        this.holder = payload;
        this.node = payload;
    }

    public final Link next() {
        return next;
    }

    public final Link getNext() {
        return next;
    }

    /** The next node, or the list's first after the last (a ring walk, 003 commons/indexed/Node). */
    public final Link nextOrHead() {
        // After the last node this gives the list's head again, so a walk can go round the ring.
        return next != null ? next : owner.head;
    }

    /** The node before this one (trellis/TrellisSearch2 pairs each new node with it). */
    public final Link twin() {
        return prev;
    }

    /** The node before this one: trellis/Searcher walks back with it (003 MoveSearch2 getPrev). */
    public final Link getAfter() {
        return prev;
    }

    public final Link prev() {
        return prev;
    }

    public final Link previous() {
        return prev;
    }

    public final Link getPrevious() {
        return prev;
    }

    public final Link getPrev() {
        return prev;
    }

    /** The first node of the list that holds this one. */
    public final Link head() {
        return owner.head;
    }

    /** The last node of the list that holds this one. */
    public final Link tail() {
        return owner.tail;
    }

    /**
     * The point to cut the list back to so that this node is last again: the node after it (the
     * attack task appends its steps after the path's last node, snapshot of it, and cuts them off
     * with Node.restore(snapshot, ...), which removes the given node and all after it).
     */
    public final Link snapshot() {
        return next;
    }

    public final Bucket getOwner() {
        return owner;
    }

    /** Takes this node out of its list and gives it back to the list's pool. */
    public final void remove() {
        owner.release(this);
    }

    /**
     * Same as remove().
     */
    public final void release() {
        owner.release(this);
    }

    @Override
    public final String toString() {
        // String.valueOf gives "null" for a null payload instead of throwing.
        return String.valueOf(value);
    }
}
