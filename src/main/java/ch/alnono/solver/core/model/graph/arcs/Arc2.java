package ch.alnono.solver.core.model.graph.arcs;

import ch.alnono.commons.lists.Bucket;
import ch.alnono.commons.lists.Link;
import ch.alnono.flow.graph.ArcSets;
import ch.alnono.flow.graph.BitSet256;
import ch.alnono.search.graph.Spp;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertex of an SPP node: its leaving (Spp.backwardArcs) or arrival (Spp.forwardArcs) side. It keeps the
 * earliest and latest move number at which it can be passed, its place in the vertex list of the
 * pool (prev/next, cost = key), and its arcs to other vertices.
 */
public final class Arc2 {

    /** The node this vertex belongs to. */
    public final Spp owner;
    public final Spp spp;
    public final Spp castleMaskA;
    /** True for the leaving vertex. */
    public final boolean leaving;
    /** True for the arrival vertex (not leaving). */
    public final boolean delayed;
    /** The vertex paired with this one for a step of two carriers (003 Vertex.pending), or null. */
    public Arc2 twin;
    /** The vertex of the pairing node, if any. */
    public Arc2 link;
    public boolean paired;

    public Arc2 prev;
    public Arc2 next;
    public int cost;
    public int id;
    public int index;
    /**
     * Key of the vertex in its pool, set by TrellisSearch2 (level * 128 + (64 for leaving) +
     * number of the node), -1 when the node has no such vertex (003 Vertex.index).
     */
    public int node;
    public int label;
    public int span;
    public int anchor;
    public int firstIndex;
    public int lastIndex;
    public int fromIndex;
    public int toIndex;

    /** Move numbers: earliest and latest at which the vertex is passed. */
    public int earliest;
    public int latest;
    public int start;
    public int end;
    public int low;
    public int high;
    public int count;
    public int costA;
    public int costB;

    /**
     * Vertex keys, as 003 Vertex.blocked (outSet) and candidates (inSet); the readers name them
     * inLabels and outLabels too (CheckProtectionRules, as 003 protection/plan/MoveGenerator).
     */
    public final BitSet256 outSet = BitSet256.create();
    public final BitSet256 inSet = BitSet256.create();
    public final BitSet256 inLabels = outSet;
    public final BitSet256 outLabels = inSet;
    /** 003 Vertex.excluded / included: the keys of the vertices joined by an arc in use (CacheBalancer). */
    public final BitSet256 excluded = BitSet256.create();
    public final BitSet256 included = BitSet256.create();
    /** 003 Vertex.ownMarks / neighborMarks: the node numbers joined to this vertex by arcs of the active graphs (addSuccessor). */
    public final ArcSets ownMarks = ArcSets.create();
    public final ArcSets neighborMarks = ArcSets.create();

    /** Other name of inSet (checkprotection/MoveSearch, trellis/ThreatScanner: 003 candidates.get). */
    public final BitSet256 reachable = inSet;
    /** The numbers of the arcs whose path passes this vertex or a vertex before it. */
    public final ch.alnono.search.graph.ArcMask source = new ch.alnono.search.graph.ArcMask();

    private final Bucket outArcs = new Bucket(4, Arc::new);
    private final Bucket inArcs = new Bucket(4, InArc::new);

    public Arc2(Spp owner, boolean leaving) {
        this.owner = owner;
        this.spp = owner;
        this.castleMaskA = owner;
        this.leaving = leaving;
        this.delayed = !leaving;
        reset();
    }

    public final void reset() {
        twin = null;
        link = null;
        paired = false;
        prev = null;
        next = null;
        cost = -1;
        id = -1;
        index = -1;
        node = -1;
        label = 0;
        span = 0;
        anchor = -1;
        firstIndex = -1;
        lastIndex = -1;
        fromIndex = -1;
        toIndex = -1;
        earliest = 0;
        latest = Integer.MAX_VALUE;
        start = end = low = high = count = costA = costB = 0;
        clearSets();
        ownMarks.clear();
        neighborMarks.clear();
        source.clear();
        outArcs.clear();
        inArcs.clear();
    }

    /** Clears the four key sets CacheBalancer fills (003 Vertex.clearSets). */
    public final void clearSets() {
        excluded.clear();
        included.clear();
        outSet.clear();
        inSet.clear();
    }

    /** The arcs leaving this vertex (payload Arc2.Arc). */
    public final Bucket outArcs() {
        return outArcs;
    }

