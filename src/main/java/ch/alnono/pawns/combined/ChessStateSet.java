package ch.alnono.pawns.combined;

import ch.alnono.chess.movegen.entries.Entry;
import ch.alnono.chess.movegen.entries.FixedEntry;
import ch.alnono.chess.movegen.entries.LinkedEntry;
import ch.alnono.chess.movegen.entries.MultiEntry;
import ch.alnono.chess.movegen.sides.state.SideStates;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.commons.paths.NameTable;
import ch.alnono.commons.pieces.Piece;
import ch.alnono.commons.pieces.PieceTables;
import ch.alnono.pawns.forbidden.Assignment;
import ch.alnono.pawns.tables.maps.DistanceMap;

import java.io.Serializable;
import java.util.List;

/**
 * The distance tables of one side: a Matrix per piece kind (1 to 6, 7 the union of kinds 2 to 5
 * for a promotion to an open kind), the promotion maps per kind and file, and the entries of the
 * man codes 0 to 393 built from them.
 */
public class ChessStateSet implements Serializable {

    public final int color;
    /** The footprints the tables were built for (the key of a cached frame). */
    public final List pawnKey;
    public final Matrix[] matrices;
    public final DistanceMap[][] lookups;
    public final Entry[] entries;

    /** Other names of matrices and lookups (the arrays are the same). */
    public final Matrix[] counts;
    public final Matrix[] byRule;
    public final DistanceMap[][] maps;

    /**
     * @param template true to build the tables of every kind; false for a frame whose tables are
     *                 set by the caller
     */
    public ChessStateSet(int color, boolean template, List pawnKey) {
        this.color = color;
        this.pawnKey = pawnKey;
        matrices = new Matrix[8];
        if (template) {
            for (int i = 0; i <= 6; i++) {
                matrices[i] = new Matrix(PieceTables.pieces[color][i]);
            }
            // the union reads the tables 2 to 5 of this array, so it comes last
            Piece union = PieceTables.pieces[color][7];
            matrices[7] = new CombinedForbiddenSet(union, matrices);
        }
        lookups = new DistanceMap[8][8];
        entries = new Entry[394];
        counts = matrices;
        byRule = matrices;
        maps = lookups;
    }

    /** Sets up the basic moves of every kind for the men that cannot move (given per side and square). */
    public final void applyMoves(int[][] fixedKinds, SideStates white, SideStates black) {
        for (int i = 1; i <= 6; i++) {
            matrices[i].filterMoves(fixedKinds, white, black);
        }
    }

    /**
     * Removes the moves blocked by the given squares from the kinds 1 to 6.
     *
     * @return true if no move was removed
     */
    public final boolean addSquares(int[] squares) {
        boolean unchanged = true;
        for (int i = 1; i <= 6; i++) {
            unchanged &= matrices[i].prune(squares);
        }
        return unchanged;
    }

    /** Clears the moves the footprints make impossible and recomputes the distances, then the union. */
    public final void build(boolean fixed, int free, List<Assignment> footprints, long[] attacks, int castleSquares) {
        for (int i = 1; i <= 6; i++) {
            long mask = attacks != null ? attacks[i] : 0;
            matrices[i].addAttacks(footprints, fixed, free, mask, castleSquares);
        }
        ((CombinedForbiddenSet) matrices[7]).copy();
    }

    /** Recomputes the promotion maps from the pawn tables. */
    public final void complete() {
        Matrix pawns = matrices[6];
        for (int i = 2; i <= 5; i++) {
            for (int j = 0; j <= 7; j++) {
                lookups[i][j].recompute(pawns);
            }
        }
        for (int j = 0; j <= 7; j++) {
            lookups[7][j].recompute(pawns);
        }
    }

    /**
     * Builds the entries of the codes 0 to 289: an unreachable one for a promotion that needs more
     * than maxDiff moves, none for the combined castling codes (built by the caller).
     */
    public final void applyFreeMoves(int maxDiff) {
        Matrix pawns = matrices[6];
        for (int i = 0; i <= 289; i++) {
            if (Symbol.diffs[i] > maxDiff) {
                entries[i] = new FixedEntry(NameTable.encodings[color][i]);
            } else if (i == 26 || i == 29 || i == 28 || i == 27 || i == 32 || i == 33) {
                // combined codes get their entry from the codes they stand for
            } else if (i >= 34) {
                entries[i] = new Entry(NameTable.encodings[color][i], pawns, this);
            } else {
                entries[i] = new Entry(NameTable.encodings[color][i], matrices[Symbol.lengthsA[i]], this);
            }
        }
    }

    /** Recomputes the combined entries, the promotions to an open kind first. */
    public final void compact() {
        for (int i = 330; i <= 393; i++) {
            if (entries[i] instanceof MultiEntry) {
                ((MultiEntry) entries[i]).updateDistances();
            }
        }
        for (int i : Encoding.LINKED) {
            if (entries[i] instanceof LinkedEntry) {
                ((LinkedEntry) entries[i]).updateDistances();
            }
        }
    }
}
