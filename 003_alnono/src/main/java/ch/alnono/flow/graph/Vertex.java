package ch.alnono.flow.graph;

import ch.alnono.commons.indexed.Copyable;
import ch.alnono.commons.indexed.Node;
import ch.alnono.solver.graph.BackwardEdgeList;
import ch.alnono.solver.graph.ForwardEdgeList;
import ch.alnono.solver.graph.LevelTable;
import ch.alnono.solver.graph.PatternTables;
import ch.alnono.solver.graph.SppNode;

/**
 * One side, arrival or departure, of a node, with pooled in and out edges and arc bit sets.
 */
public class Vertex implements Copyable {

    public final SppNode node;

    public final boolean arrival;

    private int sideOffset;

    public int index;

    public Vertex next;

    public Vertex predecessor;

    public Vertex pending;

    public int edgeCount;

    private final ForwardEdgeList inEdgePool;

    private final BackwardEdgeList outEdgePool;

    public final ArcSets ownMarks;
    public final ArcSets neighborMarks;

    // One arc set per block size, indexed like PatternTables.blockSizes.
    public final BitSet192[] typeMasks;

    public final BitSet192 reached;

    public int level;

    public int marker;

    public int phase;

    public int rank;

    public final BitSet256 excluded;
    public final BitSet256 included;
    public final BitSet256 blocked;
    public final BitSet256 candidates;

    public Vertex(final SppNode node, final boolean arrival) {
        this.arrival = arrival;
        this.sideOffset = arrival ? 0 : 1;
        this.node = node;
        this.inEdgePool = new ForwardEdgeList(40);
        this.outEdgePool = new BackwardEdgeList(40);
        this.ownMarks = ArcSets.create();
        this.neighborMarks = ArcSets.create();
        this.typeMasks = new BitSet192[9];
        for (int i = 0; i < this.typeMasks.length; i++) {
            this.typeMasks[i] = BitSet192.create();
        }
        this.reached = BitSet192.create();
        this.excluded = BitSet256.create();
        this.included = BitSet256.create();
        this.blocked = BitSet256.create();
        this.candidates = BitSet256.create();
    }

    /**
     * Arrival vertices drop all in-edges but only trim their out-edge pool, and departure vertices
     * the other way round.
     */
    public final void reset() {
        if (this.arrival) {
            this.inEdgePool.clear();
            this.outEdgePool.dropSecond();
        } else {
            this.inEdgePool.dropSecond();
            this.outEdgePool.clear();
        }
        this.typeMasks[0].clear();
        this.typeMasks[1].clear();
        this.typeMasks[2].clear();
        this.typeMasks[3].clear();
        this.typeMasks[4].clear();
        this.typeMasks[5].clear();
        this.typeMasks[6].clear();
        this.typeMasks[7].clear();
        this.typeMasks[8].clear();
        this.ownMarks.clear();
        this.neighborMarks.clear();
        this.reached.clear();
        this.edgeCount = 0;
        // MAX_VALUE marks the level as not yet assigned.
        this.level = Integer.MAX_VALUE;
        this.pending = null;
        this.clearSets();
    }

    public final void clearSets() {
        this.excluded.clear();
        this.included.clear();
        this.blocked.clear();
        this.candidates.clear();
    }

    public final ForwardEdgeList getInEdgePool() {
        return this.inEdgePool;
    }

    public final BackwardEdgeList getOutEdgePool() {
        return this.outEdgePool;
    }

    /**
     * Builds the out-edge here and its in-edge twin on the target; neither gets an arc index or
     * level-table entry.
     */
    public final OutEdge connect(Vertex outVertex, final int matchMark, final int mask) {
        final Node newOutEdge = this.outEdgePool.acquire();
        ((OutEdge) newOutEdge.value).outVertex = outVertex;
        ((OutEdge) newOutEdge.value).owner = this;
        ((OutEdge) newOutEdge.value).kind = 1;
        ((OutEdge) newOutEdge.value).mask = mask;
        ((OutEdge) newOutEdge.value).matchMark = matchMark;

        final Node newInEdge = outVertex.inEdgePool.acquire();
        ((InEdge) newInEdge.value).inVertex = this;
        ((InEdge) newInEdge.value).kind = 1;
        ((InEdge) newInEdge.value).mask = mask;
        ((InEdge) newInEdge.value).outVertex = outVertex;
        ((InEdge) newInEdge.value).matchMark = matchMark;

        return (OutEdge) newOutEdge.value;
    }

