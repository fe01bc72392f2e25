package ch.alnono.commons.lists;

import ch.alnono.commons.indexed.Copyable;

import java.util.function.Supplier;

/**
 * A doubly linked list whose nodes come from a pool of recycled {@link Link}s. Each node carries a
 * payload made by the factory; a released node keeps its payload for its next use.
 */
public class Bucket {

    protected final int capacity;
    private final Supplier<?> factory;
    public Link head;
    public Link tail;
    /** Other names of head and tail, kept equal to them. */
    public Link first;
    public Link last;
    public Link link;
    private Link free;
    /**
     * Counts nodes in the list, not in the pool; take and give adjust it too.
     */
    private int size;

    public Bucket(int capacity, Supplier<?> factory) {
        this.capacity = capacity;
        this.factory = factory;
        // These are only the starting nodes; obtainLink makes more when the pool runs out.
        for (int i = 0; i < capacity; i++) {
            Link l = new Link(this, factory.get());
            l.next = free;
            free = l;
        }
    }

    private Link obtainLink() {
        Link l = free;
        // An empty pool makes a new node instead of failing, so capacity never limits the list.
        if (l == null) {
            l = new Link(this, factory.get());
        } else {
            free = l.next;
        }
        // Clears the pool link and any stale prev before the node is linked in.
        l.next = null;
        l.prev = null;
        size++;
        return l;
    }

    /**
     * Every change to head or tail must end with this call, or first, last and link go stale.
     */
    private void sync() {
        first = head;
        last = tail;
        link = tail;
    }

    private void giveBack(Link l) {
        l.prev = null;
        l.next = free;
        free = l;
        size--;
    }

    /** Appends a node at the end and returns it. */
    public final Link acquire() {
        Link l = obtainLink();
        if (tail == null) {
            head = l;
        } else {
            tail.next = l;
            l.prev = tail;
        }
        tail = l;
        sync();
        return l;
    }

    /** Inserts a node after the given one (at the front when it is null) and returns it. */
    public final Link insertAfter(Link at) {
        if (at == null) {
            return insertBefore(head);
        }
        Link l = obtainLink();
        l.prev = at;
        l.next = at.next;
        if (at.next != null) {
            at.next.prev = l;
        } else {
            tail = l;
        }
        at.next = l;
        sync();
        return l;
    }

    /** Inserts a node before the given one (at the end when it is null) and returns it. */
    public final Link insertBefore(Link at) {
        if (at == null) {
            return acquire();
        }
        Link l = obtainLink();
        l.next = at;
        l.prev = at.prev;
        if (at.prev != null) {
            at.prev.next = l;
        } else {
            head = l;
        }
        at.prev = l;
        sync();
        return l;
    }

    /** Takes one node out of the list. */
    public final void release(Link l) {
        if (l.next != null) {
            l.next.prev = l.prev;
        } else {
            tail = l.prev;
        }
        if (l.prev != null) {
            l.prev.next = l.next;
        } else {
            head = l.next;
        }
        // giveBack comes after the unlinking because it overwrites l.prev and l.next.
        giveBack(l);
        sync();
    }

    /** Takes the nodes from first to last (both included) out of the list. */
    public final void removeRange(Link first, Link last) {
        // before and after are read first because giveBack overwrites the links of every freed
        // node.
        Link before = first.prev;
        Link after = last.next;
        if (before != null) {
            before.next = after;
        } else {
            head = after;
        }
        if (after != null) {
            after.prev = before;
        } else {
            tail = before;
        }
        Link l = first;
        while (true) {
            // Saved before giveBack points l.next into the pool.
            Link n = l.next;
            giveBack(l);
            if (l == last) {
                break;
            }
            l = n;
        }
        sync();
    }

    /** Takes the given node and all nodes after it out of the list. */
    public final void truncate(Link from) {
        removeRange(from, tail);
    }

    /** Empties the list. */
    public final void clear() {
        if (head != null) {
            // The guard keeps removeRange from being called with a null first.
            removeRange(head, tail);
        }
    }

    public final int size() {
        return size;
    }

    /** Empties the list. */
    public final void reset() {
        clear();
    }

    /** Appends a node at the end and returns it. */
    public final Link add() {
        return acquire();
    }

    /** Appends a node at the end and returns it. */
    public final Link next() {
        return acquire();
    }

    /** The payload of the i-th node. */
    public final Object get(int i) {
        Link l = head;
        // An i at or beyond size throws NullPointerException; a negative i returns the head's
        // payload.
        while (i-- > 0) {
            l = l.next;
        }
        return l.value;
    }

    /**
     * Puts a node taken with poll() back at the front (give): its one caller, the assassin search,
     * hands the pending entry back after its search as 003 Assassin inserts it again.
     */
    public final void recycle(Link l) {
        give(l);
    }

    /** Takes the first node out of the list without giving it back to the pool; null if empty. */
    public final Link take() {
        Link l = head;
        if (l != null) {
            head = l.next;
            if (head != null) {
                head.prev = null;
            } else {
                tail = null;
            }
            l.next = null;
            // size drops though the node is not put in the pool; give counts it back.
            size--;
            sync();
        }
        return l;
    }

    public final Link poll() {
        return take();
    }

    /** Puts a node taken with take() back at the front. */
    public final void give(Link l) {
        l.prev = null;
        l.next = head;
        if (head != null) {
            head.prev = l;
        } else {
            tail = l;
        }
        head = l;
        size++;
        sync();
    }

    public final boolean isEmpty() {
        return head == null;
    }

    /** Other name of acquire. */
    public final Link obtain() {
        return acquire();
    }

    /** Other name of isEmpty: nothing is pending in the list. */
    public final boolean isResolved() {
        return head == null;
    }

    public final Link first() {
        return head;
    }

    public final Link last() {
        return tail;
    }

    /** Makes this list hold copies of the payloads of the other list. */
    public final void copyFrom(Bucket other) {
        // clear returns the old nodes to the pool, so the acquires below reuse them and their
        // payloads.
        clear();
        for (Link l = other.head; l != null; l = l.next) {
            // Payloads must be Copyable, or the cast throws ClassCastException.
            Link c = acquire();
            ((Copyable) l.value).copyTo((Copyable) c.value);
        }
    }

    @Override
    public final int hashCode() {
        // Walks the payloads in the same order as equals; a null payload adds 0.
        int result = 1;
        for (Link l = head; l != null; l = l.next) {
            result = 31 * result + (l.value == null ? 0 : l.value.hashCode());
        }
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Link a = head;
        Link b = ((Bucket) obj).head;
        while (a != null && b != null) {
            if (a.value == null ? b.value != null : !a.value.equals(b.value)) {
                return false;
            }
            a = a.next;
            b = b.next;
        }
        // Lists of different length are unequal: only one of them has nodes left.
        return a == null && b == null;
    }

    @Override
    public final String toString() {
        StringBuilder b = new StringBuilder("[");
        for (Link l = head; l != null; l = l.next) {
            if (l != head) {
                b.append(", ");
            }
            b.append(l.value);
        }
        return b.append(']').toString();
    }
}
