/*
 * Implements PathNode on top of a start value, an end value, a reversed flag, a depth and a
 * reusable NodeQueue of Candidate nodes. setLink reinitialises all of these for reuse. The getters
 * map them onto the interface: getIndex returns start, getCount returns end, isFull returns
 * reversed, and getPrimary and getSecondary return the queue's head and tail. equals and hashCode
 * compare start, end and the queue, but not reversed or depth. toString prints a prefix chosen by
 * start, followed by each node's square name with "x" or "-" between them.
 */
package ch.alnono.search.moves;

import ch.alnono.commons.board.Tables;
import ch.alnono.commons.code.SymbolInfo;
import ch.alnono.commons.collections.Node;
import ch.alnono.commons.lookup.DirectionTables;
import ch.alnono.search.model.Candidate;
import ch.alnono.search.model.NodeQueue;
import ch.alnono.search.core.api.model.PathNode;

public final class SearchNode implements PathNode {

    //	=========================================================================
    //	== FIELDS
    //	==
    //	=========================================================================

    private int start;
    private int end;
    private boolean reversed;
    /**
     * The queue is created once and cleared by setLink, so the same NodeQueue object is reused
     * across links.
     */
    private final NodeQueue list = new NodeQueue(30);

    //	=========================================================================
    //	== METHODS
    //	==
    //	=========================================================================

    @Override
	public final void setLink(final int start, final int end, final boolean reversed) {
        this.start = start;
        this.end = end;
        // depth goes back to 0 so a mark from an earlier use does not carry over.
        depth = 0;
        this.reversed = reversed;
        list.clear();
    }

    @Override
	public final boolean isFull() {
        return reversed;
    }

    /**
     * This public field holds the same value that getDepth returns and setMark writes.
     */
    public int			depth;

    @Override
	public final int getDepth() {
        return depth;
    }

    @Override
	public final void setMark(final int mark) {
        depth = mark;
    }

    @Override
    public final int getIndex() {
        return start;
    }


    @Override
    public final int getCount() {
        return end;
    }


    @Override
    public final Node getPrimary() {
        return list.head;
    }


    @Override
    public final Node getSecondary() {
        return list.tail;
    }


    @Override
    public final NodeQueue getHead() {
        return list;
    }

    /**
     * The fields used here are the same ones equals compares. Since they change through setLink, a
     * node's hash changes if it is relinked while it sits in a hashed collection.
     */
    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + end;
        result = prime * result + (list == null ? 0 : list.hashCode());
        result = prime * result + start;
        return result;
    }

    @Override
    public final boolean equals(final Object obj) {
        if (this == obj)
        {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SearchNode other = (SearchNode) obj;
        if (end != other.end) {
            return false;
        }
        if (list == null) {
            if (other.list != null) {
                return false;
            }
        } else if (!list.equals(other.list)) {
            return false;
        }
        if (start != other.start) {
            return false;
        }
        return true;
    }

    @Override
	public final String toString() {
        final StringBuilder out;
        out = new StringBuilder(DirectionTables.positions[0][SymbolInfo.stateCount[start]].prefix);
        // The list must not be empty, because its head is dereferenced at once.
        Node l_it = list.head;

        // each separator is taken from the node that follows it
        while (true) {
            out.append(Tables.squareName(((Candidate) l_it.item).column));
            if ((l_it = l_it.getNext()) == null) {
                return out.toString();
            }
            // For nodes A, B, C where B has rowNext >= 0 and C does not, the output is
            // prefix+A+"x"+B+"-"+C.
            out.append(((Candidate) l_it.item).rowNext >= 0 ? "x" : "-");
        }
    }
}
