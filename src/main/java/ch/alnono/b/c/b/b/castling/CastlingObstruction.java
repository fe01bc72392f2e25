/*
 * Tries every combination of two variants on up to three single-link side nodes chosen from the
 * king's stepB value and tables.pieceMasks. tryPieceAt recurses through the chosen list, and
 * position.drain runs only after the last node's variant succeeds. Each attempt is rolled back and
 * committed and the node's hint and flagged restored, so later variants see the original state;
 * with no candidates, drain runs once.
 */
package ch.alnono.b.c.b.b.castling;

import ch.alnono.commons.lists.Link;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.pss.state.PssState;
import ch.alnono.engine.core.search.task.BaseEncoder;
import ch.alnono.chess.castling.SeekController;
import ch.alnono.chess.castling.SearchBuffer;
import ch.alnono.search.node.Node;

import java.util.ArrayList;
import java.util.List;

public class CastlingObstruction extends BaseEncoder {

    /**
     * Progress totals indexed by pieces.size(): zero to three candidates give 1, 2, 4 or 8.
     */
    private static int[] masks = { 1, 2, 4, 8 };

    private final Node king;
    private final Node sideTwo;
    private final Node sideSix;
    private final Node sideSeven;
    private final Node sideFour;
    private final Node sideFive;
    private int variantIndex;
    /**
     * Reported by getChoiceType: index 0 after the entered-link variant drained, 1 after the plain
     * one.
     */
    private final String[] variants = { "Switchback", "Pronkin/Imposter" };
    private int step;
    private final List pieces;
    /**
     * Slot 0 is the inherited history and slots 1 and 2 are owned, giving each recursion depth its
     * own buffer for up to three nodes.
     */
    private final SearchBuffer[] helpers;

    public CastlingObstruction(SeekController owner, int colour) {
        super(10, owner, colour);
        king = pieceList.params[colour][0];
        sideTwo = pieceList.params[colour][1];
        sideSix = pieceList.params[colour][6];
        sideSeven = pieceList.params[colour][7];
        sideFour = pieceList.params[colour][4];
        sideFive = pieceList.params[colour][5];
        helpers = new SearchBuffer[3];
        pieces = new ArrayList();
        helpers[0] = history;
        helpers[1] = new SearchBuffer(colour, board.castlingTables, square);
        helpers[2] = new SearchBuffer(colour, board.castlingTables, square);
    }

    @Override
    public final void run() {
        assert copyBoard();
        pieces.clear();
        step = 0;
        int kingMask = Symbol.stepB[king.ruleIndex];
        int pieceMask = tables.pieceMasks[kingMask];
        // Plain drain: pendingCs is -1 during it and left at 100 afterwards, whatever it was on
        // entry.
        if (stats.pendingCs != 100 || pieceMask == 0) {
            stats.pendingCs = -1;
            position.drain();
            stats.pendingCs = 100;
        } else {
            // Only kingMask 2 and 4 select nodes, each needing a single-link chain and hint -1 or
            // -3; any other value leaves the list empty for the plain drain.
            if (kingMask == 2) {
                if ((pieceMask & 0x80) != 0) {
                    if (sideSeven.chain.first == sideSeven.chain.last
                            && (sideSeven.hint == -1 || sideSeven.hint == -3)) {
                        pieces.add(sideSeven);
                    }
                }
                if ((pieceMask & 0x20) != 0) {
                    if (sideFive.chain.first == sideFive.chain.last
                            && (sideFive.hint == -1 || sideFive.hint == -3)) {
                        pieces.add(sideFive);
                    }
                }
            } else if (kingMask == 4) {
                if ((pieceMask & 0x40) != 0) {
                    if (sideSix.chain.first == sideSix.chain.last
                            && (sideSix.hint == -1 || sideSix.hint == -3)) {
                        pieces.add(sideSix);
                    }
                }
                if ((pieceMask & 0x10) != 0) {
                    if (sideFour.chain.first == sideFour.chain.last
                            && (sideFour.hint == -1 || sideFour.hint == -3)) {
                        pieces.add(sideFour);
                    }
                }
                if ((pieceMask & 0x02) != 0) {
                    if (sideTwo.chain.first == sideTwo.chain.last
                            && (sideTwo.hint == -1 || sideTwo.hint == -3)) {
                        pieces.add(sideTwo);
                    }
                }
            }
            if (pieces.size() != 0) {
                tryPieceAt(0);
            } else {
                stats.pendingCs = -1;
                position.drain();
                stats.pendingCs = 100;
            }
        }
        assert isUnchanged();
    }

    private void tryPieceAt(int index) {
        Node path = (Node) pieces.get(index);
        SearchBuffer history = helpers[index];

        assert (path.hint == -1 || path.hint == -3);
        int savedTag = path.hint;
        boolean savedState = path.flagged;
        // step rises twice per call, once per variant, even when a variant's guard skips it.
        step++;
        // First variant needs positive cost or two free moves; the node is marked flagged with
        // hint -1, and the move uses 512 if it was already flagged, else 64.
        if (path.cost > 0 || board.freeMoves >= 2) {
            path.flagged = true;
            path.hint = -1;
            Link innerNode = path.enter(((PssState) path.chain.first.value).sequence,
                    -1, 2, 0, 0);
            if (board.applyMove(history, path, savedState ? 512 : 64, true) == true) {
                // The last node drains; an earlier node recurses so the next node tries both its
                // variants on top of this move.
                if (index == pieces.size() - 1) {
                    variantIndex = 0;
                    stats.pendingCs = -1;
                    position.drain();
                    stats.pendingCs = 100;
                } else {
                    tryPieceAt(index + 1);
                }
            }
            // Undo runs whether or not applyMove succeeded: the entered link is popped between
            // rollback and commit, then flagged and hint are restored before the second variant.
            board.rollback(history);
            path.pop(innerNode, 2, 0);
            board.commit(history);
            path.flagged = savedState;
            path.hint = savedTag;
        }
        step++;
        // Second variant only for a node that was unflagged or had hint -3, applying with 1024 and
        // no entered link.
        if (savedState == false || savedTag == -3) {
            if (board.applyMove(history, path, 1024, true) == true) {
                if (index == pieces.size() - 1) {
                    variantIndex = 1;
                    stats.pendingCs = -1;
                    position.drain();
                    stats.pendingCs = 100;
                } else {
                    tryPieceAt(index + 1);
                }
            }
            board.rollback(history);
            board.commit(history);
        }
    }

    @Override
    public final String getName() {
        return "Castling obstruction";
    }

    @Override
    public final String getChoiceType() {
        return variants[variantIndex];
    }

    @Override
    public final String getProgressType() {
        return "(" + (step + 1) + "/" + masks[pieces.size()] + ")";
    }

}
