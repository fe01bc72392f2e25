package ch.alnono.pss.state;

import ch.alnono.commons.lists.Link;

/**
 * One piece's path in a strategy: the chain of its squares (PssState links, head = start
 * square), its side, its slot (label), its rule index (what the piece is or becomes), and the
 * hint (index of the opposing piece that captures it, or -1 not captured, -2, -3). The other
 * names of the accessors are kept as default methods.
 */
public interface Cell {

    Link getHead();

    Link getTail();

    int getDirection();

    int getLabel();

    int getRuleIndex();

    int getHint();

    boolean isFlagged();

    boolean isClosed();

    boolean isMarked();

    int getCost();

    int getExtraCost();

    void addFrontStep();

    void removeFrontStep();

    void addBackStep(int steps);

    void removeBackStep();

    Link appendLink(Link pre, int sequence, int cost);

    void relink(Link link, int cost);

    // the start of the path
    default Link first() { return getHead(); }
    default Link head() { return getHead(); }
    default Link getFirstLink() { return getHead(); }
    default Link getChain() { return getHead(); }
    default Link getFirst() { return getHead(); }
    default Link getLink() { return getHead(); }
    default Link getList() { return getHead(); }
    default Link links() { return getHead(); }

    // the end of the path
    default Link last() { return getTail(); }
    default Link tail() { return getTail(); }
    default Link getLastLink() { return getTail(); }
    default Link getLast() { return getTail(); }

    // side
    default int side() { return getDirection(); }
    default int getSide() { return getDirection(); }
    default int color() { return getDirection(); }
    /**
     * kind() returns the side here, while getKind() returns the rule index; check which accessor a
     * caller uses.
     */
    default int kind() { return getDirection(); }
    default int getLevel() { return getDirection(); }

    // slot of the piece (0..15)
    default int index() { return getLabel(); }
    default int getFIndex() { return getLabel(); }
    default int piece() { return getLabel(); }

    // rule index (what the piece is)
    default int getPiece() { return getRuleIndex(); }
    default int getStart() { return getRuleIndex(); }
    default int getType() { return getRuleIndex(); }
    default int getKind() { return getRuleIndex(); }
    default int getTarget() { return getRuleIndex(); }
    /**
     * getFlags returns the rule index, not the flagged state; getFlagBits is the one derived from
     * isFlagged.
     */
    default int getFlags() { return getRuleIndex(); }
    default int type() { return getRuleIndex(); }
    default int typeAtEnd() { return getRuleIndex(); }
    /**
     * square() returns the rule index; getSquare() below returns the hint.
     */
    default int square() { return getRuleIndex(); }

    // the capturing piece, or a negative code
    default int getEnd() { return getHint(); }
    default int getSign() { return getHint(); }
    default int getExtra() { return getHint(); }
    default int getOwner() { return getHint(); }
    default int getPartner() { return getHint(); }
    default int getSquare() { return getHint(); }
    default int partner() { return getHint(); }
    default int pairedSlot() { return getHint(); }
    default int offset() { return getHint(); }
    default int target() { return getHint(); }
    default int level() { return getHint(); }

    default boolean isSpecial() { return isMarked(); }
    default boolean isFixed() { return isClosed(); }
    default boolean isLocked() { return isClosed(); }
    default int getFlagBits() { return isFlagged() ? 1 : 0; }

    // costs
    default int getLowBits() { return getCost(); }
    default int getHighBits() { return getExtraCost(); }
    default int score() { return getCost(); }

    /** Number of moves of the path (links after the head). */
    default int count() {
        // Counts links that have a successor: a null head or a lone head gives 0, and a head
        // followed by three links gives 3.
        int n = 0;
        for (Link l = getHead(); l != null && l.next() != null; l = l.next()) {
            n++;
        }
        return n;
    }

    default int size() { return count(); }
    default int getCount() { return count(); }
    default int degree() { return count(); }
    default int getLength() { return count(); }

    /** Number of captures made along the path. */
    default int getValue() {
        // The head's state is checked too, and a null head gives 0; a state counts when its vMt is
        // 0 or more.
        int n = 0;
        for (Link l = getHead(); l != null; l = l.next()) {
            if (((PssState) l.value).vMt >= 0) {
                n++;
            }
        }
        return n;
    }

    /** The state at the end of the path. */
    default PssState getState() { return (PssState) getTail().value; }

    /** The start square. */
    default int getMarker() { return ((PssState) getHead().value).sequence; }

    // step changes of the path
    default void applyAtStart() { addFrontStep(); }
    /**
     * Each forwards one to one; remove calls relink with the same link and cost.
     */
    default void revertAtStart() { removeFrontStep(); }
    default void applyLength(int steps) { addBackStep(steps); }
    default void revertLength() { removeBackStep(); }
    default Link insertAfter(Link pre, int sequence, int cost) { return appendLink(pre, sequence, cost); }
    default void remove(Link link, int cost) { relink(link, cost); }
}
