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
    /** Other names of nodes, as the older engine's tasks read it (003 Board.squares / params). */
    public final Node[][] squares, params;
    public final Node[][] pieces;

    protected SearchState(Node[][] nodes) {
        this.nodes = nodes;
        this.castleMaskA = nodes;
        this.parameters = nodes;
        this.squares = nodes;
        this.params = nodes;
        this.pieces = nodes;
    }
}
