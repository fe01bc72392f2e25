package ch.alnono.engine.seek.board.strategy;

import ch.alnono.commons.scoring.Score;
import ch.alnono.engine.state.data.board.WorkingGraph;
import ch.alnono.pawns.combined.ChessStateSet;
import ch.alnono.search.node.CapturePathState;
import ch.alnono.search.node.Node;
import ch.alnono.search.node.SearchNode;
import ch.alnono.solver.StrategyState;

/**
 * A strategy for a problem: officers (slots 0 to 7) are SearchNodes, pawns (8 to 15)
 * CapturePathStates.
 */
public class Strategy extends WorkingGraph {

    protected Strategy(Node[][] nodes, Score metadata) {
        super(nodes, metadata);
    }

    /** A strategy of the given paths, with no problem attached (a strategy read from a game). */
    public static Strategy of(Node[][] nodes) {
        return new Strategy(nodes, null);
    }

    /** The strategy with every piece on its start square. */
    public static Strategy create(StrategyState context) {
        return new Strategy(startNodes(context.handlers), context.context);
    }

    protected static Node[][] startNodes(ChessStateSet[] handlers) {
        Node[][] nodes = new Node[2][16];
        for (int side = 0; side <= 1; side++) {
            for (int slot = 0; slot <= 15; slot++) {
                nodes[side][slot] = slot < 8
                        ? SearchNode.create(side, slot, handlers[side])
                        : CapturePathState.createCapture(side, slot);
            }
        }
        return nodes;
    }

    @Override
    public Strategy copy() {
        return new Strategy(copyNodes(nodes), metadata);
    }
}
