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
    public final Node[][] squares, params, paths;
    public final Node[][] pieces;
    /** Other name of nodes, as cache/pass (PassValiditySet, ValidPassSet) reads it. */
    public final Node[][] tables;

    /** The node of a side's slot, as the older engine's PawnCrossCaptures reads it. */
    public final Node getState(int side, int slot) {
        // Indexed side first, then slot, as nodes[side][slot] is laid out.
        return nodes[side][slot];
    }

    protected SearchState(Node[][] nodes) {
        // Every alias below is this same array, not a copy. A write through any one name is seen
        // through all the others.
        this.nodes = nodes;
        this.castleMaskA = nodes;
        this.parameters = nodes;
        this.squares = nodes;
        this.params = nodes;
        this.paths = nodes;
        this.pieces = nodes;
        this.tables = nodes;
    }
}
