/*
 * A doubly linked list whose nodes are all allocated up front. The constructor chains capacity
 * nodes into a free list linked through next; acquire and the insert methods take from it, and
 * release, replace, truncate, clear and dropSecond give nodes back. The list allocates no node
 * after construction, so taking from an empty free list throws NullPointerException. With
 * assertions enabled, each change is followed by a check that every next link has a matching prev.
 */
package ch.alnono.commons.indexed;

import java.io.Serializable;
import java.util.function.Supplier;

public class RecyclingList implements Serializable {
    protected final int capacity;
    private Supplier factory;
    public Node head;
    public Node tail;
    private Node free;

    /**
     * Builds the free list by prepending, so the last node created ends up first in free.
     */
    public RecyclingList(final int capacity, Supplier nodeValueFactory) {
        this.capacity = capacity;
        this.factory = nodeValueFactory;
        Node next = null;
        for (int i = 0; i < capacity; i++) {
            Node node = new Node(this, factory);
            node.next = next;
            next = node;
        }
        this.free = next;
    }

    /**
     * Pops the first free node and links it as the new tail.
     */
    public final Node acquire() {
        Node result = free;
        free = result.next;

        if (tail == null) {
            head = result;
            result.prev = null;
        } else {
            tail.next = result;
            result.prev = tail;
        }
        result.next = null;
        tail = result;

        assert checkInvariant();
        return result;
    }

    /**
     * Unlinks n and pushes it onto the free list; n.prev is left as it was, and the next acquire
     * or insert overwrites it.
     */
    public final void release(final Node n) {
        assert n.isOwnedBy(this);

        if (n.next != null) {
            n.next.prev = n.prev;
        } else {
            // n.prev must equal tail
            tail = n.prev;
        }

        if (n.prev != null) {
            n.prev.next = n.next;
        } else {
            // we dropped head
            head = n.next;
        }

        n.next = free;
        free = n;

        assert checkInvariant();
    }

    /*** releases the nodes from n1 up to and including n2 */
    public final void replace(Node n1, Node n2) {
        assert (n1.isOwnedBy(this) && n2.isOwnedBy(this));

        // n1 must be n2 or come before it; the run n1..n2 keeps its own next links and is spliced
        // onto the free list whole by pointing n2.next at the old free head.
        if (n1 == head) {
            head = n2.next;
            if (head != null) {
                head.prev = null;
            }
            if (n2 == tail) {
                tail = null;
            }
        } else {
            assert n1.prev != null;

            n1.prev.next = n2.next;
            if (n2 == tail) {
                tail = n1.prev;
            } else {
                n2.next.prev = n1.prev;
            }
        }
        n2.next = free;
        free = n1;

        assert checkInvariant();
    }

    /**
     * Moves the whole chain onto the free list in constant time by linking the old tail to the old
     * free head.
     */
    public final void clear() {
        if (head != null) {
            Node tmp = head;
            Node tmp2 = tail;
            head = null;
            tail = null;
            tmp2.next = free;
            free = tmp;

            assert checkInvariant();
        }
    }

    /**
     * Releases last and every node after it; oldTail.next joins that run to the free list.
     */
    public final void truncate(Node last) {
        assert last.isOwnedBy(this);
        Node oldTail = tail;
        if (last == head) {
            head = null;
            tail = null;
        } else {
            tail = last.prev;
            tail.next = null;
        }
        oldTail.next = free;
        free = last;
        assert checkInvariant();
    }

    /**
     * Keeps only the head and frees the rest; a list with zero or one node is left as is.
     */
    public final void dropSecond() {
        if (head == null || head.next == null) {
            return;
        }

        Node tempHead = head.next;
        Node tempTail = tail;
        head.next = null;
        tail = head;
        tempTail.next = free;
        free = tempHead;
        assert checkInvariant();
    }

    /**
     * Takes a free node and links it right after insertAt, moving tail when insertAt was the last
     * node.
     */
    public final Node insertAfter(Node insertAt) {
        assert insertAt.isOwnedBy(this);
        Node result = free;
        free = result.next;
        result.prev = insertAt;
        result.next = insertAt.next;
        if (insertAt.next != null) {
            insertAt.next.prev = result;
        }
        insertAt.next = result;
        if (tail == insertAt) {
            tail = result;
        }
        assert checkInvariant();
        return result;
    }

