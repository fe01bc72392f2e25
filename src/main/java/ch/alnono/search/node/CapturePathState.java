package ch.alnono.search.node;

import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.lists.Link;
import ch.alnono.pss.state.Chain;
import ch.alnono.pss.state.PssState;
import ch.alnono.pawns.combined.ChessStateSet;

/**
 * The path of a pawn (slots 8 to 15).
 */
public final class CapturePathState extends Node {

    private CapturePathState(int direction, int label) {
        super(direction, label);
    }

    private CapturePathState(int direction, int label, int ruleIndex, int hint, boolean closed, boolean flagged,
            Chain chain, int cost, int extraCost) {
        super(direction, label, ruleIndex, hint, closed, flagged, chain, cost, extraCost);
    }

    public static CapturePathState createCapture(int direction, int label) {
        return new CapturePathState(direction, label);
    }

    /**
     * Other names, as chess/notation/SanParser calls them (its PawnNode): a new pawn path, and a
     * node with every field of the given one (the chain shared). A pawn path reads no cost table,
     * so the table is not kept.
     */
    public static CapturePathState create(int direction, int label, ChessStateSet table) {
        return new CapturePathState(direction, label);
    }

    public static CapturePathState withTable(CapturePathState node, ChessStateSet table) {
        return new CapturePathState(node.direction, node.label, node.ruleIndex, node.hint, node.closed, node.flagged,
                node.chain, node.cost, node.extraCost);
    }

    public final void addCost(int cost, int extraCost) {
        addCounts(cost, extraCost);
    }

    public final Link insertAfter(Link pre, int sequence, int node, int cost, int weight) {
        return addLinkAtEnd(pre, sequence, node, cost, weight);
    }

    public final void restoreMask(long mask) {
        setMask(mask);
    }

    /** Captures made on the way: links whose vMt is -2 or a piece index. */
    @Override
    public final int maxCost() {
        int cost = 0;
        for (Link link = chain.head.next(); link != null; link = link.next()) {
            if (((PssState) link.value).vMt == -2 || ((PssState) link.value).vMt >= 0) {
                cost++;
            }
        }
        return cost;
    }

    @Override
    public final int countMarkedFor(int side) {
        return maxCost();
    }

    @Override
    public final int minCost() {
        return costOf(ruleIndex);
    }

    /** Moves the pawn needs along its path: one per rank, the first double step counting once. */
    @Override
    public final int costOf(int rule) {
        int total = 0;
        Link head = chain.head;
        int startRank = direction == 0 ? 1 : 6;
        for (Link link = head; link.next() != null; link = link.next()) {
            int from = ((PssState) link.value).sequence;
            int to = ((PssState) link.next().value).sequence;
            int ranks = Math.abs(BoardTables.rankOf[to] - BoardTables.rankOf[from]);
            if (link == head && ranks == 2 && BoardTables.rankOf[from] == startRank
                    && BoardTables.fileOf[from] == BoardTables.fileOf[to]) {
                ranks = 1;
            }
            total += ranks;
        }
        return total;
    }

    @Override
    public final Node copy() {
        CapturePathState copy = new CapturePathState(direction, label, ruleIndex, hint, closed, flagged, chain.copy(),
                cost, extraCost);
        copy.marked = marked;
        copy.clearMarks();
        return copy;
    }
}
