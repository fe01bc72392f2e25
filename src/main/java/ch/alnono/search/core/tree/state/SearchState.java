package ch.alnono.search.core.tree.state;

import ch.alnono.search.node.Node;
import ch.alnono.search.pss.solver.visit.PssVisitor;

/**
 * The paths a search works on: one node per piece, nodes[side][slot].
 */
public abstract class SearchState implements PssVisitor {

    public final Node[][] nodes;
    /** Other name of nodes (castling and assassination tasks). */
    public final Node[][] castleMaskA;
    public final Node[][] parameters;

    protected SearchState(Node[][] nodes) {
        this.nodes = nodes;
        this.castleMaskA = nodes;
        this.parameters = nodes;
    }
}
