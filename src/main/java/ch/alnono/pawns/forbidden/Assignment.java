package ch.alnono.pawns.forbidden;

import ch.alnono.chess.feature.FeaturePoint;
import ch.alnono.commons.indexed.IndexedSet;

/**
 * A footprint of a man's move: the side (piece), the man's code (pieceIndex), the squares it goes
 * from and to, the flags and the kind of piece it moves as (sideIndex). The set of footprints is a
 * ForbiddenPawnSet.
 */
public class Assignment extends FeaturePoint {

    /** Other names of piece (the side), pieceIndex (the man's code) and sideIndex (its kind). */
    public final int side;
    /**
     * castleMaskB and line both hold pieceIndex, and castleMaskC holds sideIndex.
     */
    public final int castleMaskB;
    public final int line;
    public final int castleMaskC;
    public final int from;
    public final int to;

    public Assignment(int side, int code, int from, int to, int flags, long mask, int kind) {
        super(side, code, from, to, flags, mask, kind);
        // Copied from the superclass after super, so each field holds what FeaturePoint stored,
        // which need not be the raw argument of the same name.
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

    /**
     * The fields are re-read from the superclass, which super(template, flags) filled from
     * template.
     */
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
        // The cast holds only while ofSquarePair builds Assignments; any other FeaturePoint makes
        // it throw ClassCastException.
        return (Assignment) ofSquarePair(a, b);
    }

    /** FeaturePoint.create, which makes its footprints as Assignments. */
    public static Assignment create(int side, int code, int stop, int start) {
        return (Assignment) FeaturePoint.create(side, code, stop, start);
    }

    /** FeaturePoint.merge: of two Assignments it gives one of them or a new one made by create. */
    public static Assignment merge(Assignment prev, Assignment next) {
        return (Assignment) FeaturePoint.merge(prev, next);
    }

    /** Sets the masks of the footprints of the set (FeaturePoint.computeBitsets). */
    public static long computeMasks(IndexedSet set, long[] occupancy, long[] fromMasks, long[] toMasks, long[] flagMasks,
            long[] sideMasks) {
        // The arrays are written in place; ForbiddenPawnSet zeroes them before this call and keeps
        // the returned long as its total.
        return computeBitsets(set, occupancy, fromMasks, toMasks, flagMasks, sideMasks);
    }
}
