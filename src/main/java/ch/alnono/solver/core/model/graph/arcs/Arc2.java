package ch.alnono.solver.core.model.graph.arcs;

import ch.alnono.commons.indexed.Copyable;
import ch.alnono.commons.lists.Bucket;
import ch.alnono.commons.lists.Link;
import ch.alnono.flow.graph.ArcSets;
import ch.alnono.flow.graph.BitSet256;
import ch.alnono.search.graph.ArcMask;
import ch.alnono.search.graph.ArcSet;
import ch.alnono.search.graph.Spp;
import ch.alnono.solver.graph.PatternTables;

/**
 * One side, arrival (Spp.forwardArcs) or departure (Spp.backwardArcs), of a node, with pooled in
 * and out arcs and arc bit sets: earliest and latest are the first and last half-move at which it
 * can be passed, prev and next its place on the time chain of its line, node its key.
 */
public final class Arc2 implements Copyable {

    /** The node this vertex belongs to (spp and castleMaskA are other names of it). */
    public final Spp owner;
    public final Spp spp;
    public final Spp castleMaskA;

    /** True for the arrival vertex; leaving is the other way round. */
    public final boolean delayed;
    public final boolean leaving;

    /**
     * 0 for the arrival vertex, 1 for the departure.
     */
    private int sideOffset;

    /**
     * Key of the vertex: level * 128 + (64 for the departure) + number of the node (Spp.cost), -1
     * when the node has no such vertex (first node's arrival, last node's departure).
     */
    public int node;

    public Arc2 next;

    public Arc2 prev;

    /** The vertex paired with this one for a step of two carriers, or null. */
    public Arc2 twin;

    /**
     * toString and describe print UNUSED when this is -1. reset sets it to 0, so only a later
     * assignment marks the vertex unused.
     */
    public int earliest;

    /**
     * The factories given to the Buckets must match the casts in connect: InArc for this pool, Arc
     * for outArcs.
     */
    private final Bucket inArcs;

    private final Bucket outArcs;

    public final ArcSets ownMarks;
    public final ArcSets neighborMarks;

    // One arc set per block size, indexed like PatternTables.blockSizes.
    public final ArcMask[] typeMasks;

    /** The numbers of the arcs whose path passes this vertex or a vertex before it. */
    public final ArcMask source;

    public int latest;

    /** Per step: the moves of the piece left after it (count), taken with it (end), end - 1 (start). */
    public int count;

    public int end;

    public int start;

    public final BitSet256 excluded;
    public final BitSet256 included;
    public final BitSet256 outSet;
    public final BitSet256 inSet;
    /** Other names of outSet and inSet (inSet is reachable too). */
    public final BitSet256 inLabels, outLabels, reachable;

    public Arc2 link;
    public boolean paired;
    /**
     * reset sets cost, id, index, node, anchor and the four index fields to -1, and the others to
     * 0.
     */
    public int cost, id, index, label, span, anchor, firstIndex, lastIndex, fromIndex, toIndex;
    public int low, high, costA, costB;

    public Arc2(final Spp owner, final boolean leaving) {
        this.delayed = !leaving;
        this.leaving = leaving;
        this.sideOffset = this.delayed ? 0 : 1;
        this.owner = owner;
        this.spp = owner;
        this.castleMaskA = owner;
        this.inArcs = new Bucket(4, InArc::new);
        this.outArcs = new Bucket(4, Arc::new);
        this.ownMarks = ArcSets.create();
        this.neighborMarks = ArcSets.create();
        // There are nine masks, indices 0 to 8. addSuccessor reads up to
        // PatternTables.maxBlockIndex, which must stay below 9.
        this.typeMasks = new ArcMask[9];
        for (int i = 0; i < this.typeMasks.length; i++) {
            this.typeMasks[i] = ArcMask.create();
        }
        this.source = new ArcMask();
        this.excluded = BitSet256.create();
        this.included = BitSet256.create();
        this.outSet = BitSet256.create();
        this.inSet = BitSet256.create();
        // The names cross over: inLabels is outSet, while outLabels and reachable are inSet. A
        // write through one name shows in the others.
        this.inLabels = this.outSet;
        this.outLabels = this.inSet;
        this.reachable = this.inSet;
        // reset runs last, after the pools and sets exist, and gives the plain fields their
        // starting values.
        this.reset();
    }

