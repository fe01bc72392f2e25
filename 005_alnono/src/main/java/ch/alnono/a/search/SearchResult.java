/*
 * Per-task container for a search's move tree, solution array, statistics and score, plus the
 * stopRequested flag that PlayingListener raises around verification. SolverTask creates one for
 * each task.
 */
package ch.alnono.a.search;

import ch.alnono.engine.core.MoveNode;
import ch.alnono.engine.notation.moves.MoveTree;
import ch.alnono.play.search.StrategyTable;
import ch.alnono.game.strategy.check.score.StrategyScore;

public final class SearchResult {

    public MoveTree moves;


    public final StrategyTable tabiya = new StrategyTable();
    public MoveNode[] solutions;
    public final SearchStats stats = new SearchStats();
    public StrategyScore evaluation;
    /**
     * True while a found strategy is being verified.
     */
    public volatile boolean stopRequested;

    
}
