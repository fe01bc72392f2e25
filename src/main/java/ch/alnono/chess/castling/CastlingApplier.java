/*
 * Writes the castling changes of one side straight into three search nodes and leaves them
 * changed. The nodes come from slots 0, 2 and 3 of castleMaskA[side]. applyCastling picks the work
 * by castling type. Type 1 only sets ruleIndex values. Types 2 and 4 also reuse or insert a chain
 * entry right after the head, then set ruleIndex and refresh cost with minCost(). The constructor
 * fixes the sequence values once per side, and every call writes to the same node objects.
 */
package ch.alnono.chess.castling;

import ch.alnono.commons.lists.Link;
import ch.alnono.engine.chess.graph.chain.ChainEntry;
import ch.alnono.search.core.tree.state.SearchState;
import ch.alnono.search.node.Node;

import java.io.Serializable;

/**
 * Wendet eine Rochade dauerhaft auf die Knoten einer Seite an, ohne den
 * vorherigen Zustand wiederherzustellen.
 */
public final class CastlingApplier implements Serializable {

    private final Node kingPiece;
    private final Node otherPieceA;
    private final Node otherPieceB;

    private final int sqKingA;
    private final int sqKingB;
    private final int sqRookA;
    private final int sqRookD;
    private final int sqRookB;
    private final int sqRookC;
    private final int sqKingC;

    public CastlingApplier(final int side, final SearchState masks) {
        this.kingPiece = masks.castleMaskA[side][0];
        this.otherPieceA = masks.castleMaskA[side][2];
        this.otherPieceB = masks.castleMaskA[side][3];

        // Side 0 uses the first set of values, and any other side gets each value plus 7; for
        // example sqKingA 16 becomes 23 and sqRookD 56 becomes 63.
        if (side == 0) {
            this.sqRookA = 0;
            this.sqKingA = 16;
            this.sqRookB = 24;
            this.sqKingB = 32;
            this.sqRookC = 40;
            this.sqKingC = 48;
            this.sqRookD = 56;
        } else {
            this.sqRookA = 7;
            this.sqKingA = 23;
            this.sqRookB = 31;
            this.sqKingB = 39;
            this.sqRookC = 47;
            this.sqKingC = 55;
            this.sqRookD = 63;
        }
    }