    public final Bucket outgoing() {
        return outArcs;
    }

    public final Bucket arcs() {
        return outArcs;
    }

    /** The arcs entering this vertex (payload Arc2.Arc). */
    public final Bucket inArcs() {
        return inArcs;
    }

    /** The arc to the vertex of the given node, or null. */
    public final Arc find(int node) {
        for (Link l = outArcs.head; l != null; l = l.next()) {
            Arc a = (Arc) l.value;
            if (a.to.node == node) {
                return a;
            }
        }
        return null;
    }

    /** Joins this vertex to another one with a cost of moves and a mask. */
    public final Arc connect(Arc2 to, int cost, int mask) {
        Arc a = (Arc) outArcs.acquire().value;
        a.from = this;
        a.to = to;
        a.target = to;
        a.cost = cost;
        a.mask = mask;
        InArc b = (InArc) to.inArcs.acquire().value;
        b.from = this;
        b.source = this;
        b.to = to;
        b.cost = cost;
        b.mask = mask;
        // a plain connection holds in the graphs of mask (003 Vertex.connect); addSuccessor sets its own
        a.graphIds = mask;
        b.graphIds = mask;
        a.twin = b;
        return a;
    }

    /**
     * Adds the arc "this happens at least cost moves before to", valid in the graphs of graphIds,
     * with the cause bits causeCode. An existing arc to the same vertex is upgraded only when the
     * new cost is higher and graphIds keeps every graph of the old one (and, with a head vertex
     * given, only when the arc starts at that head); otherwise only the cause bits are merged in.
     * True when an arc was added or upgraded.
     */
    /** addSuccessor under the name RateOptimizer calls it by (003 Vertex.addOrUpdateArc). */
    public final boolean connect(Arc2 to, int cost, int graphIds, int activeGraphs, int causeCode, Object graph,
            Arc2 avoid) {
        return addSuccessor(to, cost, graphIds, activeGraphs, causeCode, graph, avoid);
    }

    public final boolean addSuccessor(Arc2 to, int cost, int graphIds, int activeGraphs, int causeCode, Object graph,
            Arc2 avoid) {
        for (Link l = outArcs.head; l != null; l = l.next()) {
            Arc a = (Arc) l.value;
            if (a.to == to) {
                if (cost > a.cost && (a.graphIds & graphIds) == a.graphIds && (avoid == null || avoid == this)) {
                    a.cost = cost;
                    a.graphIds = graphIds;
                    a.twin.cost = cost;
                    a.twin.graphIds = graphIds;
                    a.mask |= causeCode;
                    a.twin.mask |= causeCode;
                    return true;
                }
                a.mask |= causeCode;
                a.twin.mask |= causeCode;
                return false;
            }
        }
        Arc a = connect(to, cost, causeCode);
        if (graph instanceof ch.alnono.search.graph.ArcSet) {
            ((ch.alnono.search.graph.ArcSet) graph).add(a, this, avoid);
        }
        a.graphIds = graphIds;
        a.twin.graphIds = graphIds;
        // the node numbers joined by an arc of the graphs in use, by own or other side and by arrival
        // or departure vertex (003 Vertex.addOrUpdateArc; cause bit 1024 adds none)
        if ((causeCode & 1024) == 0 && (graphIds & activeGraphs) != 0) {
            ArcSets marks = neighborMarks;
            ArcSets toMarks = to.ownMarks;
            boolean own = to.owner.level == owner.level;
            (own ? (to.delayed ? marks.ownArrivals : marks.ownDepartures) : (to.delayed ? marks.oppArrivals : marks.oppDepartures)).bits |= 1L << to.owner.cost;
            (own ? (delayed ? toMarks.ownArrivals : toMarks.ownDepartures) : (delayed ? toMarks.oppArrivals : toMarks.oppDepartures)).bits |= 1L << owner.cost;
        }
        return true;
    }

    @Override
    public final String toString() {
        return (leaving ? "out" : "in") + "(" + owner + ", " + earliest + ".." + latest + ")";
    }

    /** An arc between two vertices (the schedule calls it Link). */
    public static class Arc extends ch.alnono.solver.core.model.graph.arcs.Link {
        /** The path of vertices the arc was drawn along (null-ended), and its number in the ArcSet. */
        public final Arc2[] entries = new Arc2[30];
        public int value = -1;
    }

    /** The arc as kept by the vertex it enters: source happens before to. */
    public static final class InArc extends Arc {
        public Arc2 source;
    }
}
