/*
 * Rewrites the index, countA and path graph of three search nodes of one side, taken from slots 0,
 * 2 and 3 of the path table, according to an operation code. The constructor fixes those nodes and
 * seven square numbers once. performCastle then either puts all three nodes back to indices 0, 2
 * and 3 (op 1), or moves the slot-0 node and one of the other two onto new indices and target
 * squares (op 4 or 2) and puts the third back to its home index. Each index write is followed by a
 * fresh computeCost call into countA, and ops 4 and 2 expect countB to be zero on the nodes they
 * move.
 */
package ch.alnono.engine.state;

import ch.alnono.cache.paging.SearchNode;
import ch.alnono.commons.collections.Node;
import ch.alnono.engine.core.search.table.PathTable;
import ch.alnono.pss.events.state.PssData;

import java.io.Serializable;

/**
 * Applies castling to the king and rook search nodes of one side.
 */
public class Castling implements Serializable {

    /**
     * Node from slot 0 of the side's row; every op rewrites its index.
     */
    private final SearchNode king;
    private final SearchNode leftRook;
    private final SearchNode rightRook;
    /**
     * Square used by allocateDefault when a left-rook insertion ends a closed node's list.
     */
    private final int leftRookSquare;
    private final int leftKingTarget;
    private final int leftRookTarget;
    private final int kingStartTarget;
    private final int rightKingTarget;
    private final int rightRookTarget;
    /**
     * Right-side counterpart of leftRookSquare, used the same way in op 2.
     */
    private final int rightRookSquare;

    /**
     * Constructs a Castling object for the given player position.
     * Initializes rook and king tracking and target squares based on player side.
     *
     * @param index the player index (0 for white, 1 for black)
     * @param breadthFrontier the path table containing piece position info
     */
    public Castling(int index, PathTable breadthFrontier) {
        this.king = breadthFrontier.nodes[index][0];
        this.leftRook = breadthFrontier.nodes[index][2];
        this.rightRook = breadthFrontier.nodes[index][3];

        // Only index 0 selects the first set; any other index gets the second, where each square
        // is seven higher (leftKingTarget 16 becomes 23). Within a set the squares rise in steps
        // of 8, from 0 to 56 or from 7 to 63.
        if (index == 0) {
            this.leftRookSquare = 0;
            this.leftKingTarget = 16;
            this.leftRookTarget = 24;
            this.kingStartTarget = 32;
            this.rightKingTarget = 40;
            this.rightRookTarget = 48;
            this.rightRookSquare = 56;
        } else {
            this.leftRookSquare = 7;
            this.leftKingTarget = 23;
            this.leftRookTarget = 31;
            this.kingStartTarget = 39;
            this.rightKingTarget = 47;
            this.rightRookTarget = 55;
            this.rightRookSquare = 63;
        }
    }

