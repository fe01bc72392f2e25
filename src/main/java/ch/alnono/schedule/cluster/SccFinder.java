package ch.alnono.schedule.cluster;

import ch.alnono.codegen.scc.RootInfo;
import ch.alnono.commons.collections.IntStack;
import ch.alnono.commons.collections.bits.BitIterator;
import ch.alnono.commons.collections.bits.LongBitSet;
import ch.alnono.search.graph.SppPool;
import ch.alnono.solver.core.model.graph.arcs.Link;

import java.util.ArrayList;
import java.util.List;

/**
 * Circuit detection.
 *
 * <p>
 * Uses Tarjan's algorithm to find strongly connected components (SCCs)
 * and Johnson's algorithm to enumerate the circuits inside them.
 * </p>
 */
public final class SccFinder {
    /**
     * Builds a new strongly connected component finder.
     *
     * @param forwardNodes  set of forward nodes.
     * @param backwardNodes set of backward nodes.
     */
    public SccFinder(SppPool forwardNodes, SppPool backwardNodes) {
        this.graph = new CircuitGraph(forwardNodes, backwardNodes);

        // All bit sets and arrays have 256 entries, so node numbers have to stay in the range 0 to
        // 255.
        this.visited = new LongBitSet(256L, 0L);

        this.blocked = new LongBitSet[256];
        for (int i = 0; i < 256; i++) {
            this.blocked[i] = new LongBitSet(256L, 0L);
        }

        this.stack = new ArrayList<Link>(256);
        this.minSet = new IntStack(256);

        this.dfsNum = new int[256];
        this.lowLink = new int[256];

        this.sccStack = new IntStack(256);
        this.onStack = new LongBitSet(256L, 0L);

        this.clusters = new ArrayList<>(1000);
    }

    /**
     * Finds all circuits in the graph.
     *
     * @return list of circuits, each as a list of edges.
     */
    public final List findSccs() {
        this.clusters.clear();
        this.stack.clear();
        this.visited.clearAll();
        for (int i = 0; i < 256; i++) {
            this.blocked[i].clearAll();
        }
        this.graph.build();
        int minVertex;
        // After each round the loop goes on from the node just above the smallest node of the
        // chosen component, so each start vertex is handled only once.
        for (int i = this.graph.minNode; i != -1 && i <= this.graph.maxNode; i = this.graph.nextSetBit(minVertex + 1)) {
            this.nextIndex = 0;
            this.minSet.clear();
            // Tarjan's state is rebuilt every round because each round searches only the vertices
            // not below the current start.
            for (int j = 0; j < this.dfsNum.length; j++) {
                this.dfsNum[j] = -1; // unvisited
                this.lowLink[j] = -1; // unvisited
            }
            this.sccStack.clear();
            this.onStack.clearAll();
            /* Tarjan over the vertices not below r */
            final int r = i;
            for (int j = r; j <= this.graph.maxNode; j++) {
                if (this.graph.nodes.get(j)) {
                    if (this.dfsNum[j] == -1) {
                        this.visit(r, j);
                    }
                }
            }
            // minSet holds only the component with the smallest minimum vertex, so the loop below
            // takes the minimum of a single component.
            IntStack s = this.minSet.copy();
            this.minSet.clear();
            /* component with the smallest minimum vertex */
            RootInfo sg = null;
            if (s != null && !s.isEmpty()) {
                int min = Integer.MAX_VALUE;
                for (int j = 0; j < s.size(); j++) {
                    final int mVertex = s.get(j);
                    if (mVertex < min) {
                        min = mVertex;
                    }
                }
                final NodeSet g = CircuitGraph.toNodeSet(s);
                sg = new RootInfo(min, g);
            }
            // If no nontrivial component is left above the start, circuit enumeration ends.
            if (sg == null) {
                break;
            }
            minVertex = sg.index;
            final NodeSet sccNodes = sg.set;
            final NodeSet reduactObject = sccNodes;
            /* unblock the successors of the start vertex inside the component */
            for (ch.alnono.commons.lists.Link bLink = this.graph.edgesByNode[minVertex].outgoing().head; bLink != null; bLink = bLink.next()) {
                final Link bk = (Link) bLink.value;
                final int k = bk.to.node;
                if (k != -1 && reduactObject.contains(k)) {
                    this.visited.clear(k);
                    this.blocked[k].clearAll();
                }
            }
            /* collect the circuits through the start vertex */
            this.explore(minVertex, null, reduactObject);
        }
        // The list is copied before clearing, so callers keep their result across later calls.
        final ArrayList list = new ArrayList<>(this.clusters);
        this.clusters.clear();
        return list;
    }

