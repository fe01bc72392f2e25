/*
 * Node variant whose minimum cost is read from a ChessStateSet: costOf sums table distances along
 * the chain, and minCost calls it with ruleIndex. maxCost and countMarkedFor count the links after
 * the head whose vMt is -2 or non-negative. The static factories build a plain node, a root node
 * whose one-state chain starts from label, or a node with another table and all other fields kept,
 * while copy builds on chain.copy() and clears the copy's marks.
 */
package ch.alnono.search.node;

import ch.alnono.pawns.combined.ChessStateSet;
import ch.alnono.chess.movegen.entries.Entry;
import ch.alnono.commons.lists.Link;
import ch.alnono.commons.rules.RuleSet;
import ch.alnono.pss.state.Chain;
import ch.alnono.pss.state.PssState;

/**
 * Search node whose path costs are taken from a set of cost tables.
 */
public final class SearchNode extends Node {

    /**
     * Cost evaluation tables used for this node.
     */
    private final transient ChessStateSet table;

    private SearchNode(int direction, int label, ChessStateSet table) {
        super(direction, label);
        this.table = table;
    }

    private SearchNode(int direction, int label, int ruleIndex,
                       int hint, boolean flagged, boolean closed,
                       Chain chain, int cost,
                       int extraCost, ChessStateSet table) {

        super(direction, label, ruleIndex, hint, closed, flagged, chain, cost, extraCost);
        this.table = table;
    }

    /**
     * Keeps every field of node except the table; unlike copy, it passes node.chain itself rather
     * than chain.copy().
     */
    public static SearchNode withTable(SearchNode node, ChessStateSet table) {
        return new SearchNode(
                node.direction,
                node.label,
                node.ruleIndex,
                node.hint,
                node.flagged,
                node.closed,
                node.chain,
                node.cost,
                node.extraCost,
                table);
    }

    public static SearchNode create(int direction, int label, ChessStateSet table) {
        return new SearchNode(direction, label, table);
    }

    /**
     * Creates a node whose chain starts at the given square.
     *
     * @param direction side of the node
     * @param label starting square
     * @param table cost evaluation tables
     * @return new node
     */
    public static SearchNode createRoot(int direction, int label, ChessStateSet table) {
        Chain chain = new Chain(1);
        PssState state = (PssState) chain.root().value;
        // The root state gets mt equal to label, a sequence from RuleSet.rays.allPaths, vMt -1 and
        // sign 0.
        int path = RuleSet.rays.allPaths[direction][label];

        state.mt = label;
        state.sequence = path;
        state.vMt = -1;
        state.sign = 0;

        // A root starts with ruleIndex equal to label, hint -1, both flags true and both costs 0.
        return new SearchNode(
                direction,
                label,
                label,
                -1,
                true,
                true,
                chain,
                0,
                0,
                table
        );
    }

    @Override
    public final int maxCost() {
        // The head is never counted; for example, vMt values -1 (head), -2, -3 and 4 give 2.
        int cost = 0;
        for (Link link = chain.head.next(); link != null; link = link.next()) {
            if (((PssState) link.value).vMt == -2 || ((PssState) link.value).vMt >= 0) {
                cost++;
            }
        }
        return cost;
    }

    /**
     * Counts the same links as maxCost.
     */
    @Override
    public final int countMarkedFor(int side) {
        int count = 0;
        for (Link link = chain.head.next(); link != null; link = link.next()) {
            if (((PssState) link.value).vMt == -2 || ((PssState) link.value).vMt >= 0) {
                count++;
            }
        }
        return count;
    }

    @Override
    public final int minCost() {
        return costOf(ruleIndex);
    }

    /**
     * The parameter selects the table entry. The sum is distanceFrom of the first link after the
     * head plus the distances between consecutive later links, so links a, b, c give
     * distanceFrom(a) + d[a][b] + d[b][c]; a chain holding only the head costs 0.
     */
    @Override
    public final int costOf(int side) {
        int total = 0;
        Link head = chain.head;
        Entry table = this.table.entries[side];

        if (head.next() != null) {
            total += table.distanceFrom(((PssState) head.next().value).sequence);

            for (Link link = head.next(); link.next() != null; link = link.next()) {
                total += table.distances[((PssState) link.value).sequence][((PssState) link.next().value).sequence];
            }
        }

        return total;
    }

    /**
     * Marks are cleared on the new node after construction, so the copy does not carry this node's
     * marks.
     */
    @Override
    public final Node copy() {
        SearchNode copy = new SearchNode(direction, label, ruleIndex,
                hint, flagged, closed, chain.copy(),
                cost, extraCost, table);

        copy.clearMarks();
        return copy;
    }
}
