/*
 * Holds the mutable search state shared by the checkers. It contains a 2 by 16 grid of SearchNode
 * cells, one int limit per side, the SolutionFormatter graph whose chosenMask and choices are
 * read, and the tables that other code reaches through SearchContext. The constructor fills every
 * cell with a new SearchNode and builds one SapFactory per side from graph.choices. The
 * PssProvider, NodeBuilder and LevelTable fields start null and are assigned from outside.
 * Equality and hashing depend only on limits and cells.
 */
package ch.alnono.search;

import ch.alnono.solver.SolutionFormatter;
import ch.alnono.commons.result.Result;
import ch.alnono.search.api.SearchContext;
import ch.alnono.search.memo.SapFactory;
import ch.alnono.search.core.api.model.Cell;
import ch.alnono.search.model.LevelTable;
import ch.alnono.search.model.NodeBuilder;
import ch.alnono.flow.network.SubgraphTable;
import ch.alnono.search.hash.HashTable;
import ch.alnono.search.hash.SearchBuffer;
import ch.alnono.search.core.bounds.moves.SearchNode;
import ch.alnono.pss.events.source.PssProvider;

import java.util.Arrays;

/*
Search state: a grid of cells and a limit per side, together with the tables used by the checks.
 */
public final class Position implements SearchContext {

    public final SolutionFormatter graph;
    /**
     * Indexed by side. CountChecker compares against it and MoveFinder decrements it, so it is
     * shared and changed in place.
     */
    public final int[] limits;
    public final SearchNode[][] cells;
    private HashTable tableB;
    private SearchBuffer aggregationSet;
    public SapFactory[] layers;
    public NodeBuilder[] joints;
    public LevelTable choices;
    public SubgraphTable level;
    public PssProvider primaryTable;
    public PssProvider secondaryTable;



    /**
     * graph.choices needs at least two entries, one per side.
     */
    public Position(SolutionFormatter graph) {
        this.graph = graph;

        this.cells = new SearchNode[2][16];
        this.aggregationSet = new SearchBuffer();
        this.tableB = new HashTable();
        this.limits = new int[2];

        for (int side = 0; side <= 1; side++) {
            for (int index = 0; index <= 15; index++) {
                this.cells[side][index] = new SearchNode();
            }
        }

        this.layers = new SapFactory[2];
        this.layers[0] = new SapFactory(graph.choices[0]);
        this.layers[1] = new SapFactory(graph.choices[1]);
        this.level = new SubgraphTable(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public final SubgraphTable getLevel() {
        return level;
    }

    @Override
    public final PssProvider getSecondTable() {
        return primaryTable;
    }

    @Override
    public final PssProvider getFirstTable() {
        return secondaryTable;
    }

    @Override
    public final SapFactory[] getGroups() {
        return layers;
    }

    @Override
    public final Result getConfig() {
        return graph.source;
    }

    @Override
    public final Cell cellAt(int side, int i) {
        return this.cells[side][i];
    }

    @Override
    public final Cell[][] getCells() {
        return this.cells;
    }

    @Override
    public final int valueAt(int side) {
        return this.limits[side];
    }

    /**
     * Returns the live array, so a caller that writes into it changes this position's limits.
     */
    @Override
    public final int[] getCounts() {
        return this.limits;
    }

    /**
     * Only limits and cells enter the hash, matching equals, so the graph and tables play no part
     * in either.
     */
    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(this.limits);
        result = prime * result + Arrays.deepHashCode(this.cells);
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (this.getClass() != obj.getClass())
            return false;
        Position other = (Position) obj;
        if (!Arrays.equals(this.limits, other.limits))
            return false;
        // Cells are compared element by element with deepEquals, so SearchNode's own equals
        // decides the result.
        if (!Arrays.deepEquals(this.cells, other.cells))
            return false;
        return true;
    }


}
