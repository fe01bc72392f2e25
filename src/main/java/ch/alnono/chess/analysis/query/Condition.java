/*
 * Gives query nodes the data they test against: it extends MatchContext with getters for a score,
 * a blocking table, a graph, indexed counts, walkers by side and index, analyzers and a bound.
 */
package ch.alnono.chess.analysis.query;

import ch.alnono.analysis.cache2.PieceAnalyzer;
import ch.alnono.search.graph.BlockingTable;
import ch.alnono.search.graph.Walker;
import ch.alnono.engine.proof.model.graph.bounds.Bound;
import ch.alnono.chess.board.model.graph.Graph;
import ch.alnono.commons.scoring.Score;

public interface Condition extends ch.alnono.pss.query.filter.MatchContext {
    Score getMetadata();

    BlockingTable getTarget();

    Graph getInput();

    int getCount(int ix);

    int[] getIndexes();

    Walker getCell(int side, int idx);

    Walker[][] getCells();

    PieceAnalyzer[] getNodes();

    Bound getRoot();
}