    /** Setzt die beteiligten Knoten fuer den Rochade-Typ {@code castlingType} (1, 2 oder 4). */
    public final void applyCastling(final int castlingType) {
        switch (castlingType) {
            case 1 -> {
                // Type 1 touches no chain: the king goes to ruleIndex 0 and the other two nodes to
                // 2 and 3, each with cost refreshed by minCost().
                kingPiece.ruleIndex = 0;
                kingPiece.cost = kingPiece.minCost();
                // The check skips the minCost() call when the node already holds the wanted
                // ruleIndex, so a repeated call leaves that node as it is.
                if (otherPieceA.ruleIndex != 2) {
                    otherPieceA.ruleIndex = 2;
                    otherPieceA.cost = otherPieceA.minCost();
                }
                if (otherPieceB.ruleIndex != 3) {
                    otherPieceB.ruleIndex = 3;
                    otherPieceB.cost = otherPieceB.minCost();
                }
            }
            case 2 -> {
                // If the first entry after the chain head already has sequence sqKingC, that entry
                // is reused and only its vMt is set to -1. Otherwise a new link with sqKingC and
                // -1 is inserted right after the head.
                if (kingPiece.chain.head.next() != null
                    && ((ChainEntry) kingPiece.chain.head.next().value).sequence == sqKingC) {
                    if (kingPiece.chain.head.next() != null
                        && ((ChainEntry) kingPiece.chain.head.next().value).sequence == sqKingC) {
                        ((ChainEntry) kingPiece.chain.head.next().value).vMt = -1;
                    }
                } else {
                    Link k1 = kingPiece.insert(kingPiece.chain.head, sqKingC, -1, 1, 0);
                    // Only when the inserted link has no successor and the node is flagged does
                    // addLink add a second link with sqKingB, -3 and 2.
                    if (k1.next() == null && kingPiece.flagged) {
                        kingPiece.addLink(sqKingB, -3, 2, 0);
                    }
                }
                // Type 2 puts the king at ruleIndex 25 and otherPieceB at 31; type 4 uses 24 for
                // the king and 30 for otherPieceA.
                kingPiece.ruleIndex = 25;
                kingPiece.cost = kingPiece.minCost();

                // The same reuse-or-insert step for otherPieceB uses sqRookC. Its addLink fallback
                // uses sqRookD with 1 instead of 2.
                if (otherPieceB.chain.head.next() != null
                    && ((ChainEntry) otherPieceB.chain.head.next().value).sequence == sqRookC) {
                    if (otherPieceB.chain.head.next() != null
                        && ((ChainEntry) otherPieceB.chain.head.next().value).sequence == sqRookC) {
                        ((ChainEntry) otherPieceB.chain.head.next().value).vMt = -1;
                    }
                } else {
                    Link g1 = otherPieceB.insert(otherPieceB.chain.head, sqRookC, -1, 1, 0);
                    if (g1.next() == null && otherPieceB.flagged) {
                        otherPieceB.addLink(sqRookD, -3, 1, 0);
                    }
                }
                otherPieceB.ruleIndex = 31;
                otherPieceB.cost = otherPieceB.minCost();

                // Type 2 changes no chain of otherPieceA; that node only gets ruleIndex 2, as in
                // type 1.
                if (otherPieceA.ruleIndex != 2) {
                    otherPieceA.ruleIndex = 2;
                    otherPieceA.cost = otherPieceA.minCost();
                }
            }
            // Type 4 mirrors type 2 on the other node: the king uses sqKingA, otherPieceA takes
            // the chain step with sqRookB and the fallback sqRookA, and otherPieceB only gets
            // ruleIndex 3.
            case 4 -> {
                if (kingPiece.chain.head.next() != null
                    && ((ChainEntry) kingPiece.chain.head.next().value).sequence == sqKingA) {
                    if (kingPiece.chain.head.next() != null
                        && ((ChainEntry) kingPiece.chain.head.next().value).sequence == sqKingA) {
                        ((ChainEntry) kingPiece.chain.head.next().value).vMt = -1;
                    }
                } else {
                    Link k1 = kingPiece.insert(kingPiece.chain.head, sqKingA, -1, 1, 0);
                    if (k1.next() == null && kingPiece.flagged) {
                        kingPiece.addLink(sqKingB, -3, 2, 0);
                    }
                }
                kingPiece.ruleIndex = 24;
                kingPiece.cost = kingPiece.minCost();

                if (otherPieceA.chain.head.next() != null
                    && ((ChainEntry) otherPieceA.chain.head.next().value).sequence == sqRookB) {
                    if (otherPieceA.chain.head.next() != null
                        && ((ChainEntry) otherPieceA.chain.head.next().value).sequence == sqRookB) {
                        ((ChainEntry) otherPieceA.chain.head.next().value).vMt = -1;
                    }
                } else {
                    Link f = otherPieceA.insert(otherPieceA.chain.head, sqRookB, -1, 1, 0);
                    if (f.next() == null && otherPieceA.flagged) {
                        otherPieceA.addLink(sqRookA, -3, 1, 0);
                    }
                }
                otherPieceA.ruleIndex = 30;
                otherPieceA.cost = otherPieceA.minCost();

                if (otherPieceB.ruleIndex != 3) {
                    otherPieceB.ruleIndex = 3;
                    otherPieceB.cost = otherPieceB.minCost();
                }
            }
            // A combined value such as 3 lands here and is rejected before any node is written.
            default -> throw new IllegalArgumentException(
                "Unexpected castling type: " + castlingType);
        }
    }
}