    /**
     * Arrival vertices drop all in-arcs but only trim their out-arc pool, and departure vertices
     * the other way round: the fixed arc from the arrival to the departure of the node stays.
     */
    public final void reset() {
        if (this.delayed) {
            this.inArcs.clear();
            dropSecond(this.outArcs);
        } else {
            dropSecond(this.inArcs);
            this.outArcs.clear();
        }
        // Clears indices 0 to 8, matching the nine masks built in the constructor.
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
        this.source.clear();
        this.earliest = 0;
        // MAX_VALUE marks the latest half-move as not yet assigned.
        this.latest = Integer.MAX_VALUE;
        this.twin = null;
        this.clearSets();
        this.link = null;
        this.paired = false;
        this.prev = this.next = null;
        this.cost = this.id = this.index = this.node = this.anchor = -1;
        this.firstIndex = this.lastIndex = this.fromIndex = this.toIndex = -1;
        this.label = this.span = this.start = this.end = this.low = this.high = this.count = this.costA = this.costB = 0;
    }

    /** Keeps only the first node of the pool. */
    private static void dropSecond(final Bucket pool) {
        // A pool with zero or one node is left unchanged.
        if (pool.head != null && pool.head.next() != null) {
            pool.truncate(pool.head.next());
        }
    }

    public final void clearSets() {
        this.excluded.clear();
        this.included.clear();
        this.outSet.clear();
        this.inSet.clear();
    }

    /** The arcs entering this vertex (payload InArc). */
    public final Bucket inArcs() {
        return this.inArcs;
    }

    /** The arcs leaving this vertex (payload Arc2.Arc); outgoing and arcs are other names. */
    public final Bucket outArcs() {
        return this.outArcs;
    }

    public final Bucket outgoing() {
        return this.outArcs;
    }

    public final Bucket arcs() {
        return this.outArcs;
    }

    /**
     * Builds the out-arc here and its in-arc twin on the target: cost half-moves at least from
     * this to the target, in the graphs of mask, cause 1 (by path); neither gets an arc number.
     */
    public final Arc connect(Arc2 to, final int cost, final int mask) {
        // Every field is assigned, so nothing depends on what the acquired object held before.
        final Arc newOutArc = (Arc) this.outArcs.acquire().value;
        newOutArc.to = newOutArc.target = to;
        newOutArc.from = this;
        // Cause 1 by default. addSuccessor overwrites it with its own cause code.
        newOutArc.mask = 1;
        newOutArc.graphIds = mask;
        newOutArc.cost = cost;
        // -1 means the arc has no number yet.
        newOutArc.value = -1;

        final InArc newInArc = (InArc) to.inArcs.acquire().value;
        newInArc.from = newInArc.source = this;
        newInArc.mask = 1;
        newInArc.graphIds = mask;
        newInArc.to = newInArc.target = to;
        newInArc.cost = cost;
        newInArc.value = -1;

        // The out-arc keeps the in-arc as its twin, so addSuccessor can update both.
        newOutArc.twin = newInArc;
        return newOutArc;
    }

    /**
     * Linear scan by target key; returns null when there is no arc to that vertex.
     */
    public final Arc find(final int node) {
        Link current;
        // Matches by key, so any vertex with the same key matches. The first such arc is returned.
        for (current = this.outArcs.head; current != null
                && ((Arc) current.value).to.node != node; current = current.getNext()) {
        }
        return current != null ? (Arc) current.value : null;
    }

    /**
     * Only for arrival vertices; uses cost 2 and graphs 1911, and like connect it adds no arc number.
     */
    public final void connectFixed(Arc2 to) {
        // Checked only with -ea. Otherwise a departure vertex is connected as well.
        assert this.delayed;
        // Cost 2 means at least two half-moves from this vertex to the target.
        this.connect(to, 2, 1911);
    }

    /** addSuccessor under the name RateOptimizer calls it by (003 Vertex.addOrUpdateArc). */
    public final boolean connect(Arc2 to, int cost, int graphIds, int activeGraphs, int causeCode, Object graph,
            Arc2 avoid) {
        return addSuccessor(to, cost, graphIds, activeGraphs, causeCode, graph, avoid);
    }

