package ch.alnono.engine.seek.progress;

import ch.alnono.engine.seek.solver.grid.NodeGrid;

/**
 * Told by a seeker about each strategy it finds and when it has finished.
 */
public interface ProgressListener {

    /**
     * The grid passed in is a NodeGrid, which StrategyListener hands on as a Strategy.
     */
    void solutionFound(NodeGrid strategy);

    void seekFinished();
}
