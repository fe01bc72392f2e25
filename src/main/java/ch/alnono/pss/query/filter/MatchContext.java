package ch.alnono.pss.query.filter;

import ch.alnono.chess.board.model.graph.Graph;
import ch.alnono.search.graph.Walker;

/**
 * What a path condition is tested against: a strategy, seen through the query view
 * (ch.alnono.chess.analysis.query.Condition extends it).
 */
public interface MatchContext {

    Graph getInput();

    int getCount(int ix);

    Walker getCell(int side, int idx);
}
