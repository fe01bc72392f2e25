/*
 * Prices a path with a DistanceTable chosen by symbol from shared DistanceTables. computeCostFor
 * adds the backward distance to the first step's square and the table distance between each pair
 * of consecutive squares. computeHeight and computeCost count the cells after the head whose vMt
 * is -2 or non-negative. Instances come only from the static factories, and copy duplicates the
 * chain and turns -3 markers into -1.
 */
package ch.alnono.search.cache;

import ch.alnono.analysis.metric.distance.DistanceTable;
import ch.alnono.analysis.metric.table.DistanceTables;
import ch.alnono.engine.strategy.state.path.Chain;
import ch.alnono.engine.strategy.state.path.PssNode;
import ch.alnono.commons.chess.StartPosition;
import ch.alnono.commons.indexed.Node;

public class SimplePath extends AbstractPath {

    /**
     * Transient, so Java serialization skips it; copy passes the same reference to the new path.
     */
    private final transient DistanceTables tables;

    /**
     * The assert limits piece to values below 8.
     */
    private SimplePath(final int color, int piece, final DistanceTables tables) {
        super(color, piece);
        assert (piece < 8);
        this.tables = tables;
    }

    private SimplePath(int kind, int depth, int rank, int tag, boolean finished, boolean complete, Chain chain, int a, int h, final DistanceTables tables) {
        super(kind, depth, rank, tag, finished, complete, chain, a, h);
        this.tables = tables;
    }

    public static SimplePath create(final int kind, final int depth, final DistanceTables tables) {
        return new SimplePath(kind, depth, tables);
    }

    /**
     * Builds a one-cell chain on the start square, marked finished and complete, with rank equal
     * to pieceKind, tag -1 and both totals 0.
     */
    public static SimplePath createRoot(final int kind, final int pieceKind, final DistanceTables tables) {
        final Chain chain = new Chain(1);
        PssNode n = (PssNode) chain.allocate().value;
        n.square = StartPosition.squareTable[kind][pieceKind];
        n.vMt = -1;
        n.sign = 0;
        return new SimplePath(kind, pieceKind, pieceKind, -1, true, true, chain, 0, 0, tables);
    }

    @Override
    public final int computeHeight() {
        int outerHeight = 0;
        for (Node n = chain.head.getNext(); n != null; n = n.getNext()) {
            if (((PssNode) n.value).vMt == -2 || ((PssNode) n.value).vMt >= 0) {
                ++outerHeight;
            }
        }
        return outerHeight;
    }

    @Override
    public final int computeCost(int r) {
        int cost = 0;
        for (Node n = chain.head.getNext(); n != null; n = n.getNext()) {
            if (((PssNode) n.value).vMt == -2 || ((PssNode) n.value).vMt >= 0) {
                ++cost;
            }
        }
        return cost;
    }

    @Override
    public final int computeCostA() {
        return computeCostFor(rank);
    }

    @Override
    public final int computeCostFor(int symbol) {
        int cost = 0;
        Node tr = chain.head;
        // symbol must be a valid index into tables.nodes. Example: for head, s1, s2 the cost is
        // distanceBackward(s1) plus distances[s1][s2]; a chain holding only the head costs 0.
        final DistanceTable d = this.tables.nodes[symbol];
        if (tr.getNext() != null) {
            cost += d.distanceBackward(((PssNode) tr.getNext().value).square);
            for (tr = tr.getNext(); tr.getNext() != null; tr = tr.getNext()) {
                cost += d.distances[((PssNode) tr.value).square][((PssNode) tr.getNext().value).square];
            }
        }
        return cost;
    }

    @Override
    public final AbstractPath copy() {
        SimplePath cp = new SimplePath(kind, depth, rank, tag,
            finished, complete, chain.copy(), costA, costB, tables);
        cp.clearTemporary();
        return cp;
    }

}