    /**
     * Adds the arc "this happens at least cost half-moves before to", valid in the graphs of
     * graphIds, with the cause bits causeCode; graph (an ArcSet) numbers a new arc and records the
     * path it was drawn along (this, then avoid and on to this). Returns true when a new arc is
     * added or an existing one is upgraded, and false when only the cause bits are merged in.
     */
    public final boolean addSuccessor(final Arc2 to, final int cost, int graphIds,
                                      final int activeGraphs, final int causeCode,
                                      final Object graph, Arc2 avoid) {
        Link current;
        // Matches by target identity, unlike find, which matches by key.
        for (current = this.outArcs.head; current != null
                && ((Arc) current.value).to != to; current = current.getNext()) {
        }
        final Arc existing = current != null ? (Arc) current.value : null;
        if (existing != null) {
            // Upgrade only if the new cost is higher and the new graphs keep every graph of the
            // old ones.
            if (cost > existing.cost && (existing.graphIds & graphIds) == existing.graphIds) {
                // With a head vertex the upgrade applies only if the arc's path starts at the same
                // head.
                if (avoid == null || avoid == this) {
                    existing.twin.cost = cost;
                    existing.twin.graphIds = graphIds;
                    existing.cost = cost;
                    existing.graphIds = graphIds;
                    // Cause bits are only ever ORed into both arcs, so a recorded cause is never
                    // removed here.
                    existing.mask |= causeCode;
                    existing.twin.mask |= causeCode;
                    return true;
                }
            }
            // When no upgrade happens, cost and graphs stay as they were and only the cause bits
            // grow.
            existing.mask |= causeCode;
            existing.twin.mask |= causeCode;
            return false;
        }

        // connect sets cause 1, which the next lines replace with causeCode alone.
        final Arc newOutArc = this.connect(to, cost, graphIds);
        newOutArc.mask = causeCode;
        newOutArc.twin.mask = causeCode;
        // Any other object, null included, leaves the arc unnumbered.
        if (graph instanceof ArcSet) {
            newOutArc.twin.value = ((ArcSet) graph).add(newOutArc, this, avoid);
        }

        // Arcs with cause bit 1024 get no type-mask or neighbor-mark bits.
        if ((causeCode & 1024) == 0) {
            if (newOutArc.value >= 0) {
                for (int j = 0; j <= PatternTables.maxBlockIndex; j++) {
                    // Block j's mask on the target gets the arc number when graphIds shares a bit
                    // with PatternTables.blockSizes[j].
                    if ((graphIds & PatternTables.blockSizes[j]) != 0) {
                        to.typeMasks[j].add(newOutArc.value);
                    }
                }
            }

            // Node numbers must stay below 64 to fit one mask word; larger ones wrap through
            // shift mod 64.
            if ((graphIds & activeGraphs) != 0) {
                // Arcs within one level go to the own sets, and arcs across levels to the opp
                // sets.
                final boolean own = to.owner.level == this.owner.level;
                // The target's side picks arrival or departure bits in this vertex's neighbor
                // marks. Below, this vertex's side picks the bits in the target's own marks. For
                // example, a node with cost 5 sets bit 5, value 32.
                if (to.delayed) {
                    (own ? this.neighborMarks.ownArrivals : this.neighborMarks.oppArrivals).bits |= 1L << to.owner.cost;
                } else {
                    (own ? this.neighborMarks.ownDepartures : this.neighborMarks.oppDepartures).bits |= 1L << to.owner.cost;
                }

                if (this.delayed) {
                    (own ? to.ownMarks.ownArrivals : to.ownMarks.oppArrivals).bits |= 1L << this.owner.cost;
                } else {
                    (own ? to.ownMarks.ownDepartures : to.ownMarks.oppDepartures).bits |= 1L << this.owner.cost;
                }
            }
        }

        return true;
    }

    public final String describe() {
        final String side = this.delayed ? "Arr" : "Dep";
        // When earliest is -1, only UNUSED is printed, without key or bounds.
        return side + (this.earliest == -1 ? " = UNUSED"
                : "[" + this.node + "](E: " + this.earliest + ", L: " + this.latest + ")");
    }

    @Override
    public String toString() {
        if (this.earliest == -1) {
            return "UNUSED";
        } else {
            return this.owner.describe() + (this.delayed ? ".arr" : ".dep") + "[" + this.node + "](E: " + this.earliest + ", L: " + this.latest + ")";
        }
    }

    @Override
    public final void copyTo(final Copyable target) {
        final Arc2 t = (Arc2) target;
    }

    /** An arc between two vertices: Link under the name the engine gives it (InArc is its twin). */
    public static class Arc extends ch.alnono.solver.core.model.graph.arcs.Link {
    }
}