    /**
     * Tarjan's depth-first visit of a vertex.
     *
     * @param num     smallest vertex that may be visited
     * @param version vertex to visit
     */
    private void visit(int num, int version) {
        this.dfsNum[version] = this.nextIndex;
        this.lowLink[version] = this.nextIndex;
        // The next DFS number is the next graph node and not a counter, so the numbers are
        // increasing but have gaps, and they are -1 once no node is left.
        this.nextIndex = this.graph.nextSetBit(this.nextIndex + 1);
        this.sccStack.push(version);
        this.onStack.set(version);
        for (ch.alnono.commons.lists.Link b = this.graph.edgesByNode[version].outgoing().head; b != null; b = b.next()) {
            final Link bk = (Link) b.value;
            final int k = bk.to.node;
            // Vertices below the round's start are left out of this search.
            if (k < num) {
                continue;
            }
            if (this.dfsNum[k] == -1) {
                this.visit(num, k);
                this.lowLink[version] =
                        Math.min(this.lowLink[version], this.lowLink[k]);
            } else if (this.onStack.get(k)) {
                this.lowLink[version] =
                        Math.min(this.lowLink[version], this.dfsNum[k]);
            }
        }
        if (this.lowLink[version] == this.dfsNum[version]) {
            final LongBitSet sc = new LongBitSet(256L, 0L);
            int epochNodeCount = -1;
            int minVertex = Integer.MAX_VALUE;
            // pop a component
            int k;
            do {
                k = this.sccStack.pop();
                this.onStack.clear(k);
                sc.set(k);
                // epochNodeCount becomes -2 as soon as a second node is popped, so it stays at or
                // above zero only for a single-node component.
                if (epochNodeCount == -1) {
                    epochNodeCount = k;
                } else if (epochNodeCount != k) {
                    epochNodeCount = -2;
                }
                if (k < minVertex) {
                    minVertex = k;
                }
            } while (version != k);
            // a single vertex counts only with a self loop
            if (epochNodeCount < 0 || this.graph.hasEdge(version, epochNodeCount)) {
                this.recordScc(sc, minVertex);
            }
        }
    }

    /**
     * Keeps the nodes of the component if its minimum vertex is smaller than that
     * of the component kept so far.
     *
     * @param sc        set of nodes in the current SCC
     * @param minVertex smallest node of the SCC
     */
    private void recordScc(LongBitSet sc, int minVertex) {
        int min = Integer.MAX_VALUE;
        // Because minSet starts empty in every round, min begins at Integer.MAX_VALUE, and any
        // component replaces one with a larger minimum.
        if (this.minSet != null) {
            for (int i = 0; i < this.minSet.size(); i++) {
                if (this.minSet.get(i) < min) {
                    min = this.minSet.get(i);
                }
            }
        }
        if (minVertex < min) {
            this.minSet.clear();
            final BitIterator bit = sc.iterator();
            int bItem = bit.next();
            while (bItem != -1) {
                this.minSet.add(bItem);
                bItem = bit.next();
            }
        }
    }

    /**
     * Recursive circuit search of Johnson's algorithm within a component.
     *
     * @param start       the start vertex of a circuit.
     * @param arc         the arc leading to the current vertex, or {@code null} at the start.
     * @param scSubgraph1 the nodes of the component to be searched.
     * @return true if a circuit has been found, false otherwise.
     */
    private boolean explore(int start, Link arc, NodeSet scSubgraph1) {
        boolean foundCircuit = false;
        final int vertex;
        if (arc == null) {
            vertex = start;
        } else {
            this.stack.add(arc);
            vertex = arc.to.node;
        }
        this.visited.set(vertex);
        for (ch.alnono.commons.lists.Link b = this.graph.edgesByNode[vertex].outgoing().head; b != null; b = b.next()) {
            final int i = ((Link) b.value).to.node;
            if (i != -1 && scSubgraph1.contains(i)) {
                if (i == start) {
                    // single-edge circuits are kept only between different files
                    if (this.stack.size() > 1 || arc != null && arc.from.castleMaskA.fIndex != ((Link) b.value).from.castleMaskA.fIndex) {
                        this.stack.add(((Link) b.value));
                        final ArrayList path = new ArrayList<>(this.stack);
                        this.clusters.add(path);
                        this.stack.remove(this.stack.size() - 1);
                    }
                    // A circuit counts as found even when the filter drops it, so vertices on the
                    // path are still unblocked.
                    foundCircuit = true;
                } else if (!this.visited.get(i)) {
                    foundCircuit = foundCircuit | this.explore(start, (Link) b.value, scSubgraph1);
                }
            }
        }
        if (foundCircuit) {
            this.unblock(vertex);
        } else {
            // remember this vertex in the block sets of its successors
            for (ch.alnono.commons.lists.Link b = this.graph.edgesByNode[vertex].outgoing().head; b != null; b = b.next()) {
                final int j = ((Link) b.value).to.node;
                if (j != -1 && scSubgraph1.contains(j)) {
                    final LongBitSet s = this.blocked[j];
                    s.set(vertex);
                }
            }
        }
        if (arc != null) {
            this.stack.remove(this.stack.size() - 1);
        }
        return foundCircuit;
    }

    /**
     * Unblocks a vertex and, recursively, the vertices in its block set.
     *
     * @param vertex the vertex to be unblocked.
     */
    private void unblock(int vertex) {
        this.visited.clear(vertex);
        final LongBitSet s = this.blocked[vertex];
        int ver;
        // Each entry is cleared from the block set before any recursion, so a block set is never
        // walked twice.
        while ((ver = s.first()) != -1) {
            s.clear(ver);
            if (this.visited.get(ver)) {
                this.unblock(ver);
            }
        }
    }

    /**
     * Nodes of the component with the smallest minimum vertex.
     */
    private IntStack minSet = null;

    /**
     * The circuit graph.
     */
    private final CircuitGraph graph;

    /**
     * Blocked vertices of the circuit search.
     */
    private final LongBitSet visited;

    /**
     * Block sets of the circuit search.
     */
    private final LongBitSet[] blocked;

    /**
     * Edges of the current path.
     */
    private final List stack;

    /**
     * Circuits found.
     */
    private final List clusters;

    /**
     * Next DFS number.
     */
    private int nextIndex = 0;

    /**
     * DFS numbers.
     */
    private final int[] dfsNum;

    /**
     * Low-link numbers.
     */
    private final int[] lowLink;

    /**
     * Tarjan's vertex stack.
     */
    private final IntStack sccStack;

    /**
     * Vertices on Tarjan's stack.
     */
    private final LongBitSet onStack;
}
