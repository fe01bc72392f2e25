/*
 * Scores, for one side, how many start-square exchanges the routes in board.squares show, and
 * reports whether that score is above the side's entry in board.counts. exceedsCapacity chooses
 * its patterns by the step value that Symbol.stepB gives for the slot-0 route type. countPattern
 * supplies the single exchanges with slot 1. Some patterns add 2 instead of 1, either because both
 * of two start-square flag bits are set or because the exchange is mutual.
 */
package ch.alnono.search;

import ch.alnono.baseline.collision.search.RouteNode;
import ch.alnono.commons.chess.StartPosition;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.solver.graph.SppNode;

public final class ThreatChecker {

    private final Position board;

    public ThreatChecker(Position board) {
        this.board = board;
    }

    /**
     * Returns 1 when the routes in secondSlot and slot 1 each end on the other's start square.
     * Each route must be exactly two nodes, head then tail, and both heads must have lowerBound 1.
     */
    private int countPattern(int side, int secondSlot) {
        RouteNode hare = board.squares[side][secondSlot];
        RouteNode turtle = board.squares[side][1];
        if (((SppNode) hare.tail().value).variant == StartPosition.START.squareTable[side][1] &&
            ((SppNode) turtle.tail().value).variant == StartPosition.START.squareTable[side][secondSlot] &&
            hare.head().getNext() == hare.tail() && turtle.head().getNext() == turtle.tail() &&
            ((SppNode) hare.head().value).lowerBound == 1 &&
            ((SppNode) turtle.head().value).lowerBound == 1) {
            return 1;
        }
        return 0;
    }

    public final boolean exceedsCapacity(int side) {
        RouteNode facade = board.squares[side][0];
        // A step of 1 selects start-square exchange tests; any other step selects tests on the
        // route of slot Symbol.slotB[w], which must be three nodes long.
        int w = Symbol.stepB[facade.type()];
        int b = 0;
        if (w == 1) {
            // slots 0 and 1 swapped with their start squares
            RouteNode turtle = board.squares[side][1];
            if (((SppNode) facade.tail().value).variant == StartPosition.START.squareTable[side][1] &&
                ((SppNode) turtle.tail().value).variant == StartPosition.START.squareTable[side][0] &&
                facade.head().getNext() == facade.tail() && turtle.head().getNext() == turtle.tail() &&
                ((SppNode) facade.head().value).lowerBound == 1 &&
                ((SppNode) turtle.head().value).lowerBound == 1) {
                long bits = 1L << StartPosition.START.squareTable[side][11] |
                    1L << StartPosition.START.squareTable[side][12];
                // An exchange scores 2 when both start-square bits for slots 11 and 12 are set in
                // the flags, and 1 when either is missing.
                b += (board.config.flags & bits) == bits ? 2 : 1;
            }

            // slots 2 and 3 swapped with their start squares
            RouteNode left = board.squares[side][2];
            RouteNode right = board.squares[side][3];
            // A mutual swap of slots 2 and 3 scores 2 and rules out the single-slot checks below.
            int swapped = ((SppNode) left.tail().value).variant == StartPosition.START.squareTable[side][3] &&
                ((SppNode) right.tail().value).variant == StartPosition.START.squareTable[side][2] &&
                left.head().getNext() == left.tail() && right.head().getNext() == right.tail() &&
                ((SppNode) left.head().value).lowerBound == 1 &&
                ((SppNode) right.head().value).lowerBound == 1 ? 2 : 0;
            if (swapped > 0) {
                b += swapped;
            } else {
                // Slot 3 is tried only when slot 2 scores nothing, so at most 1 comes from these
                // single patterns.
                int single = countPattern(side, 2);
                if (single > 0) {
                    b += single;
                } else {
                    b += countPattern(side, 3);
                }
            }
        } else {
            // Step 2 pairs with slot 2, and every other step pairs with slot 3.
            int other = w == 2 ? 2 : 3;
            int slot = Symbol.slotB[w];
            // The exchange tests below compare tails with the middle node of each three-node
            // route, so both routes must have exactly head, middle and tail.
            RouteNode moved = board.squares[side][slot];

            // moved slot and slot 0 exchanged after one step each
            if (((SppNode) moved.tail().value).variant == ((SppNode) facade.head().getNext().value).variant &&
                ((SppNode) facade.tail().value).variant == ((SppNode) moved.head().getNext().value).variant &&
                moved.head().getNext().getNext() == moved.tail() &&
                facade.head().getNext().getNext() == facade.tail() &&
                ((SppNode) moved.head().getNext().value).lowerBound == 1 &&
                ((SppNode) facade.head().getNext().value).lowerBound == 1) {
                long bits;
                if (w == 2) {
                    bits = 1L << StartPosition.START.squareTable[side][13] |
                        1L << StartPosition.START.squareTable[side][14];
                } else {
                    bits = 1L << StartPosition.START.squareTable[side][10] |
                        1L << StartPosition.START.squareTable[side][11];
                }
                // The flag bits are those of start squares 13 and 14 for step 2 and of 10 and 11
                // otherwise, and both must be set to earn 2.
                b += (board.config.flags & bits) == bits ? 2 : 1;
            }

            b += countPattern(side, other);

            // The fallbacks run only while nothing has scored yet, so each adds to a zero total.
            if (b == 0) {
                RouteNode turtle = board.squares[side][1];
                b += ((SppNode) moved.tail().value).variant == StartPosition.START.squareTable[side][1] &&
                    ((SppNode) turtle.tail().value).variant == ((SppNode) moved.head().getNext().value).variant &&
                    moved.head().getNext().getNext() == moved.tail() &&
                    turtle.head().getNext() == turtle.tail() &&
                    ((SppNode) moved.head().getNext().value).lowerBound == 1 &&
                    ((SppNode) turtle.head().value).lowerBound == 1 ? 1 : 0;
            }
            if (b == 0) {
                // The opposite slot is 3 when the moved slot is 2, and 2 otherwise.
                int opposite = slot == 2 ? 3 : 2;
                RouteNode partner = board.squares[side][opposite];
                b += ((SppNode) moved.tail().value).variant == StartPosition.START.squareTable[side][opposite] &&
                    ((SppNode) partner.tail().value).variant == ((SppNode) moved.head().getNext().value).variant &&
                    moved.head().getNext().getNext() == moved.tail() &&
                    partner.head().getNext() == partner.tail() &&
                    ((SppNode) moved.head().getNext().value).lowerBound == 1 &&
                    ((SppNode) partner.head().value).lowerBound == 1 ? 2 : 0;
            }
        }

        // For example, a score of 2 against a count of 1 returns true, while a count of 2 returns
        // false.
        return (b > board.counts[side]);
    }
}
