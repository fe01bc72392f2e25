package ch.alnono.engine.seek.solver.grid;

import ch.alnono.board.Board;
import ch.alnono.chess.movegen.PositionAnalyzer;
import ch.alnono.chess.state.Position;
import ch.alnono.commons.scoring.Score;
import ch.alnono.engine.seek.board.strategy.Strategy;
import ch.alnono.search.node.Node;

/**
 * The strategy a seeker builds, path by path.
 */
public final class NodeGrid extends Strategy {

    /** The pending state of each side. */
    public final Position[] sides;

    private NodeGrid(Node[][] nodes, Score metadata, Position[] sides) {
        super(nodes, metadata);
        // The array is held, not copied, so changes made through the caller's array show here.
        this.sides = sides;
    }

    /**
     * The seeker's first strategy (003 board/Board.create): the men that never move complete on
     * their squares, the king and rooks by the castlings still open, the men every placement puts
     * on one square there; the pending states of both sides get what that leaves to do.
     */
    public static NodeGrid create(PositionAnalyzer data, Position[] sides) {
        return new NodeGrid(Board.create(data, sides).squares, data.position, sides);
    }

    @Override
    public NodeGrid copy() {
        // The copy gets new node arrays but shares this grid's sides array and metadata, so
        // pending-state changes show in both.
        return new NodeGrid(copyNodes(nodes), metadata, sides);
    }
}
