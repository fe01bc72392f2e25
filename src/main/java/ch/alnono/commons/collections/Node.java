/*
 * Links one pre-built item into the NodeList that created it. The list makes every Node up front,
 * each with a fresh item from its supplier, and sets prev and next as it moves nodes between its
 * live chain and its free chain.
 */
package ch.alnono.commons.collections;

import java.io.Serializable;
import java.util.function.Supplier;

@SuppressWarnings("serial")
public final class Node implements Serializable {

	private NodeList list;
	public final Item item;
	Node prev;
	Node next;

	@SuppressWarnings("rawtypes")
	Node(NodeList list_, Supplier supplier) {
		list = list_;
		// The item is made once and stays with the node across release and reacquire.
		item = (Item) supplier.get();
	}

	public final boolean isOwnedBy(NodeList b) {
		return this.list == b;
	}

	public final Node getNext() {
		return next;
	}

	/**
	 * Wraps from the tail back to the list head.
	 */
	public final Node nextCircular() {
		return next == null ? list.head : next;
	}

	public final Node getPrev() {
		return prev;
	}

	public final void release() {
		list.release(this);
	}

	public final NodeList getList() {
		return list;
	}

	@Override
	public final String toString() {
		return item.toString();
	}

	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + list.hashCode();
		result = prime * result + ((item == null) ? 0 : item.hashCode());
		return result;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Node other = (Node) obj;
		if (!list.equals(other.list))
			return false;
		if (item == null) {
			if (other.item != null) {
				return false;
			}
		} else if (!item.equals(other.item))
			return false;
		return true;
	}

}