    /**
     * Linear scan by target index; returns null when there is no arc to that vertex.
     */
    public final OutEdge findOutEdge(final int outVertexIndex) {
        Node current;
        for (current = this.outEdgePool.head; current != null
                && ((OutEdge) current.value).outVertex.index != outVertexIndex; current = current.getNext()) {
        }
        return current != null ? (OutEdge) current.value : null;
    }

    /**
     * Only for arrival vertices; uses mark 2 and mask 1911, and like connect it adds no arc index.
     */
    public final void connectFixed(Vertex outVertex) {
        assert this.arrival;
        final Node newOutEdge = this.outEdgePool.acquire();
        ((OutEdge) newOutEdge.value).matchMark = 2;
        ((OutEdge) newOutEdge.value).outVertex = outVertex;
        ((OutEdge) newOutEdge.value).owner = this;
        ((OutEdge) newOutEdge.value).kind = 1;
        ((OutEdge) newOutEdge.value).mask = 1911;

        final Node newInEdge = outVertex.inEdgePool.acquire();
        ((InEdge) newInEdge.value).matchMark = 2;
        ((InEdge) newInEdge.value).inVertex = this;
        ((InEdge) newInEdge.value).kind = 1;
        ((InEdge) newInEdge.value).outVertex = outVertex;
        ((InEdge) newInEdge.value).mask = 1911;
    }

