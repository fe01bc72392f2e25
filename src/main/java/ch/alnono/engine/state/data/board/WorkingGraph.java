package ch.alnono.engine.state.data.board;

import ch.alnono.chess.board.model.graph.Graph;
import ch.alnono.commons.scoring.Score;
import ch.alnono.pss.state.Cell;
import ch.alnono.search.core.tree.state.SearchState;
import ch.alnono.search.node.Node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A strategy whose paths can be changed: nodes[side][slot].
 */
public abstract class WorkingGraph extends SearchState implements Graph {

    public final Score metadata;

    protected WorkingGraph(Node[][] nodes, Score metadata) {
        super(nodes);
        this.metadata = metadata;
    }

    @Override
    public final Cell getCell(int side, int slot) {
        return nodes[side][slot];
    }

    @Override
    public final Score getMetadata() {
        return metadata;
    }

    @Override
    public final String describe() {
        StringBuilder b = new StringBuilder();
        // Only sides 0 and 1 are printed, whatever the length of nodes.
        for (int side = 0; side <= 1; side++) {
            b.append(side == 0 ? "w:" : "b:");
            for (Node n : nodes[side]) {
                b.append(' ').append(n);
            }
            b.append('\n');
        }
        return b.toString();
    }

    /**
     * The paths of the men that move (one-node paths are left out), each up to its '<' mark with
     * the victim written without brackets ("Pd7xPe2|e4"), joined by ", " in rows of at most width
     * characters (003 board/Board.describeRank).
     */
    @Override
    public final List<String> describeSide(int side, int width) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (Node n : nodes[side]) {
            // A path whose head is its tail has a single node and is left out.
            if (n.chain.head == n.chain.tail) {
                continue;
            }
            String s = n.toString();
            // Every listed path's text must contain '<'; without it substring(0, -1) throws
            // StringIndexOutOfBoundsException.
            s = s.substring(0, s.indexOf('<')).replace(']', '|').replace("[", "");
            // The 2 counts the ", " separator: with width 20, a 10-character row takes an
            // 8-character path (10 + 2 + 8 = 20) but not a 9-character one.
            if (line.length() + s.length() + 2 > width) {
                lines.add(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(", ");
            }
            line.append(s);
        }
        if (line.length() > 0) {
            lines.add(line.toString());
        }
        return lines;
    }

    protected static Node[][] copyNodes(Node[][] nodes) {
        // New outer and inner arrays, each node replaced by its copy(), so editing the copy's
        // arrays leaves the source's arrays alone.
        Node[][] copy = new Node[nodes.length][];
        for (int s = 0; s < nodes.length; s++) {
            copy[s] = new Node[nodes[s].length];
            for (int i = 0; i < nodes[s].length; i++) {
                copy[s][i] = nodes[s][i].copy();
            }
        }
        return copy;
    }

    @Override
    public final int hashCode() {
        return Arrays.deepHashCode(nodes);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof WorkingGraph)) {
            return false;
        }
        // Only nodes are compared; metadata is ignored, and a Strategy and a NodeGrid with equal
        // nodes are equal, with the same deepHashCode.
        return Arrays.deepEquals(nodes, ((WorkingGraph) obj).nodes);
    }

    @Override
    public String toString() {
        return describe();
    }
}
