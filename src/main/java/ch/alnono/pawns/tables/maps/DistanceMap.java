package ch.alnono.pawns.tables.maps;

import ch.alnono.analysis.tables.BoardTables;
import ch.alnono.commons.board.Squares;
import ch.alnono.analysis.cache.PieceAttacks;

import java.io.Serializable;

/**
 * Distances of a pawn that promotes on one square of a file (the square of the promotion rank)
 * and then goes on as the piece of the attacker's tables: the pawn's way to the promotion square,
 * followed by the piece's way from there. Rows are the start squares, columns the targets.
 */
public final class DistanceMap implements Serializable {

    private final PieceAttacks attacker;
    private final int square;

    /** Moves to reach a target (62 and more: unreachable). */
    public final byte[][] distances;
    /** Moves counted for captures (the pawn's capture distance at the promotion square). */
    public final byte[][] captures;
    /** Captures the pawn needs to reach the promotion square, as one row per start square. */
    public final byte[][] rows;
    /** Captures needed to reach a target. */
    public final byte[][] rowCaptures;

    public DistanceMap(PieceAttacks attacker, PieceAttacks victim, int file) {
        this.attacker = attacker;
        // white promotes on rank 8, black on rank 1
        this.square = Squares.squareAt[attacker.piece.kind == 0 ? 7 : 0][file];
        distances = new byte[64][64];
        captures = new byte[64][64];
        // No row arrays are allocated: recompute points each row at a row of BoardTables shared by
        // every map, so rows must not be written through.
        rows = new byte[64][];
        rowCaptures = new byte[64][64];
        recompute(victim);
    }

    /** The map of base for another table of the promoted piece (a table built for another key). */
    public DistanceMap(DistanceMap base, PieceAttacks attacker, PieceAttacks victim) {
        this.attacker = attacker;
        // Only the promotion square is taken from base; all four tables are rebuilt from attacker
        // and victim.
        this.square = base.square;
        distances = new byte[64][64];
        captures = new byte[64][64];
        rows = new byte[64][];
        rowCaptures = new byte[64][64];
        recompute(victim);
    }

    /**
     * Fills the tables from the pawn's tables: to the promotion square the pawn's own distances,
     * elsewhere the pawn's distance plus the piece's distance from the promotion square.
     */
    public final void recompute(PieceAttacks victim) {
        for (int src = 0; src <= 63; src++) {
            int needed = victim.pathCost[src][square];
            // Capture counts below levelTable.length select a prepared row, 16 marks an
            // unreachable promotion square, and any other count throws.
            if (needed < BoardTables.levelTable.length) {
                rows[src] = BoardTables.levelTable[needed];
            } else if (needed == 16) {
                // 16: the promotion square cannot be reached
                rows[src] = BoardTables.defaultRow;
            } else {
                throw new IllegalStateException("Wrong captures: " + needed);
            }
            int moveDistance = victim.distance[src][square];
            int captureDistance = victim.pawnDistance[src][square];
            for (int dst = 0; dst <= 63; dst++) {
                // At the promotion square only the pawn's own values count; the promoted piece
                // adds no moves there.
                if (dst == square) {
                    rowCaptures[src][dst] = victim.pathCostAlt[src][dst];
                    distances[src][dst] = (byte) moveDistance;
                    captures[src][dst] = (byte) captureDistance;
                } else {
                    // Copied value by value, so rowCaptures, unlike rows, can differ from the
                    // shared row at the promotion square.
                    rowCaptures[src][dst] = rows[src][dst];
                    // Capped at 124 so the sum stays within a byte: two unreachable parts give 62
                    // + 62 = 124, while a sum such as 100 + 50 = 150 would wrap negative in the
                    // cast.
                    distances[src][dst] = (byte) Math.min(124, moveDistance + attacker.distance[square][dst]);
                    captures[src][dst] = distances[src][dst];
                }
            }
        }
    }

    @Override
    public final String toString() {
        return "PAPM [p=" + attacker.piece + ", pS=" + Squares.name(square) + "]";
    }
}
