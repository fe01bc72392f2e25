package ch.alnono.search.graph;

import ch.alnono.commons.lists.Link;

/**
 * A line: the list of SPP nodes of one piece (getFirst() is the first node, getSecond() the last),
 * the piece code (low) and the opposing piece it is captured by (high, -1 if none). Other names
 * of the accessors are default methods.
 */
public interface Walker {

    void setRange(int low, int high, boolean active);

    boolean isActive();

    int getDepth();

    void setDepth(int depth);

    int getLow();

    int getHigh();

    Link getFirst();

    Link getSecond();

    SppList getSpp();

    void appendTo(StringBuilder result);

    /**
     * All of these delegate, so an implementation provides only the abstract getters.
     */
    default Link first() { return getFirst(); }
    default Link head() { return getFirst(); }
    default Link last() { return getSecond(); }
    default Link tail() { return getSecond(); }
    default Link second() { return getSecond(); }
    default int low() { return getLow(); }
    default int role() { return getLow(); }
    default int pieceCode() { return getLow(); }
    default int getCode() { return getLow(); }
    default int high() { return getHigh(); }
    default int linkedPiece() { return getHigh(); }
    default int captureIndex() { return getHigh(); }
    default int getPartner() { return getHigh(); }
    /** -1 when the piece is not captured, else the capturing piece. */
    default int status() { return getHigh(); }
    /** 1 when the line holds more than one node, else 0. */
    default int getState() { return getFirst() != getSecond() ? 1 : 0; }
    /**
     * Same test as getState as a boolean: true when the first and last links differ.
     */
    default boolean isShifted() { return getFirst() != getSecond(); }

    /** Number of nodes of the line. */
    default int getLength() {
        int n = 0;
        // Follows next() from the first link until null, so links after getSecond() are counted
        // too; a null first link gives 0.
        for (Link l = getFirst(); l != null; l = l.next()) {
            n++;
        }
        return n;
    }
}
