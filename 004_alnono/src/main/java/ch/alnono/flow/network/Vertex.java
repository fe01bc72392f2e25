/*
 * A vertex on the arrival or departure side of a Candidate, holding lists of OutEdge and InEdge
 * items, per-mode edge masks and flow records. updateEdge is the main path: it finds or creates
 * the edge from this vertex to a target, putting the out half in this vertex's list and the in
 * half in the target's, registering new edges in a LevelTable under one index, marking that index
 * in the target's masks and recording parent indices in the flow records of both ends. connect and
 * linkSource add edge pairs without index or masks, and reset empties the vertex for reuse.
 */
package ch.alnono.flow.network;

import ch.alnono.commons.collections.Item;
import ch.alnono.commons.collections.Node;
import ch.alnono.search.model.Candidate;
import ch.alnono.search.model.EntryList;
import ch.alnono.search.model.FlagList;
import ch.alnono.search.model.LevelTable;
import ch.alnono.search.model.LookupTable;

public class Vertex
implements Item {

    public final Candidate parent;
    public final boolean arrival;
    public final ArcFlows arcFlows;
    public final ArcFlows depFlows;

    /**
     * One 256-bit mask per mode; updateEdge sets bit k in a target's masks[mode] when edge k's
     * flags meet LookupTable.SIZES[mode].
     */
    public final QuadBitSet[] masks;
    public QuadBitSet anyMask;
    private final EntryList inEdges;
    private final FlagList outEdges;
    private int sideIndex;
    /**
     * Link that updateEdge follows when recording the chain from an ideal vertex back to an edge's
     * source.
     */
    public Vertex next;
    public Vertex matched;
    public int index;
    public int order;
    /**
     * A value of -1 marks the vertex as unused in describe and toString; reset sets it to 0.
     */
    public int arcCount;
    public int position;
    public int level;
    public int limit;

    /**
     * Masks and flow sets start empty; limit stays 0 until reset sets it to Integer.MAX_VALUE.
     */
    public Vertex (Candidate parent, boolean arrival) {
        this.arrival = arrival;
        this.sideIndex = this.arrival ? 0 : 1;
        this.parent = parent;

        this.inEdges = new EntryList(40);
        this.outEdges = new FlagList(40);

        this.arcFlows = ArcFlows.newEmpty();
        this.depFlows = ArcFlows.newEmpty();

        this.masks = new QuadBitSet[9];
        for (int pair = 0; pair < 9; pair++) {
            this.masks[pair] = QuadBitSet.newEmpty();
        }
        this.anyMask = QuadBitSet.newEmpty();
    }

    public final void reset () {
        if (this.arrival) {
            this.inEdges.clear();
            this.outEdges.recycle();
        }
        else {
            this.inEdges.recycle();
            this.outEdges.clear();
        }
        // Masks and flow sets are zeroed in place, so the objects built by the constructor are
        // reused.
        this.masks[0].clear();
        this.masks[1].clear();
        this.masks[2].clear();
        this.masks[3].clear();
        this.masks[4].clear();
        this.masks[5].clear();
        this.masks[6].clear();
        this.masks[7].clear();
        this.masks[8].clear();
        this.arcFlows.clear();
        this.depFlows.clear();
        this.anyMask.clear();
        this.arcCount = 0;
        this.limit = Integer.MAX_VALUE;
    }

    public final EntryList getInEdges () { return this.inEdges; }

    public final FlagList getOutEdges () { return this.outEdges; }

    /**
     * Links this vertex to the given one with direction 0. Unlike updateEdge it neither looks for
     * an existing edge nor assigns an index, so the pair is absent from any LevelTable and from
     * the masks.
     */
    public final OutEdge connect (Vertex vertex, int height, int flags) {
        Node outNode = this.outEdges.allocate();
        ((OutEdge) outNode.item).outVertex = vertex;
        ((OutEdge) outNode.item).inVertex = this;
        ((OutEdge) outNode.item).direction = 0;
        ((OutEdge) outNode.item).flags = flags;
        ((OutEdge) outNode.item).heightMark = height;

        Node inNode = vertex.inEdges.allocate();
        ((InEdge) inNode.item).inVertex = this;
        ((InEdge) inNode.item).direction = 0;
        ((InEdge) inNode.item).flags = flags;
        ((InEdge) inNode.item).outVertex = vertex;
        ((InEdge) inNode.item).heightMark = height;
        return (OutEdge) outNode.item;
    }

    public final boolean updateEdge (Vertex target, int height, int flags, int path, int direction, LevelTable table, Vertex ideal) {
        OutEdge outEdge = null;
        final int vertex_Index = target.index;
        final int dir = direction;
        final int idx = vertex_Index;

        // An existing edge matches on the target's index and the same direction, so a vertex pair
        // holds at most one edge per direction through this method.
        for (Node outNode = this.outEdges.head; outNode != null; outNode = outNode.getNext()) {
            if ( (((OutEdge) outNode.item).outVertex.index == idx) && (((OutEdge) outNode.item).direction == dir)) {
                outEdge = (OutEdge) outNode.item;
                break;
            }
        }

        if (outEdge != null) {
            // An existing edge is upgraded only to a strictly greater height with flags keeping
            // every old flag: old 0b0101 with new 0b0111 passes, new 0b0110 fails. Otherwise false
            // is returned and nothing changes.
            if (height > outEdge.heightMark && (outEdge.flags & flags) == outEdge.flags) {
                Node inNode = target.inEdges.head;
                while ( (inNode != null) &&
                    (((InEdge) inNode.item).inVertex != this || ((InEdge) inNode.item).direction != direction) ) {
                        inNode = inNode.getNext();
                    }

                // With an ideal vertex given, the update applies only if the in half's first chain
                // entry is that vertex; an upgrade leaves the table, masks and flow records
                // untouched.
                if (ideal == null || ((InEdge) inNode.item).children[0] == ideal) {
                    ((InEdge) inNode.item).heightMark = height;
                    ((InEdge) inNode.item).flags = flags;
                    outEdge.heightMark = height;
                    outEdge.flags = flags;
                }
                else {
                    return false;
                }
            }
            else {
                return false;
            }

        }
        else {
            Node outNode = this.outEdges.allocate();
            OutEdge newOutEdge = (OutEdge) outNode.item;
            newOutEdge.outVertex = target;
            newOutEdge.inVertex = this;
            newOutEdge.direction = direction;
            newOutEdge.flags = flags;
            newOutEdge.heightMark = height;

            Node inNode = target.inEdges.allocate();
            InEdge inEdge = (InEdge) inNode.item;

            // register both halves of the edge under a shared index in the table
            int edge_Index = ++table.count;
            // table.count is pre-incremented, so after this step it equals the new index, which
            // also picks the bit in the 256-bit masks.
            inEdge.index = edge_Index;
            newOutEdge.index = edge_Index;
            table.edges[edge_Index] = inEdge;
            table.outEdges[edge_Index] = newOutEdge;

            inEdge.inVertex = this;
            inEdge.direction = direction;
            inEdge.flags = flags;
            inEdge.outVertex = target;
            inEdge.heightMark = height;
            // record the vertex chain from the ideal vertex back to the source
            if (ideal != null && inEdge.inVertex.next != ideal) {
                // Example: ideal A with A.next = B and B.next = this gives children [this, A, B,
                // null]. The walk stops only on reaching this vertex, so it must lie on the next
                // chain from the ideal vertex, and the chain plus terminator must fit 30 slots.
                inEdge.children[0] = inEdge.inVertex;
                Vertex next = ideal;
                int level = 1;
                while (next != inEdge.inVertex) {
                    inEdge.children[level++] = next;
                    next = next.next;
                }
                inEdge.children[level] = null;
            }
            else {
                // With no ideal vertex, or when this vertex's next already is the ideal one, the
                // chain holds only the source.
                inEdge.children[0] = inEdge.inVertex;
                inEdge.children[1] = null;
            }

            // Edges of direction 3 get an index and a chain but leave masks and flow records
            // unchanged.
            if (direction != 3) {
                // A shared parent block fills the own flow sets, different blocks the opposite
                // ones; masks are marked the same way either way.
                if (target.parent.block == this.parent.block) {
                    if (this.arrival) {
                        for (int mode = 0; mode <= LookupTable.MAX_INDEX; mode++) {
                            if ((flags & LookupTable.SIZES[mode]) != 0) {
                                target.masks[mode].setBit(inEdge.index);
                            }
                        }
                    } else {
                        for (int mode = 0; mode <= LookupTable.MAX_INDEX; mode++) {
                            if ((flags & LookupTable.SIZES[mode]) != 0) {
                                target.masks[mode].setBit(inEdge.index);
                            }
                        }
                    }
                    
                    // Only flags sharing a bit with path count as flow. Example: the departure
                    // vertex of parent 3 linking to the arrival vertex of parent 5 sets bit 5 in
                    // depFlows.ownArrivals and bit 3 in target.arcFlows.ownDepartures. A long
                    // shift uses the index's low six bits, so index 64 sets the same bit as 0.
                    if ( (flags & path) != 0) {
                        if (target.arrival) {
                            depFlows.ownArrivals.bits |= 1L << target.parent.index;
                        }
                        else {
                            depFlows.ownDepartures.bits |= 1L << target.parent.index;
                        }
                        if (this.arrival) {
                            target.arcFlows.ownArrivals.bits |= 1L << this.parent.index;
                        }
                        else {
                            target.arcFlows.ownDepartures.bits |= 1L << this.parent.index;
                        }
                    }
                }
                else {
                    if (this.arrival) {
                        for (int mode = 0; mode <= LookupTable.MAX_INDEX; mode++) {
                            if ((flags & LookupTable.SIZES[mode]) != 0) {
                                target.masks[mode].setBit(inEdge.index);
                            }
                        }
                    }
                    else {
                        for (int mode = 0; mode <= LookupTable.MAX_INDEX; mode++) {
                            if ((flags & LookupTable.SIZES[mode]) != 0) {
                                target.masks[mode].setBit(inEdge.index);
                            }
                        }
                    }
                    // Same recording as for one block, into the opposite sets.
                    if ( (flags & path) != 0) {
                        if (target.arrival) {
                            depFlows.oppArrivals.bits |= 1L << target.parent.index;
                        }
                        else {
                            depFlows.oppDepartures.bits |= 1L << target.parent.index;
                        }
                        if (this.arrival) {
                            target.arcFlows.oppArrivals.bits |= 1L << this.parent.index;
                        }
                        else {
                            target.arcFlows.oppDepartures.bits |= 1L << this.parent.index;
                        }
                    }

                }
            }
        }
        // Reached for a new edge or a successful upgrade.
        return true;
    }

    /**
     * Adds an edge pair of height 2 and flags 1911, the value the edge toString methods leave
     * unprinted; like connect it assigns no index. The arrival check is an assert, active only
     * when assertions are enabled.
     */
    public final void linkSource (Vertex vertex) {
        assert this.arrival;

        Node outNode = this.outEdges.allocate();
        ((OutEdge) outNode.item).heightMark = 2;
        ((OutEdge) outNode.item).outVertex = vertex;
        ((OutEdge) outNode.item).inVertex = this;
        ((OutEdge) outNode.item).direction = 0;
        ((OutEdge) outNode.item).flags = 1911;

        Node inNode = vertex.inEdges.allocate();
        ((InEdge) inNode.item).heightMark = 2;
        ((InEdge) inNode.item).inVertex = this;
        ((InEdge) inNode.item).direction = 0;
        ((InEdge) inNode.item).outVertex = vertex;
        ((InEdge) inNode.item).flags = 1911;
    }

    public final String describe () {
        // Unlike toString it omits the parent's key, giving for example Arr[4](E: 2, L: 7).
        return (this.arrival ? "Arr" : "Dep") + (this.arcCount == -1 ? " = UNUSED" : "[" + this.index + "](E: " + this.arcCount + ", L: " + this.limit + ")");
    }

    @Override
    public String toString () {
        return (this.arcCount == -1 ? "UNUSED" : this.parent.describeKey() + (this.arrival ? ".arr" : ".dep") + "[" + this.index + "](E: " + this.arcCount + ", L: " + this.limit + ")");
    }

    @Override
    public final void accept (Item i) {
        Vertex i_Cast = (Vertex) i;
    }
}
