package ch.alnono.engine.seek.board.strategy;

import ch.alnono.board.Board;
import ch.alnono.commons.scoring.Score;
import ch.alnono.engine.state.data.board.WorkingGraph;
import ch.alnono.search.node.Node;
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
        // Metadata is null here, so getMetadata on such a strategy returns null.
        return new Strategy(nodes, null);
    }

    /** The strategy with every piece on its start square (the men that never move complete there: 003 board/Board). */
    public static Strategy create(StrategyState context) {
        return new Strategy(Board.fromInput(context).squares, context.context);
    }

    @Override
    public Strategy copy() {
        // The copy gets fresh node arrays but keeps the very same metadata object.
        return new Strategy(copyNodes(nodes), metadata);
    }
}
