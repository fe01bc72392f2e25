/*
 * Read access to search state: a configuration Result, two PssProvider tables, an int lookup by
 * id, a counts array, SearchNode cells readable as a grid or by row and column, SapFactory groups
 * and a SubgraphTable.
 */
package ch.alnono.search.api;

import ch.alnono.commons.result.Result;
import ch.alnono.search.memo.SapFactory;
import ch.alnono.search.model.SearchNode;
import ch.alnono.flow.network.SubgraphTable;
import ch.alnono.pss.events.source.PssProvider;

/**
 * Доступ к состоянию поиска.
 */
public interface SearchContext {
    public Result getConfig();

    public PssProvider getFirstTable();

    public PssProvider getSecondTable();

    int valueAt(int id);

    public int[] getCounts();

    public SearchNode cellAt(int row, int column);

    public SearchNode[][] getCells();

    public SapFactory[] getGroups();

    public SubgraphTable getLevel();
}
