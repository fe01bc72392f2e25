/*
 * Tries castling moves for one side on the search nodes in castleMaskA[side] and reports each one
 * to a MoveListener through onMove(). Afterwards it puts the nodes back. applyCastlingMask splits
 * a mask from Encoding.cache into types 1, 2 and 4 while position.pendingCs is held at -1. For
 * each type, applyCastling saves ruleIndex and cost of the king, rookB and rookG, then makes the
 * same node changes as CastlingApplier. It calls the listener, undoes its chain edits and writes
 * back the saved values. The listener sees the changed nodes only during onMove().
 */
package ch.alnono.chess.castling;

import ch.alnono.commons.lists.Link;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.engine.chess.graph.chain.ChainEntry;
import ch.alnono.search.core.tree.state.SearchState;
import ch.alnono.search.node.Node;
import ch.alnono.chess.state.Position;

/**
 * Wendet Rochaden auf die Knoten einer Seite an, meldet jede an einen
 * {@link MoveListener} und stellt danach den vorherigen Zustand wieder her.
 */
public final class CastlingMover {

    private final Position position;

    private final Node kingPiece;
    private final Node rookE;
    private final Node rookF;
    private final Node rookG;
    private final Node rookB;
    private final Node rookC;
    private final Node rookD;
    private final Node rookA;

    private final int kingFrom;
    private final int kingsideKingTo;
    private final int queensideKingTo;
    private final int kingsideRookFrom;
    private final int queensideRookFrom;
    private final int kingsideRookTo;
    private final int queensideRookTo;

    public CastlingMover(final int side, final SearchState masks, final Position position) {
        this.position = position;
        // Slots 0, 2 and 3 are the nodes that get written. Slots 1, 4, 5, 6 and 7 are only read in
        // the guards of types 2 and 4.
        this.rookB = masks.castleMaskA[side][2];
        this.rookC = masks.castleMaskA[side][6];
        this.rookD = masks.castleMaskA[side][4];
        this.rookA = masks.castleMaskA[side][1];
        this.kingPiece = masks.castleMaskA[side][0];
        this.rookE = masks.castleMaskA[side][5];
        this.rookF = masks.castleMaskA[side][7];
        this.rookG = masks.castleMaskA[side][3];

        // These are the same per-side values as in CastlingApplier. Side 0 has 0 and then 16 to 56
        // in steps of 8, and any other side adds 7 to each, so kingFrom 0 becomes 7 and
        // queensideRookTo 56 becomes 63.
        if (side == 0) {
            this.kingFrom = 0;
            this.kingsideKingTo = 16;
            this.queensideKingTo = 24;
            this.kingsideRookFrom = 32;
            this.queensideRookFrom = 40;
            this.kingsideRookTo = 48;
            this.queensideRookTo = 56;
        } else {
            this.kingFrom = 7;
            this.kingsideKingTo = 23;
            this.queensideKingTo = 31;
            this.kingsideRookFrom = 39;
            this.queensideRookFrom = 47;
            this.kingsideRookTo = 55;
            this.queensideRookTo = 63;
        }
    }

    /**
     * Ruft {@link #applyCastling} fuer jedes in {@code Encoding.cache[mask]}
     * gesetzte Bit (1, 2, 4) auf. {@code pendingCs} steht dabei auf -1 und
     * wird danach wiederhergestellt.
     */
    public final void applyCastlingMask(final MoveListener listener,
                                        final int mask) {
        // pendingCs stays at -1 while the listener runs and is put back afterwards. There is no
        // finally, so if a call throws, pendingCs keeps -1.
        int savedCs = position.pendingCs;
        position.pendingCs = -1;
        // Types run in the order 1, 2, 4. For example, a cache value of 6 runs type 2 and then
        // type 4. Type 2 has already put back ruleIndex and cost before type 4 saves them again.
        int bits = Encoding.cache[mask];
        if ((bits & 1) != 0) {
            applyCastling(listener, 1);
        }
        if ((bits & 2) != 0) {
            applyCastling(listener, 2);
        }
        if ((bits & 4) != 0) {
            applyCastling(listener, 4);
        }
        position.pendingCs = savedCs;
    }

    /** Other names of applyCastlingMask and applyCastling, as the older engine's castling tasks call them. */
    public final void apply(final MoveListener listener, final int mask) {
        applyCastlingMask(listener, mask);
    }

    /**
     * Takes one castling type (1, 2 or 4) rather than a mask, and leaves pendingCs as it is.
     */
    public final void process(final MoveListener listener, final int castlingType) {
        applyCastling(listener, castlingType);
    }

    /** Other name of applyCastlingMask, as the assassin task calls it. */
    public final void handle(final MoveListener listener, final int mask) {
        applyCastlingMask(listener, mask);
    }

