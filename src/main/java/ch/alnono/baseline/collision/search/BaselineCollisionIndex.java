/*
 * Records which graph nodes the ends of 32 routes (two layers of 16 squares on the shared
 * Position) connect to. A route head's backward-arc node goes into firstColorSet, and a route
 * tail's forward-arc node goes into secondColorSet. The sets are public and match the board only
 * as of the last refresh call.
 */
package ch.alnono.baseline.collision.search;

import ch.alnono.trellis.Position;
import ch.alnono.search.graph.Spp;
import ch.alnono.b.a.b.search2.Line;
import ch.alnono.flow.graph.BitSet256;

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
     * Both sets are cleared first so nodes from an earlier board do not linger. A node value of -1
     * marks a route end with no arc, and such ends are skipped.
     */
    public void refresh() {
        this.firstColorSet.clear();
        this.secondColorSet.clear();

        for (int layer = 0; layer <= 1; layer++) {
            for (int squareIndex = 0; squareIndex <= 15; squareIndex++) {
                Line route;
                if (((Spp)(route = board.squares[layer][squareIndex]).head().value).backwardArcs.node != -1) {
                    this.firstColorSet.set(((Spp)route.head().value).backwardArcs.node);
                }
                if (((Spp)route.tail().value).forwardArcs.node != -1) {
                    this.secondColorSet.set(((Spp)route.tail().value).forwardArcs.node);
                }
            }
        }
    }
}
