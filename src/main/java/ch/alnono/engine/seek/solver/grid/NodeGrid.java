package ch.alnono.engine.seek.solver.grid;

import ch.alnono.chess.movegen.PositionAnalyzer;
import ch.alnono.chess.state.Position;
import ch.alnono.commons.scoring.Score;
import ch.alnono.engine.seek.board.strategy.Strategy;
import ch.alnono.pawns.combined.ChessStateSet;
import ch.alnono.search.node.Node;

/**
 * The strategy a seeker builds, path by path.
 */
public final class NodeGrid extends Strategy {

    /** The pending state of each side. */
    public final Position[] sides;

    private NodeGrid(Node[][] nodes, Score metadata, Position[] sides) {
        super(nodes, metadata);
        this.sides = sides;
    }

    public static NodeGrid create(PositionAnalyzer data, Position[] sides) {
        ChessStateSet[] handlers = {data.sides[0].pieceGraph, data.sides[1].pieceGraph};
        return new NodeGrid(startNodes(handlers), data.position, sides);
    }

    @Override
    public NodeGrid copy() {
        return new NodeGrid(copyNodes(nodes), metadata, sides);
    }
}