    public final Node insertBefore(Node insertBefore) {
        assert insertBefore.isOwnedBy(this);
        Node result = free;
        free = result.next;
        result.next = insertBefore;
        result.prev = insertBefore.prev;
        if (insertBefore.prev != null) {
            insertBefore.prev.next = result;
        }
        insertBefore.prev = result;
        if (head == insertBefore) {
            head = result;
        }
        assert checkInvariant();
        return result;
    }

    /**
     * Links a node that is already off the list, such as one from removeTail, at the end without
     * touching the free list; when the list is empty, its prev and next stay unchanged.
     */
    public final void append3(Node existingNode) {
        assert existingNode.isOwnedBy(this);
        if (tail == null) {
            head = existingNode;
        } else {
            tail.next = existingNode;
            existingNode.prev = tail;
            existingNode.next = null;
        }
        tail = existingNode;
        assert checkInvariant();
    }

    /**
     * Detaches the tail without returning it to the free list, so the caller holds it, for example
     * to relink it with append3; on an empty list, tail.prev throws NullPointerException.
     */
    public final Node removeTail() {
        Node result = tail;
        if (tail.prev != null) {
            tail = tail.prev;
            tail.next = null;
        } else {
            tail = null;
            head = null;
        }
        result.prev = null;
        assert checkInvariant();
        return result;
    }

    /**
     * Walks i links from head: i equal to size() returns null, and a larger i throws
     * NullPointerException.
     */
    public final Node nodeAt(int i) {
        Node n = head;
        for (int j = 0; j < i; j++) {
            n = n.next;
        }
        return n;
    }

    public final boolean isEmpty() {
        return head == null;
    }

    /**
     * Counts by walking the chain, so each call takes time proportional to the length.
     */
    public final int size() {
        if (head == null) {
            return 0;
        } else {
            int result = 0;
            Node n = head;
            do {
                result++;
            } while ((n = n.next) != null);
            return result;
        }
    }

    /**
     * Verifies only that every next link has a matching prev; head, tail and the free list are not
     * checked.
     */
    private boolean checkInvariant() {
        if (head == null) return true;
        Node n = head;
        do {
            if (n.next != null) {
                if (n.next.prev != n) return false;
            }
            n = n.next;
        } while (n != null);
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes the values in order, matching what equals compares.
        for (Node n = head; n != null; n = n.next) {
            result = prime * result + n.value.hashCode();
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares values pairwise in order and requires equal length; capacity and factory are
        // ignored.
        if (obj == this) return true;
        if (!(obj instanceof RecyclingList)) return false;
        final RecyclingList other = (RecyclingList) obj;
        Node thisNode = this.head;
        Node objNode = other.head;

        if (thisNode == null && objNode == null)
            return true;

        if (thisNode == null || objNode == null)
            return false;

        // iterate over both
        if (!objNode.value.equals(thisNode.value)) {
            return false;
        }

        while (thisNode.next != null && objNode.next != null) {
            thisNode = thisNode.getNext();
            objNode = objNode.getNext();
            if (objNode == null ? thisNode != null : !objNode.value.equals(thisNode.value))
                return false;
        }

        if (thisNode.next != null || objNode.next != null)
            return false;

        return true;
    }

    /**
     * Builds a fresh list with the same capacity and factory through createEmpty, then copies each
     * value into a new node with copyTo, so the copy shares no value objects with this list.
     */
    public RecyclingList copy() {

        RecyclingList result = createEmpty();

        if (head != null) {
            Node src = head;
            Node dst = result.acquire();
            src.value.copyTo(dst.value);
            while (src.next != null) {
                src = src.next;
                dst = result.insertAfter(dst);
                src.value.copyTo(dst.value);
            }
        }

        return result;
    }

    /**
     * Subclasses can override this so that copy returns their own type.
     */
    protected RecyclingList createEmpty() {

        return new RecyclingList(this.capacity, this.factory);
    }

    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder("HLL [");

        Node n = head;
        while (n != null) {
            // "HLL [" has five characters, so a separator is written before each element after the
            // first.
            if (builder.length() > 5) {
                builder.append(", ");
            }
            builder.append(n.value);
            n = n.next;
        }
        builder.append("]");

        return builder.toString();
    }

}
