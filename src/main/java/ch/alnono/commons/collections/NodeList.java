/*
 * Keeps a doubly linked live list beside a free chain of nodes made in the constructor, so acquire
 * and the insert methods take nodes from the free chain and release, remove, removeRange, rotate
 * and clear put them back without allocating. Callers must stay within capacity, because an empty
 * free chain makes acquire and the inserts throw NullPointerException. Each mutator ends by
 * asserting that every next link has a matching prev link.
 */
package ch.alnono.commons.collections;

import java.io.Serializable;
import java.util.function.Supplier;

@SuppressWarnings("serial")
public class NodeList implements Serializable {

  protected final int capacity;
  public Node head;
  public Node tail;
  /**
   * Linked only through next; prev fields of free nodes keep their old values.
   */
  private Node free;
  private Supplier factory;

  /**
   * Pushes each new node onto the front of the free chain, so the last node made becomes the free
   * head and the live list starts empty.
   */
  public NodeList(int capacity, Supplier supplier) {
    super();
    this.capacity = capacity;
    factory = supplier;

    Node h = null;
    for (int i = 0; i < capacity; i++) {
      Node n = new Node(this, factory);
      n.next = h;
      h = n;
    }
    free = h;
  }

  /**
   * Takes the free head and appends it. On an empty list, head and tail both become that node,
   * with prev and next null.
   */
  public final Node acquire() {
    Node n = free;

    free = n.next;

    if (tail == null) {
      head = n;
      n.prev = null;
    } else {
      tail.next = n;
      n.prev = tail;
    }

    n.next = null;
    tail = n;
    assert checkInvariants();
    return n;
  }

  /**
   * n must be in the live chain. Neighbours are relinked, head or tail move when n was at an end,
   * then n is pushed onto the free chain.
   */
  public final void release(Node n) {
    assert n.isOwnedBy(this);

    if (n.next != null) {
      n.next.prev = n.prev;
    } else {
      tail = n.prev;
    }

    if (n.prev != null) {
      n.prev.next = n.next;
    } else {
      head = n.next;
    }

    n.next = free;
    free = n;
    assert checkInvariants();
  }

  /**
   * first must be live and not after last. The segment keeps its inner next links, so linking last
   * to the old free head frees it all at once.
   */
  public final void removeRange(Node firstToRemove, Node lastToRemove) {
    assert firstToRemove.isOwnedBy(this) && lastToRemove.isOwnedBy(this);

    if (firstToRemove == head) {
      head = lastToRemove.next;
      if (head != null) {
        head.prev = null;
      }
      // head already became null here, so tail must be cleared too.
      if (lastToRemove == tail) {
        tail = null;
      }
    } else {
      assert firstToRemove.prev != null;
      firstToRemove.prev.next = lastToRemove.next;
      if (lastToRemove == tail) {
        tail = firstToRemove.prev;
      } else {
        lastToRemove.next.prev = firstToRemove.prev;
      }
    }
    lastToRemove.next = free;
    free = firstToRemove;

    assert checkInvariants();
  }


  /**
   * Walks i links from head: i equal to size returns null, and a larger i throws
   * NullPointerException.
   */
  public final Node nodeAt(int i) {
   Node n = head;
    int j=0;
    while (j<i) {
        j++;
      n=n.next;
    }
    return n;
  }

  /**
   * The live chain is still linked through next, so joining its tail to the free chain frees every
   * node in constant time.
   */
  public final void clear() {
    if (head != null) {
      Node head_ = head;
      Node tail_ = tail;
      head = null;
      tail = null;
      tail_.next = free;
      free = head_;
      assert checkInvariants();
    }
  }

  /**
   * Releases n and every node after it.
   */
  public final void remove(Node n) {
    assert n.isOwnedBy(this);

    // The old tail ends the freed segment n..tail and must be saved before tail moves.
    Node tail_ = tail;

    if (n == head) {
      head = null;
      tail = null;
    } else {
      assert n.prev != null;
      tail = n.prev;
      tail.next = null;
    }

    tail_.next = free;
    free = n;
    assert checkInvariants();
  }

  /**
   * Releases every node after the head.
   */
  public final void rotate() {
    // Does nothing for zero or one node; otherwise the head stays and becomes the tail.
    if (head != null && head.next != null) {
      Node headNext = head.next;
      Node tail_ = tail;
      head.next = null;
      tail = head;
      tail_.next = free;
      free = headNext;
      assert checkInvariants();
    }
  }

