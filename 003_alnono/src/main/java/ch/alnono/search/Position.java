/*
 * Holds the two-sided search state that MoveSearch2 reads and updates, and exposes it through the
 * SearchState getters. The constructor allocates 16 empty route nodes per side, a zero count per
 * side, one PieceAnalyzer per side over that side's config part and cache, an unbounded
 * SubGraphTable, and empty bitboards. info, moves and state are not set here and stay null until
 * assigned. equals and hashCode use only counts and squares, so two positions with equal counts
 * and routes compare equal even if their other fields differ.
 */
package ch.alnono.search;

import ch.alnono.analysis.cache2.PieceAnalyzer;
import ch.alnono.analysis.cache2.PieceCache;
import ch.alnono.engine.core.analysis.SearchState;
import ch.alnono.engine.strategy.path.board.BoardView;
import ch.alnono.baseline.collision.search.RouteNode;
import ch.alnono.commons.board.Board;
import ch.alnono.commons.indexed.bits.Bitboard;
import ch.alnono.flow.graph.SubGraphTable;
import ch.alnono.solver.cache.Strategy;
import ch.alnono.solver.graph.CoefficientCoder;
import ch.alnono.solver.graph.LevelTable;
import ch.alnono.solver.graph.SppGraph;

import java.util.Arrays;

/**
 * Mutable search state: per-side route nodes, counts, analysers and cached graph tables.
 */
public final class Position implements SearchState {

    /**
     * Indexed as [side][0..15]. MoveSearch2 also indexes the first dimension with a node level,
     * and the second with symbols (1 to 3) or with indexes 8 to 15.
     */
    public final RouteNode[][] squares;
    /**
     * A per-side budget that MoveSearch2 decrements whenever it reserves a cost. It starts at 0,
     * so any reservation returns -1 until something raises it.
     */
    public final int[] counts;
    public final SubGraphTable bound;
    public final PieceAnalyzer[] generators;
    public final Bitboard[] slots;
    public final long[] flags;
    public final Strategy config;
    public final int[][] indexes;
    public boolean dirty;
    public SppGraph[] moves;
    public LevelTable state;

    public BoardView info;

    public Position(final Strategy config, final PieceCache cache1, final PieceCache cache2) {

        this.config = config;
        this.flags = new long[2];

        this.squares = new RouteNode[2][16];
        this.counts = new int[2];

        for (int i = 0; i <= 1; i++) {
            for (int j = 0; j <= 15; j++) {
                this.squares[i][j] = new RouteNode();
            }
        }

        this.generators = new PieceAnalyzer[2];
        // Each side's analyser gets its own cache, cache1 for side 0 and cache2 for side 1, but
        // both share config.settings.
        this.generators[0] = new PieceAnalyzer(config.parts[0], cache1, config.settings);
        this.generators[1] = new PieceAnalyzer(config.parts[1], cache2, config.settings);
        // Both limits are Integer.MAX_VALUE, so the table starts with no effective bound.
        this.bound = new SubGraphTable(Integer.MAX_VALUE, Integer.MAX_VALUE);
        this.slots = new Bitboard[2];
        this.slots[0] = new Bitboard(0l);
        this.slots[1] = new Bitboard(0l);
        this.indexes = new int[2][16];
    }

    @Override
    public final SubGraphTable getBound() {
        return bound;
    }

    @Override
    public final BoardView getInfo() {
        return info;
    }

    @Override
    public final PieceAnalyzer[] getGenerators() {
        return generators;
    }

    @Override
    public final Board getConfig() {
        return this.config.settings;
    }

    @Override
    public final CoefficientCoder squareAt(final int side, final int index) {
        return this.squares[side][index];
    }

    @Override
    public final CoefficientCoder[][] getSquares() {
        // Returns the live array, so callers can modify routes in place.
        return this.squares;
    }

    @Override
    public final int countOf(final int side) {
        return this.counts[side];
    }

    @Override
    public final int[] getCounts() {
        // Returns the live counts array, not a copy. Writes through it, as MoveSearch2 makes to
        // board.counts, change this position and its hash.
        return this.counts;
    }

    /**
     * Hashes the same two fields that equals compares. Because counts change during search, a
     * Position stored in a hash-based collection should not be mutated while it is there.
     */
    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(counts);
        result = prime * result + Arrays.deepHashCode(squares);
        return result;
    }

    @Override
    public final boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match. Position is final, so this is equivalent to an instanceof check on
        // non-null objects.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Position other = (Position)obj;
        if (!Arrays.equals(counts, other.counts)) {
            return false;
        }
        if (!Arrays.deepEquals(squares, other.squares)) {
            return false;
        }
        return true;
    }
}
