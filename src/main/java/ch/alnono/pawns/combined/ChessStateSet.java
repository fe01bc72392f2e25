package ch.alnono.pawns.combined;

import ch.alnono.analysis.cache.AnalysisFrame;
import ch.alnono.chess.movegen.entries.Entry;
import ch.alnono.pawns.tables.maps.DistanceMap;

import java.util.List;

/**
 * 002's name of 003 analysis/cache/AnalysisFrame, the distance tables of one side: a Matrix per
 * piece kind (1 to 6, 7 the union of kinds 2 to 5), the promotion maps per kind and file, and the
 * entries of the man codes 0 to 393. Only the other names 002's callers use are added here, and the
 * footprints a frame was built for (the key of a cached frame).
 */
public class ChessStateSet extends AnalysisFrame {

    /** The footprints the tables were built for (the key of a cached frame). */
    public final List pawnKey;

    /** Other names of analyzers, squareGrid and nodes (the arrays are the same). */
    public final Matrix[] matrices;
    public final Matrix[] counts;
    public final Matrix[] byRule;
    /** Other name of analyzers, as the 003 cmo classes read it. */
    public final Matrix[] costTables;
    /**
     * lookups and maps are both squareGrid, and entries is nodes; a write through one name shows
     * through the others.
     */
    public final DistanceMap[][] lookups;
    public final DistanceMap[][] maps;
    public final Entry[] entries;

    /**
     * @param template true to build the tables of every kind; false for a frame whose tables are
     *                 set by the caller
     */
    public ChessStateSet(int color, boolean template, List pawnKey) {
        // The aliases below are read after super returns; if AnalysisFrame later assigns a new
        // array to one of its fields, these final fields keep the old one.
        super(color, template);
        this.pawnKey = pawnKey;
        // AnalysisFrame creates analyzers as a Matrix array
        matrices = counts = byRule = costTables = (Matrix[]) analyzers;
        lookups = maps = squareGrid;
        entries = nodes;
    }

    /** Other name of allMatch: removes the moves blocked by the squares; true if none was removed. */
    public final boolean addSquares(int[] squares) {
        return allMatch(squares);
    }

    /** Other name of fillAll. */
    public final void build(boolean fixed, int free, List footprints, long[] attacks, int castleSquares) {
        fillAll(fixed, free, footprints, attacks, castleSquares);
    }

    /** Other name of linkSquares. */
    public final void complete() {
        linkSquares();
    }

    /** Other name of buildNodes. */
    public final void applyFreeMoves(int maxDiff) {
        buildNodes(maxDiff);
    }

    /** Other name of resetLinks. */
    public final void compact() {
        resetLinks();
    }
}