  /**
   * Links a free node right after live node n and moves tail if n was the tail.
   */
  public final Node insertAfter(Node n) {
    assert n.isOwnedBy(this);
    Node n_ = free;

    free = n_.next;

    n_.prev = n;
    n_.next = n.next;
    if (n.next != null) {
      n.next.prev = n_;
    }
    n.next = n_;

    if (tail == n) {
      tail = n_;
    }
    assert checkInvariants();
    return n_;
  }

  /**
   * The list must not be empty. The tail is unlinked and returned without going to the free chain,
   * so the caller holds it, for example to pass back to append.
   */
  public final Node removeLast() {
    Node tail_ = tail;
    if (tail.prev != null) {
      tail = tail.prev;
      tail.next = null;
    } else {
      tail = null;
      head = null;
    }
    tail_.prev = null;
    assert checkInvariants();
    return tail_;
  }

  /**
   * Like insertAfter, but links before n and moves head if n was the head.
   */
  public final Node insertBefore(Node n) {
    assert n.isOwnedBy(this);
    Node n_ = free;

    free = n_.next;

    n_.next = n;
    n_.prev = n.prev;
    if (n.prev != null) {
      n.prev.next = n_;
    }
    n.prev = n_;

    if (head == n) {
      head = n_;
    }
    assert checkInvariants();
    return n_;

  }

  /**
   * When the list is empty, n's own links are not reset, so n should arrive with null prev and
   * next, as removeLast leaves it.
   */
  public final void append(Node n) {
	    assert n.isOwnedBy(this);

	    if (tail == null) {
	      head = n;
	      tail = n;
	    } else {
	      tail.next = n;
	      n.prev=tail;
	      n.next=null;
	      tail = n;
	    }
	    assert checkInvariants();
	  }

  
  public final boolean isEmpty() {
    return head == null;
  }

  /**
   * Cost grows with length, because it walks every next link.
   */
  public final int size() {
    int i = 0;
    if (head == null) {
      return 0;
    } else {
      Node n = head;
      do {
        i++;
        n = n.next;
      } while (n != null);
    }
    return i;
  }

  /**
   * The copy has its own pool of the same capacity. For each node in order, the source item's
   * accept is called with the matching new item.
   */
  public NodeList copy() {
    NodeList l = newEmpty();
    Node n0;
    if ((n0= this.head) != null) {
      Node n1 = l.acquire();
      n0.item.accept(n1.item);
      while (n0.next != null) {
        n0 = n0.next;
        n1 = l.insertAfter(n1);
        n0.item.accept(n1.item);
      }
    }
    return l;
  }

  /**
   * Lets a subclass have copy return an empty list of its own type.
   */
  protected NodeList newEmpty() {
    return new NodeList(this.capacity, factory);
  }

  /**
   * Checks only the next/prev pairing, not head, tail or the free chain.
   */
  private boolean checkInvariants() {
    if (head == null) {
      return true;
    }
    Node n = head;
    do {
      if (n.next != null && n.next.prev != n) {
        return false;
      }
    } while ((n = n.next) != null);
    return true;
  }

  /**
   * Hashes the items in list order, matching equals.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    for (Node n = head; n != null; n = n.next) {
      result = prime * result + n.item.hashCode();
    }
    return result;
  }

  /**
   * Lists are equal when they have the same length and equal items in order; capacity and free
   * nodes do not count.
   */
  @Override
  public boolean equals(Object obj) {
if (obj ==this) return true; 
if (!(obj instanceof NodeList)) return false;
    NodeList l2=(NodeList)obj;
    Node n1 = this.head;
    Node n2 = l2.head;

    if (n1 == null && n2 == null) {
      return true;
    }

    if (n1 == null || n2 == null) {
      return false;
    }

    if (!n2.item.equals(n1.item)) {
      return false;
    }

    {
      while (n1.next != null && n2.next != null) {
        n1 = n1.getNext();
        n2 = n2.getNext();
        if (n2 == null ? n1 != null : !n2.item.equals(n1.item)) {
          return false;
        }
      }
      // The loop stops at the end of either list, so both must end here for the lengths to match.
      if (n1.next == null && n2.next == null) {
        return true;
      }
    }

    return false;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("HLL [");
    Node n = head;
    while (n != null) {
      if (sb.length() > 5) {
        sb.append(", ");
      }
      sb.append(n.item);
      n = n.next;
    }
    sb.append("]");
    return sb.toString();
  }

}
