package ch.alnono.baseline.collision.search;

import ch.alnono.search.Position;
import ch.alnono.solver.graph.SppNode;
import ch.alnono.flow.graph.BitSet256;

/**
 * Marks, for both layers, the edge indices reached by the upper route's backward edges and the
 * lower route's forward edges.
 */
public final class BaselineCollisionIndex {

    private final Position board;
    public final BitSet256 firstColorSet;
    public final BitSet256 secondColorSet;

    public BaselineCollisionIndex(Position board) {
        this.board = board;
        this.firstColorSet = BitSet256.create();
        this.secondColorSet = BitSet256.create();
    }

    /**
     * Clears both sets first, so stale indices from an earlier board never survive a refresh.
     */
    public void refresh() {
        this.firstColorSet.clear();
        this.secondColorSet.clear();

        for (int layer = 0; layer <= 1; layer++) {
            for (int squareIndex = 0; squareIndex <= 15; squareIndex++) {
                RouteNode route;
                // Index -1 means no edge and is skipped.
                if (((SppNode)(route = board.squares[layer][squareIndex]).getUpper().head).backwardEdges.index != -1) {
                    this.firstColorSet.set(((SppNode)route.getUpper().head).backwardEdges.index);
                }
                if (((SppNode)route.getLower().head).forwardEdges.index != -1) {
                    this.secondColorSet.set(((SppNode)route.getLower().head).forwardEdges.index);
                }
            }
        }
    }
}
