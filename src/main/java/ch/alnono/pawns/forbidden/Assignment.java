package ch.alnono.pawns.forbidden;

import ch.alnono.chess.feature.FeaturePoint;
import ch.alnono.commons.indexed.IndexedSet;
import ch.alnono.commons.moves.Symbol;

/**
 * A footprint of a man's move: the side (piece), the man's code (pieceIndex), the squares it goes
 * from and to, the flags and the kind of piece it moves as (sideIndex). The set of footprints is a
 * ForbiddenPawnSet.
 */
public class Assignment extends FeaturePoint {

    /** Other names of piece (the side), pieceIndex (the man's code) and sideIndex (its kind). */
    public final int side;
    public final int castleMaskB;
    public final int line;
    public final int castleMaskC;
    public final int from;
    public final int to;

    public Assignment(int side, int code, int from, int to, int flags, long mask, int kind) {
        super(side, code, from, to, flags, mask, kind);
        this.side = piece;
        this.castleMaskB = pieceIndex;
        this.line = pieceIndex;
        this.castleMaskC = sideIndex;
        this.from = fromSquare;
        this.to = toSquare;
    }

    public Assignment(int side, int code, int from, int to, int flags, int delta, int square, long mask, int kind) {
        super(side, code, from, to, flags, delta, square, mask, kind);
        this.side = piece;
        this.castleMaskB = pieceIndex;
        this.line = pieceIndex;
        this.castleMaskC = sideIndex;
        this.from = fromSquare;
        this.to = toSquare;
    }

    public Assignment(Assignment template, int flags) {
        super(template, flags);
        this.side = piece;
        this.castleMaskB = pieceIndex;
        this.line = pieceIndex;
        this.castleMaskC = sideIndex;
        this.from = fromSquare;
        this.to = toSquare;
    }

    /** The line kind (0 rank, 1 file, 2 and 3 diagonals, 4 one square, 5 other). */
    public final int kind() {
        return getKind();
    }

    public final int type() {
        return getKind();
    }

    /** A footprint standing for the squares from a to b, in either order (FeaturePoint.ofSquarePair). */
    public static Assignment of(int a, int b) {
        return new Assignment(2, -3, Math.min(a, b), Math.max(a, b), 8, 0, 0);
    }

    /** A footprint of the man's move from stop to start (FeaturePoint.create). */
    public static Assignment create(int side, int code, int stop, int start) {
        return new Assignment(side, code, stop, start, 0, 0, Symbol.lengthsA[code]);
    }

    /**
     * The overlap of two footprints of the same man along one line (FeaturePoint.merge): null when
     * they do not merge, the other one when one side is null.
     */
    public static Assignment merge(Assignment prev, Assignment next) {
        if (prev == null) {
            return next;
        }
        if (next == null) {
            return prev;
        }
        if (prev.getKind() != next.getKind() || prev.getKind() == 4) {
            return null;
        }
        if (prev.fromSquare <= next.fromSquare && prev.fromSquare <= prev.toSquare && prev.toSquare >= next.toSquare) {
            return next;
        }
        if (prev.fromSquare >= next.fromSquare && prev.fromSquare >= prev.toSquare && prev.toSquare >= next.toSquare) {
            return prev;
        }
        if (prev.fromSquare < prev.toSquare && next.fromSquare < next.toSquare) {
            int from = Math.max(prev.fromSquare, next.fromSquare);
            int to = Math.min(prev.toSquare, next.toSquare);
            if (from != to) {
                return create(prev.piece, prev.pieceIndex, from, to);
            }
        } else if (prev.fromSquare > prev.toSquare && next.fromSquare > next.toSquare) {
            int from = Math.min(prev.fromSquare, next.fromSquare);
            int to = Math.max(prev.toSquare, next.toSquare);
            if (from != to) {
                return create(prev.piece, prev.pieceIndex, from, to);
            }
        }
        return null;
    }

    /** Sets the masks of the footprints of the set (FeaturePoint.computeBitsets). */
    public static long computeMasks(IndexedSet set, long[] occupancy, long[] fromMasks, long[] toMasks, long[] flagMasks,
            long[] sideMasks) {
        return computeBitsets(set, occupancy, fromMasks, toMasks, flagMasks, sideMasks);
    }
}
