/*
 * One element of a RecyclingList. prev and next are package-private links that only the list
 * rewires, and value is created once by the owner's factory and kept while the node is recycled.
 * item and data name the same object as value. Equality and hashing combine the owner list,
 * compared by its contents, with the value.
 */
package ch.alnono.commons.indexed;

import java.io.Serializable;
import java.util.function.Supplier;

public final class Node<T extends Copyable> implements Serializable {

    Node prev;
    Node next;
    public final T value;
    public final T item;
    public final T data;
    /** The list this node belongs to */
    private RecyclingList owner;

    Node(RecyclingList owner, Supplier factory) {

        this.owner = owner;
        // Since T erases to Copyable, this cast checks at run time only that the factory result is
        // Copyable.
        value = (T) factory.get();
        item = value;
        data = value;
    }

    public final boolean isOwnedBy(RecyclingList owner) {
        return this.owner == owner;
    }

    public final Node<T> getNext() {
        return next;
    }
    
    public final Node<T> nextOrHead() {
        // At the tail this wraps to the owner's current head, which allows circular walks.
        return next != null ? next : owner.head;
    }

    public final Node<T> getPrev() {
        return prev;
    }

    public final Node<T> next() {
        return next;
    }

    public final Node<T> previous() {
        return prev;
    }

    public final Node<T> getPrevious() {
        return prev;
    }

    public final void remove() {
        // Hands the node back to its owner, which unlinks it and pushes it onto the free list.
        owner.release(this);
    }

    public final RecyclingList getOwner() {
        return owner;
    }

    
    public final String toString() {
        return value.toString();
    }
    
    
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        // Includes the owner's hash, which depends on the values it holds.
        result = prime * result + owner.hashCode();
        return prime * result + ((value == null) ? 0 : value.hashCode());
    }

    
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Node other = (Node) obj;
        // Owners are compared with RecyclingList.equals, so nodes of two different lists with
        // equal contents can be equal.
        if (!owner.equals(other.owner))
            return false;
        if (value == null) {
            if (other.value == null)
                return true;
            return false;
        }
        return value.equals(other.value);
    }

}
