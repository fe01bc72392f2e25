package ch.alnono.chess.movegen.mobility.table;

import ch.alnono.bidding.rule.Restriction;

/**
 * A pattern of pawns on their start squares that shuts in a man of one side: when it matches, the
 * man (level) cannot leave before a piece of the pattern has moved, and the square (keyCard) of
 * the man it names is released. Other names for the fields of Restriction.
 */
public final class AttackEntry extends Restriction {

    /** needsFcSmaller: the release waits while more than one capture is free. */
    public final boolean blocking;
    /** keyCard: the start square of the man that is shut in. */
    public final int square;
    /** level: the man (slot) that is shut in. */
    public final int man;
    /** bits: one bit (8 + rank) per pair of pattern squares off the man's square colour. */
    public final int mask;

    public AttackEntry(int side, int code, int[] squares, int man, boolean blocking, long occupancy) {
        super(side, code, squares, man, blocking, occupancy);
        this.blocking = needsFcSmaller;
        this.square = keyCard;
        this.man = level;
        this.mask = bits;
    }

    public AttackEntry(int side, int code, int[] squares, int man, int gate, boolean blocking, long occupancy) {
        super(side, code, squares, man, gate, blocking, occupancy);
        this.blocking = needsFcSmaller;
        this.square = keyCard;
        this.man = level;
        this.mask = bits;
    }
}