    /**
     * Returns true when a new arc is added or an existing one is upgraded, and false when only
     * kind is merged in.
     */
    public final boolean addOrUpdateArc(final Vertex outVertex, final int matchMark, int mask,
                                        final int bestMask, final int kind,
                                        final LevelTable levelTable, Vertex gravityHead) {
        final OutEdge existing = this.findOutEdge(outVertex.index);
        if (existing != null) {
            // Upgrade only if the new mark is higher and the new mask keeps every bit of the old
            // one.
            if (matchMark > existing.matchMark && (existing.mask & mask) == existing.mask) {
                Node inEdge;
                for (inEdge = outVertex.inEdgePool.head; inEdge != null; inEdge = inEdge.getNext()) {
                    if (((InEdge) inEdge.value).inVertex == this) {
                        break;
                    }
                }
                // The in-edge twin is taken to exist; with a gravity head the upgrade applies only
                // if its path starts at the same head.
                if (gravityHead == null || ((InEdge) inEdge.value).vertices[0] == gravityHead) {
                    ((InEdge) inEdge.value).matchMark = matchMark;
                    ((InEdge) inEdge.value).mask = mask;
                    existing.matchMark = matchMark;
                    existing.mask = mask;
                    final OutEdge newOutEdge = existing;
                    newOutEdge.kind |= kind;
                    return true;
                }
            }
            existing.kind |= kind;
            return false;
        }

        final OutEdge newOutEdge;
        final Node outEdgeNode;
        (newOutEdge = (OutEdge) (outEdgeNode = this.outEdgePool.acquire()).value).outVertex = outVertex;
        newOutEdge.owner = this;
        newOutEdge.kind = kind;
        newOutEdge.mask = mask;
        newOutEdge.matchMark = matchMark;

        final Node inEdgeNode;
        final InEdge newInEdge = ((InEdge) (inEdgeNode = outVertex.inEdgePool.acquire()).value);
        // Arc indices start at 1; at 192 or more they no longer fit the 192-bit type masks.
        int arcIndex = ++levelTable.count;
        newOutEdge.index = arcIndex;
        newInEdge.index = arcIndex;
        levelTable.forwardEdges[arcIndex] = newInEdge;
        levelTable.backwardEdges[arcIndex] = newOutEdge;
        newInEdge.inVertex = this;
        newInEdge.kind = kind;
        newInEdge.mask = mask;
        newInEdge.outVertex = outVertex;
        newInEdge.matchMark = matchMark;

        // Records the path this, gravityHead and onward along next until it returns to this;
        // without a head, or when this links straight to the head, the path is just this.
        if (gravityHead != null && newInEdge.inVertex.next != gravityHead) {
            newInEdge.vertices[0] = newInEdge.inVertex;
            int pathIndex = 1;

            Vertex current;
            for (current = gravityHead; current != null && current != newInEdge.inVertex; current = current.next) {
                newInEdge.vertices[pathIndex++] = current;
            }
            newInEdge.vertices[pathIndex] = null;
        } else {
            newInEdge.vertices[0] = newInEdge.inVertex;
            newInEdge.vertices[1] = null;
        }

        // Arcs with kind bit 1024 get no type-mask or neighbor-mark bits.
        if ((kind & 1024) == 0) {
            int j;
            if (outVertex.node.level == this.node.level) {
                if (this.arrival) {
                    for (j = 0; j <= PatternTables.maxBlockIndex; j++) {
                        if ((mask & PatternTables.blockSizes[j]) != 0) {
                            outVertex.typeMasks[j].set(newInEdge.index);
                        }
                    }
                } else {
                    for (j = 0; j <= PatternTables.maxBlockIndex; j++) {
                        if ((mask & PatternTables.blockSizes[j]) != 0) {
                            outVertex.typeMasks[j].set(newInEdge.index);
                        }
                    }
                }

                // Node indices must stay below 64 to fit one mask word; larger ones wrap through
                // shift mod 64.
                if ((mask & bestMask) != 0) {
                    if (outVertex.arrival) {
                        this.neighborMarks.ownArrivals.bits |= 1L << outVertex.node.index;
                    } else {
                        this.neighborMarks.ownDepartures.bits |= 1L << outVertex.node.index;
                    }

                    if (this.arrival) {
                        outVertex.ownMarks.ownArrivals.bits |= 1L << this.node.index;
                    } else {
                        outVertex.ownMarks.ownDepartures.bits |= 1L << this.node.index;
                    }
                }
            } else {
                if (this.arrival) {
                    for (j = 0; j <= PatternTables.maxBlockIndex; j++) {
                        if ((mask & PatternTables.blockSizes[j]) != 0) {
                            outVertex.typeMasks[j].set(newInEdge.index);
                        }
                    }
                } else {
                    for (j = 0; j <= PatternTables.maxBlockIndex; j++) {
                        if ((mask & PatternTables.blockSizes[j]) != 0) {
                            outVertex.typeMasks[j].set(newInEdge.index);
                        }
                    }
                }

                if ((mask & bestMask) != 0) {
                    if (outVertex.arrival) {
                        this.neighborMarks.oppArrivals.bits |= 1L << outVertex.node.index;
                    } else {
                        this.neighborMarks.oppDepartures.bits |= 1L << outVertex.node.index;
                    }

                    if (this.arrival) {
                        outVertex.ownMarks.oppArrivals.bits |= 1L << this.node.index;
                    } else {
                        outVertex.ownMarks.oppDepartures.bits |= 1L << this.node.index;
                    }
                }
            }
        }

        return true;
    }

    public final String describe() {
        final String side = this.arrival ? "Arr" : "Dep";
        return side + (this.edgeCount == -1 ? " = UNUSED"
                : "[" + this.index + "](E: " + this.edgeCount + ", L: " + this.level + ")");
    }

    @Override
    public String toString() {
        if (this.edgeCount == -1) {
            return "UNUSED";
        } else {
            return this.node.describe() + (this.arrival ? ".arr" : ".dep") + "[" + this.index + "](E: " + this.edgeCount + ", L: " + this.level + ")";
        }
    }

    @Override
    public final void copyTo(final Copyable target) {
        final Vertex t = (Vertex) target;
    }
}
