package ch.alnono.pawns.combined;

import ch.alnono.analysis.cache.PieceAttacks;
import ch.alnono.commons.graph.Edge;
import ch.alnono.commons.pieces.Piece;
import ch.alnono.pawns.forbidden.Assignment;
import ch.alnono.pawns.forbidden.ForbiddenPawnSet;

import java.util.List;

/**
 * 002's name of 003 analysis/cache/PieceAttacks: the move and distance tables of one piece kind of
 * one side for the 64 squares (basic moves by from-square, step distance by from- and to-square, 62
 * if unreachable, and for pawns the capture counts of the routes). Only the other names 002's
 * callers use are added here; the tables that PieceAttacks may replace (moves, pawnDistance) are
 * read under PieceAttacks' own names.
 */
public class Matrix extends PieceAttacks {

    /** Other names of distance (the arrays are the same). */
    public final byte[][] castleMaskE;
    public final byte[][] castleMask;
    public final byte[][] values;
    public final byte[][] base;
    public final byte[][] distances;
    public final byte[][] steps;
    /** Other name of distance, as the victim search reads it. */
    public final byte[][] costs;
    /** Other name of slots: the move by from- and to-square. */
    public final Edge[][] edgeIndex;
    /** Other name of buffer: a scratch distance table. */
    public final byte[][] working;
    /**
     * Other names of pathCost (the captures a route needs) and pathCostAlt, as 002's searches read
     * them. PieceAttacks sets both only in its constructors; a subclass that replaces them sets
     * both names (CombinedForbiddenSet).
     */
    public byte[][] state;
    public byte[][] tables;

    public Matrix(Piece p) {
        super(p);
        // All seven names are one array, the distance field; a write through any of them shows
        // through all.
        castleMaskE = castleMask = values = base = distances = steps = costs = distance;
        edgeIndex = slots;
        working = buffer;
        // Read after super, so they take what the PieceAttacks constructor assigned; a later
        // reassignment of pathCost or pathCostAlt is not followed.
        state = pathCost;
        tables = pathCostAlt;
    }

    public Matrix(Matrix pap, ForbiddenPawnSet board) {
        super(pap, board);
        // Same aliasing as in the other constructor, over the arrays the copying constructor set
        // up.
        castleMaskE = castleMask = values = base = distances = steps = costs = distance;
        edgeIndex = slots;
        working = buffer;
        state = pathCost;
        tables = pathCostAlt;
    }

    /** The moves and distances for the given footprints (generateMoves). */
    public final void initialize(int maxPathSearch, List mustMoves) {
        generateMoves(maxPathSearch, mustMoves);
    }

    /** The distances of a copy made for a new key (computeReach). */
    public final void build() {
        computeReach();
    }

    /** Fills the key of the tables of a kind and side from the footprints (populateBoard). */
    public static void fillKey(List<Assignment> points, int side, int level, ForbiddenPawnSet key) {
        populateBoard(points, side, level, key);
    }
}
