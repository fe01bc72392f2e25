package ch.alnono.commons.graph;

import ch.alnono.commons.moves2.SquarePair;

/**
 * A basic move of a piece kind from one square to another, with the masks of the squares on its
 * way, under the names the callers use.
 */
public class Edge extends SquarePair {

    /**
     * EMPTY_ARRAY is the same zero-length array as EMPTY.
     */
    public static final Edge[] EMPTY = {};
    public static final Edge[] EMPTY_ARRAY = EMPTY;

    /** Number of the edge among all edges of its table (kind). */
    public final int index;
    public final int slot;
    /** Number of the edge among the edges from its square (side). */
    public final int bit;
    public final int direction;
    /** Target square (to). */
    public final int target;
    public final int toIndex;
    /** Squares strictly between from and to (pathMask). */
    public final long weight;
    /** Squares between plus the target (toMask), that a move without capture needs empty. */
    public final long betweenMask;
    /** Squares between plus the target (toMask). */
    public final long forwardMask;
    /** Squares between plus the start (fromMask). */
    public final long reverseWeight;
    /** Squares between plus both ends (bothMask). */
    public final long blockMask;
    public final long mask;
    public final long addedMask;
    /** Offset from the start square to the next square on the way (distance). */
    public final int step;

    public Edge(int index, int bit, int from, int to, int occupancy) {
        // All fields below are read back from what the SquarePair constructor stored, not from
        // these parameters.
        super(index, bit, from, to, occupancy);
        // Several names carry one value: index and slot both hold kind, and bit and direction both
        // hold side.
        this.index = kind;
        this.slot = kind;
        this.bit = side;
        this.direction = side;
        this.target = to;
        this.toIndex = to;
        this.weight = pathMask;
        // betweenMask and forwardMask both hold toMask.
        this.betweenMask = toMask;
        this.forwardMask = toMask;
        this.reverseWeight = fromMask;
        this.blockMask = bothMask;
        // mask and addedMask hold the same value as blockMask.
        this.mask = bothMask;
        this.addedMask = bothMask;
        this.step = distance;
    }
}