    /** Other name of applyCastlingMask, as the attack tasks call it. */
    public final void open(final MoveListener listener, final int mask) {
        applyCastlingMask(listener, mask);
    }

    /**
     * Setzt die beteiligten Knoten fuer den Rochade-Typ {@code castlingType}
     * (1, 2 oder 4), ruft den Listener auf und stellt danach ruleIndex und
     * cost der geaenderten Knoten sowie deren Ketten wieder her.
     */
    public final void applyCastling(final MoveListener listener,
                                    final int castlingType) {
        // These values are read before the switch. The conditional updates below therefore compare
        // against the state on entry, and the restore at the end writes back exactly these six
        // values.
        int savedRule = kingPiece.ruleIndex;
        int savedCost = kingPiece.cost;
        int savedCostF = rookB.cost;
        int savedCostG = rookG.cost;
        int savedRuleF = rookB.ruleIndex;
        int savedRuleG = rookG.ruleIndex;

        switch (castlingType) {
            // Type 1 changes only ruleIndex and cost. The listener is always called for it, and
            // the final restore covers all of its writes.
            case 1 -> {
                kingPiece.ruleIndex = 0;
                kingPiece.cost = kingPiece.minCost();
                if (savedRuleF != 2) {
                    rookB.ruleIndex = 2;
                    rookB.cost = rookB.minCost();
                }
                if (savedRuleG != 3) {
                    rookG.ruleIndex = 3;
                    rookG.cost = rookG.minCost();
                }
                listener.onMove();
            }
            case 2 -> {
                // Type 2 runs only under four conditions: the king is not closed, each of rookE,
                // rookF and rookG is open or has a hint other than -1, and the king's saved
                // ruleIndex is not 26. Otherwise nothing changes and the listener is not called.
                if (!kingPiece.closed && (!rookE.closed || rookE.hint != -1)
                    && (!rookF.closed || rookF.hint != -1)
                    && (!rookG.closed || rookG.hint != -1)
                    && savedRule != 26) {
                    Link k1 = null;
                    Link k2 = null;
                    int preset = 0;
                    // preset records which existing entries had vMt switched from -3 to -1: bit 1
                    // for the king, bit 8 for rookG, and bit 4 for rookB in type 4. Exactly those
                    // entries are set back to -3 after the listener.
                    if (kingPiece.chain.head.next() != null
                        && ((ChainEntry) kingPiece.chain.head.next().value).sequence == kingsideRookTo) {
                        // Unlike CastlingApplier, a matching front entry is changed only when its
                        // vMt is -3, because the undo step can only write -3 back.
                        if (kingPiece.chain.head.next() != null
                            && ((ChainEntry) kingPiece.chain.head.next().value).sequence == kingsideRookTo
                            && ((ChainEntry) kingPiece.chain.head.next().value).vMt == -3) {
                            ((ChainEntry) kingPiece.chain.head.next().value).vMt = -1;
                            preset = 1;
                        }
                    } else {
                        // k1 and k2 stay null when an entry was reused; that null tells the undo
                        // step to restore vMt instead of calling attach.
                        k1 = kingPiece.insert(kingPiece.chain.head, kingsideRookTo, -1, 1, 0);
                        if (k1.next() == null && kingPiece.flagged) {
                            k2 = kingPiece.addLink(kingsideRookFrom, -3, 2, 0);
                        }
                    }
                    kingPiece.ruleIndex = 25;
                    kingPiece.cost = kingPiece.minCost();

                    // The same step for rookG uses queensideRookFrom, with queensideRookTo as the
                    // fallback, and ends with ruleIndex 31.
                    Link g1 = null;
                    Link g2 = null;
                    if (rookG.chain.head.next() != null
                        && ((ChainEntry) rookG.chain.head.next().value).sequence == queensideRookFrom) {
                        if (rookG.chain.head.next() != null
                            && ((ChainEntry) rookG.chain.head.next().value).sequence == queensideRookFrom
                            && ((ChainEntry) rookG.chain.head.next().value).vMt == -3) {
                            ((ChainEntry) rookG.chain.head.next().value).vMt = -1;
                            preset |= 8;
                        }
                    } else {
                        g1 = rookG.insert(rookG.chain.head, queensideRookFrom, -1, 1, 0);
                        if (g1.next() == null && rookG.flagged) {
                            g2 = rookG.addLink(queensideRookTo, -3, 1, 0);
                        }
                    }
                    rookG.ruleIndex = 31;
                    rookG.cost = rookG.minCost();

                    // rookB is written only if its saved ruleIndex is not 2; the restore at the
                    // end writes back the saved value either way.
                    if (savedRuleF != 2) {
                        rookB.ruleIndex = 2;
                        rookB.cost = rookB.minCost();
                    }

                    // The listener sees the nodes with this castling applied; all undo work below
                    // runs after it returns.
                    listener.onMove();

                    // Inserted links go to attach, with 1 and 2 for the king and 0 and 1 for the
                    // rooks. A reused entry is looked up again at head.next() without a null
                    // check, so the listener must leave that entry first in its chain.
                    if (k1 != null) {
                        kingPiece.attach(k1, 1);
                        if (k2 != null) {
                            kingPiece.attach(k2, 2);
                        }
                    } else {
                        if ((preset & 1) != 0) {
                            ((ChainEntry) kingPiece.chain.head.next().value).vMt = -3;
                        }
                    }
                    if (g1 != null) {
                        rookG.attach(g1, 0);
                        if (g2 != null) {
                            rookG.attach(g2, 1);
                        }
                    } else {
                        if ((preset & 8) != 0) {
                            ((ChainEntry) rookG.chain.head.next().value).vMt = -3;
                        }
                    }
                }
            }
            case 4 -> {
                // Type 4 has its own guard over rookB, rookC, rookD and rookA, and it is skipped
                // when the king's saved ruleIndex is 27.
                if (!kingPiece.closed && (!rookB.closed || rookB.hint != -1)
                    && (!rookC.closed || rookC.hint != -1)
                    && (!rookD.closed || rookD.hint != -1)
                    && (!rookA.closed || rookA.hint != -1)
                    && savedRule != 27) {
                    Link k1 = null;
                    Link k2 = null;
                    int preset = 0;
                    if (kingPiece.chain.head.next() != null
                        && ((ChainEntry) kingPiece.chain.head.next().value).sequence == kingsideKingTo) {
                        if (kingPiece.chain.head.next() != null
                            && ((ChainEntry) kingPiece.chain.head.next().value).sequence == kingsideKingTo
                            && ((ChainEntry) kingPiece.chain.head.next().value).vMt == -3) {
                            ((ChainEntry) kingPiece.chain.head.next().value).vMt = -1;
                            preset = 1;
                        }
                    } else {
                        // Inserts kingsideKingTo. For a flagged king whose new link has no
                        // successor, it adds kingsideRookFrom with -3 and 2, as in type 2.
                        k1 = kingPiece.insert(kingPiece.chain.head, kingsideKingTo, -1, 1, 0);
                        if (k1.next() == null && kingPiece.flagged) {
                            k2 = kingPiece.addLink(kingsideRookFrom, -3, 2, 0);
                        }
                    }
                    kingPiece.ruleIndex = 24;
                    kingPiece.cost = kingPiece.minCost();

                    Link f = null;
                    Link f2 = null;
                    if (rookB.chain.head.next() != null
                        && ((ChainEntry) rookB.chain.head.next().value).sequence == queensideKingTo) {
                        if (rookB.chain.head.next() != null
                            && ((ChainEntry) rookB.chain.head.next().value).sequence == queensideKingTo
                            && ((ChainEntry) rookB.chain.head.next().value).vMt == -3) {
                            ((ChainEntry) rookB.chain.head.next().value).vMt = -1;
                            preset |= 4;
                        }
                    } else {
                        // rookB takes queensideKingTo, with a fallback link to kingFrom, and then
                        // gets ruleIndex 30.
                        f = rookB.insert(rookB.chain.head, queensideKingTo, -1, 1, 0);
                        if (f.next() == null && rookB.flagged) {
                            f2 = rookB.addLink(kingFrom, -3, 1, 0);
                        }
                    }
                    rookB.ruleIndex = 30;
                    rookB.cost = rookB.minCost();

                    // Type 4 changes no chain of rookG; rookG only gets ruleIndex 3.
                    if (savedRuleG != 3) {
                        rookG.ruleIndex = 3;
                        rookG.cost = rookG.minCost();
                    }

                    listener.onMove();

                    if (k1 != null) {
                        kingPiece.attach(k1, 1);
                        if (k2 != null) {
                            kingPiece.attach(k2, 2);
                        }
                    } else {
                        if ((preset & 1) != 0) {
                            ((ChainEntry) kingPiece.chain.head.next().value).vMt = -3;
                        }
                    }

                    if (f != null) {
                        rookB.attach(f, 0);
                        if (f2 != null) {
                            rookB.attach(f2, 1);
                        }
                    } else {
                        if ((preset & 4) != 0) {
                            ((ChainEntry) rookB.chain.head.next().value).vMt = -3;
                        }
                    }
                }
            }
            // Thrown before any node is written, since only the saved values have been read so
            // far.
            default -> throw new IllegalArgumentException(
                "Unexpected castling type: " + castlingType);
        }
        // Runs for every type that does not throw, including a guarded-out type 2 or 4, where it
        // writes back unchanged values.
        kingPiece.cost = savedCost;
        rookB.cost = savedCostF;
        rookG.cost = savedCostG;
        kingPiece.ruleIndex = savedRule;
        rookB.ruleIndex = savedRuleF;
        rookG.ruleIndex = savedRuleG;
    }
}
