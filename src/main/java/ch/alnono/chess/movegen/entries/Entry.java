package ch.alnono.chess.movegen.entries;

import ch.alnono.commons.board.Squares;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.analysis.cache.AnalysisFrame;
import ch.alnono.analysis.cache.PieceAttacks;
import ch.alnono.pawns.tables.maps.DistanceMap;

import java.io.Serializable;

/**
 * Distances of one man's code (a piece on its start square, a castled piece, a pawn promoting to a
 * given kind on a given square) from its start square: rows are the squares it starts on, columns
 * the targets. Codes 34 to 289 (promotions to a known kind) read the promotion tables of the
 * frame, the others the tables of their kind.
 */
public class Entry implements Serializable {

    public final Encoding encoding;

    /** Moves to a target (62 and more: unreachable). */
    public byte[][] distances;
    /** Moves counted for captures. */
    public byte[][] captures;
    /** Captures needed at least to reach a target (16: unreachable). */
    public byte[][] levels;
    /** Captures needed to reach a target by the routes of fewest moves. */
    public byte[][] maxLevels;

    /**
     * Leaves all four tables null; the subclass must set them before any lookup.
     */
    protected Entry(Encoding encoding) {
        this.encoding = encoding;
    }

    public Entry(Encoding encoding, PieceAttacks matrix, AnalysisFrame frame) {
        this.encoding = encoding;
        // Codes 34 to 289 inclusive read the frame, indexed by the code's kind and the file of its
        // target square encoding.to.
        if (encoding.index >= 34 && encoding.index <= 289) {
            DistanceMap map = frame.squareGrid[Encoding.kinds[encoding.index]][Squares.files[encoding.to]];
            distances = map.distances;
            captures = map.captures;
            levels = map.rows;
            maxLevels = map.rowCaptures;
        } else {
            distances = matrix.distance;
            captures = matrix.pawnDistance;
            levels = matrix.pathCost;
            maxLevels = matrix.pathCostAlt;
        }
    }

    /**
     * Moves the man needs from its start square to the square: the castled king one more (the
     * castling), a piece still on its start square none.
     */
    public int distanceFrom(int square) {
        int index = encoding.index;
        int from = encoding.from;
        // Codes 24 and 25 add one move for the castling. A table value of 3 gives 4, and 62 gives
        // 63, which still counts as unreachable.
        if (index == 24 || index == 25) {
            if (square == from) {
                return 1;
            }
            return 1 + distances[from][square];
        }
        if ((index == 30 || index == 31) && square == from) {
            return 0;
        }
        // Codes from 34 up read the table even on their start square.
        if (square == from && index < 34) {
            return 0;
        }
        return distances[from][square];
    }

    /** Moves from the start square to the square, a piece staying put included. */
    public int moveDistance(int square) {
        // Differs from distanceFrom only on the start square: codes below 34 other than 24, 25, 30
        // and 31 read the table there instead of returning 0.
        int index = encoding.index;
        int from = encoding.from;
        if (index == 24 || index == 25) {
            if (square == from) {
                return 1;
            }
            return 1 + distances[from][square];
        }
        if ((index == 30 || index == 31) && square == from) {
            return 0;
        }
        return distances[from][square];
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("Distances: \n");
        // Rank 7 is printed first, so the board appears with rank 8 at the top. Values of 62 and
        // more print as "-".
        for (int rank = 7; rank >= 0; rank--) {
            builder.append('*');
            for (int file = 0; file <= 7; file++) {
                int d = distanceFrom(Squares.squareAt[rank][file]);
                builder.append(' ').append(d < 62 ? String.valueOf(d) : "-").append(' ');
            }
            builder.append("*\n");
        }
        return "PASM [" + encoding + "]\n" + builder;
    }
}
