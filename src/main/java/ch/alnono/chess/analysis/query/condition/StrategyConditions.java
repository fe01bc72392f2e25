/*
 * Bundles the root of a query tree with a Graph and a Move, and evaluates the tree against a
 * Condition. A null root means there is no filter, so matches accepts everything.
 */
package ch.alnono.chess.analysis.query.condition;

import ch.alnono.chess.analysis.query.Condition;
import ch.alnono.chess.board.model.graph.Graph;
import ch.alnono.commons.moves2.Move;

public final class StrategyConditions {
    /**
     * All fields are null, so every getter returns null and matches accepts every Condition.
     */
    public static StrategyConditions EMPTY = new StrategyConditions((Node) null, (Graph) null, null);

    private final  Move config;
    private final Graph strategy;
    private final Node    rootNode;

    public StrategyConditions(Node rootNode, Graph givenStrategy, Move config) {
        this.config = config;
        this.strategy = givenStrategy;
        this.rootNode = rootNode;
    }

    public final Graph getStrategy() {
        return this.strategy;
    }

    public final Move getConfig() {
        return this.config;
    }

    public final Node getRootNode() {
        return rootNode;
    }

    public final boolean matches(Condition c) {
        return this.rootNode == null || this.rootNode.matches(c);
    }

    public final String toString() {
        // The label calls the graph givenStrategy and leaves the Move config out.
        return "UserStrategyConditions{givenStrategy=" + this.strategy + ", rootNode=" + this.rootNode + "}";
    }
}