    /**
     * Performs a castle operation.
     * Updates the indices of the king and rook nodes for the given castling type.
     * For a moving piece, the vmt tag of a successor on the target square is reset,
     * otherwise a node for the target square is inserted.
     *
     * @param op the castling type (1, 2 or 4)
     * @throws IllegalArgumentException if op is invalid
     */
    public final void performCastle(int op) {
        switch (op) {
            case 1: {
                // The check runs only when assertions are enabled, so callers must keep countB at
                // zero themselves.
                assert (king.countB == 0);
                king.index = 0;
                // countA is written only after index, so computeCost runs with the new index
                // already in place.
                king.countA = king.computeCost();

                // A rook node already at its home index keeps its countA; it is recomputed only
                // when the index actually changes.
                if (leftRook.index != 2) {
                    leftRook.index = 2;
                    leftRook.countA = leftRook.computeCost();
                }

                if (rightRook.index != 3) {
                    rightRook.index = 3;
                    rightRook.countA = rightRook.computeCost();
                }
                break;
            }

            case 4: {
                assert (king.countB == 0 && leftRook.countB == 0);

                // If the node right after graph.prev already carries leftKingTarget, it is reused
                // and only its vmt is set to -1, so repeated calls do not insert a second node for
                // the same square.
                if (king.graph.prev.getNext() != null
                        && ((PssData) king.graph.prev.getNext()
                            .item).sq == leftKingTarget) {

                    if (king.graph.prev.getNext() != null
                            && ((PssData) king.graph.prev.getNext()
                                .item).sq == leftKingTarget) {
                        ((PssData) king.graph.prev.getNext()
                         .item).vmt = -1;
                    }

                } else {
                    // Otherwise a node for leftKingTarget is inserted after graph.prev. If it ends
                    // the list and the node is closed, allocateDefault adds an entry for
                    // kingStartTarget with the values -3, 2, 0.
                    Node n = king.insertNode(king.graph.prev, leftKingTarget,
                                             -1, 1, 0);
                    if (n.getNext() == null && king.closed) {
                        king.allocateDefault(kingStartTarget, -3, 2, 0);
                    }
                }

                // After op 4 the slot-0 node sits at index 24; op 2 uses 25.
                king.index = 24;
                king.countA = king.computeCost();

                if (leftRook.graph.prev.getNext() != null
                        && ((PssData) leftRook.graph.prev
                            .getNext().item)
                        .sq == leftRookTarget) {

                    if (leftRook.graph.prev.getNext() != null
                            && ((PssData) leftRook.graph.prev
                                .getNext().item)
                            .sq == leftRookTarget) {
                        ((PssData) leftRook.graph.prev.getNext()
                         .item).vmt = -1;
                    }

                } else {
                    // Same reuse-or-insert step for the left rook, with leftRookSquare as the
                    // default square and 1 instead of 2 as the third argument.
                    Node n = leftRook.insertNode(leftRook.graph.prev,
                                                 leftRookTarget, -1, 1, 0);

                    if (n.getNext() == null && leftRook.closed) {
                        leftRook.allocateDefault(leftRookSquare, -3, 1, 0);
                    }
                }

                // MoveFactory.createPieceMove rejects index 30 for slot 2 and returns a value task
                // marked false instead.
                leftRook.index = 30;
                leftRook.countA = leftRook.computeCost();

                // The opposite rook node is put back to index 3, undoing an index 31 left by an
                // earlier op 2.
                if (rightRook.index != 3) {
                    rightRook.index = 3;
                    rightRook.countA = rightRook.computeCost();
                }
                break;
            }

            case 2: {
                assert (king.countB == 0 && rightRook.countB == 0);

                // Here the slot-0 node is matched and inserted with rightRookTarget, and the rook
                // node below with rightKingTarget.
                if (king.graph.prev.getNext() != null
                        && ((PssData) king.graph.prev.getNext()
                            .item).sq == rightRookTarget) {

                    if (king.graph.prev.getNext() != null
                            && ((PssData) king.graph.prev.getNext()
                                .item).sq == rightRookTarget) {
                        ((PssData) king.graph.prev.getNext()
                         .item).vmt = -1;
                    }

                } else {
                    Node n = king.insertNode(king.graph.prev, rightRookTarget,
                                             -1, 1, 0);
                    if (n.getNext() == null && king.closed) {
                        king.allocateDefault(kingStartTarget, -3, 2, 0);
                    }
                }

                king.index = 25;
                king.countA = king.computeCost();

                if (rightRook.graph.prev.getNext() != null
                        && ((PssData) rightRook.graph
                            .prev.getNext().item).sq
                        == rightKingTarget) {

                    if (rightRook.graph.prev.getNext() != null
                            && ((PssData) rightRook.graph
                                .prev.getNext().item).sq
                            == rightKingTarget) {
                        ((PssData) rightRook.graph.prev.getNext()
                         .item).vmt = -1;
                    }

                } else {
                    Node n = rightRook.insertNode(rightRook.graph.prev,
                                                  rightKingTarget, -1, 1, 0);

                    if (n.getNext() == null && rightRook.closed) {
                        rightRook.allocateDefault(rightRookSquare, -3, 1, 0);
                    }
                }

                // Index 31 is likewise rejected by createPieceMove for slot 3.
                rightRook.index = 31;
                rightRook.countA = rightRook.computeCost();

                if (leftRook.index != 2) {
                    leftRook.index = 2;
                    leftRook.countA = leftRook.computeCost();
                }
                break;
            }

            // Any op other than 1, 4 or 2 leaves all three nodes unchanged.
            default:
                throw new IllegalArgumentException("Unexpected castling type: " + op);
        }
    }
}
