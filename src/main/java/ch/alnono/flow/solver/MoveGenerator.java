/*
 * Finds edges between two node chains by walking them with per-piece move tables, and returns
 * EdgeSnapshot values or one of two shared sentinels. The public methods evaluateExchange,
 * evaluateRecapture and evaluateMove first screen the pair of length codes read from the Symbol
 * tables, then hand off to a matching Full method. Each Full method walks one or both chains;
 * every step needs an unblocked SquarePair move and merges that move's square bits into a mask. It
 * also narrows an int mask through Tables.TABLE_LOW and config.col, and compareBits on the two
 * masks decides which chain moves next. The walks can also enqueue candidates on the reporter or
 * record a change in the sorter frame, and apart from those calls all fields stay fixed after
 * construction.
 */
package ch.alnono.flow.solver;

import ch.alnono.commons.BoardConstants;
import ch.alnono.commons.chess.StartPosition;
import ch.alnono.commons.board.Geometry;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.lists.Link;
import ch.alnono.commons.moves2.SquarePair;
import ch.alnono.commons.chesstables.RayAttacks;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.pss.state.PssState;
import ch.alnono.search.graph.Classifier;
import ch.alnono.b.a.b.search2.Line;
import ch.alnono.search.graph.Tables;
import ch.alnono.search.graph.Spp;
import ch.alnono.analysis.cache2.AttackPosition;
import ch.alnono.analysis.cache2.PieceAnalyzer;
import ch.alnono.trellis.Position;
import ch.alnono.b.a.b.search.Frame;
import ch.alnono.encoder.search.EdgeSnapshot;
import ch.alnono.encoder.search.ExchangeCandidates;

/**
 * Derives constraint edges from pairs of node chains: exchanges, recaptures and moves
 * through blocking pieces.
 */
public final class MoveGenerator {

    /**
     * A single shared instance returned when a walk ends with its mask still equal to config.col.
     * Because it is never rebuilt, a caller can tell it from a snapshot built here by reference.
     */
    public static final EdgeSnapshot emptyResult = new EdgeSnapshot();
    /**
     * A single shared instance returned only by resolveCheck, after it has recorded a change in
     * the sorter frame.
     */
    public static final EdgeSnapshot illegalResult = new EdgeSnapshot();
    /** The names ChannelRouter reads the two results by. */
    public static final EdgeSnapshot RETRY = emptyResult, FAIL = illegalResult;

    /**
     * Maps a length code to a column of Tables.TABLE_LOW: 5 gives column 1, 6 gives column 2, and
     * every other code, including 0, gives column 0.
     */
    private static final int[] flagTable = new int[7];

    static {
        flagTable[5] = 1;
        flagTable[6] = 2;
    }

    /**
     * Indexed first by a node's level and then, through analyses, by a length code to get the move
     * tables for one piece.
     */
    private final PieceAnalyzer[] pieceTables;
    /**
     * Supplies squares[level][fIndex] chains, generators, counts per level and config.occupancy.
     */
    private final Position board;
    /**
     * Turns iffMax values into column indices of Tables.TABLE_LOW, through pickBucket and
     * lookupMin.
     */
    private final Classifier attackTables;
    /**
     * Receives the change that resolveCheck records before it returns illegalResult.
     */
    private final Frame sorter;
    /**
     * Gets the candidate node pairs found while the recapture and move walks run.
     */
    private final ExchangeCandidates reporter;
    /**
     * Its col field is the full mask; a result mask equal to col means nothing was narrowed away.
     */
    private final ch.alnono.encoder.search.Position config;

    /**
     * Stores the given references as they are; nothing is derived here, so every table must
     * already be filled before an evaluate method runs.
     */
    public MoveGenerator(PieceAnalyzer[] pieceTables, Position board,
                  Classifier attackTables, Frame sorter,
                  ExchangeCandidates reporter, ch.alnono.encoder.search.Position config) {
        this.pieceTables = pieceTables;
        this.config = config;
        this.board = board;
        this.attackTables = attackTables;
        this.sorter = sorter;
        this.reporter = reporter;
    }

    public final EdgeSnapshot evaluateExchange(
            Link pNodeStart, Spp pStartNode, Link pNodeEnd, Line epsStartSquare, int allowedMask
    ) {
        // A flagged end node (bit 2) rules the exchange out.
        if ((((Spp) pNodeEnd.value).flags & 2) != 0)
            return null;


        // The start node's own square chain; its low symbol picks the start length code.
        Line assignSquare = board.squares[pStartNode.level][pStartNode.fIndex];

        // Only kind 3 reads lengthsB here, while the Full methods also send kind 2 to lengthsB.
        int startLength = pStartNode.kind == 3 ? Symbol.lengthsB[assignSquare.getLow()] : Symbol.lengthsA[assignSquare.getLow()];

        // Lets only some pairs of length codes through: end 1, 2 or 6 rejects start 5; end 3
        // rejects 4 and 5; end 4 rejects 3 and 5; end 5 needs start 5; any other end code returns
        // null. For example, end 3 with start 4 gives null without walking.
        switch (((Spp) pNodeEnd.value).kind == 3 ? Symbol.lengthsB[epsStartSquare.getLow()] : Symbol.lengthsA[epsStartSquare.getLow()]) {
            case 1:
            case 2:
            case 6:
                if (startLength == 5)
                    break;
                return evaluateExchangeFull(pNodeStart, pStartNode, pNodeEnd, epsStartSquare, allowedMask);

            case 3:
                if (startLength == 4 || startLength == 5)
                    break;
                return evaluateExchangeFull(pNodeStart, pStartNode, pNodeEnd, epsStartSquare, allowedMask);

            case 4:
                if (startLength == 3 || startLength == 5)
                    break;
                return evaluateExchangeFull(pNodeStart, pStartNode, pNodeEnd, epsStartSquare, allowedMask);

            case 5:
                if (startLength != 5)
                    break;
                return evaluateExchangeFull(pNodeStart, pStartNode, pNodeEnd, epsStartSquare, allowedMask);

            default:
                break;
        }
        return null;
    }

    /**
     * Walks the end chain forward from pNodeEnd and adds each step's squares to boolE. The walk
     * keeps going while boolE stays inside pathMask, the start node's precomputed mask, and an
     * edge is built only if at least one step was taken (flagA).
     */
    private EdgeSnapshot evaluateExchangeFull(Link pNodeStart, Spp pStartNode, Link pNodeEnd, Line epsStartSquare, int allowedMask) {
        Spp startValue = (Spp) pNodeStart.value;
        int endLevel = ((Spp) pNodeEnd.value).level;
        int endSymbol = epsStartSquare.getLow();
        // Unlike the gate above, both kind 2 and kind 3 read lengthsB here.
        int endLength = ((Spp) pNodeEnd.value).kind != 3 && ((Spp) pNodeEnd.value).kind != 2
                ? Symbol.lengthsA[endSymbol] : Symbol.lengthsB[endSymbol];
        int startLevel = startValue.level;
        // One bucket index serves two uses: it selects the ats2 entry for pathMask and the
        // TABLE_LOW column used for bit.
        int pathIndex = attackTables.lookupMin(startLevel, startValue.iffMax, pStartNode.iffMax);
        long pathMask = startValue.ats2.entries[pathIndex].value;
        Link gooNode2 = pNodeEnd;
        AttackPosition attackPosition = pieceTables[endLevel].analyses[endLength];
        // The end node's own square is counted from the start, so the first compare already
        // includes it.
        long boolE = 1L << ((Spp) pNodeEnd.value).gIndex;
        boolean flagA = false;
        // The starting mask is the intersection of the caller's mask, the start row at pathIndex,
        // the end row at the flagTable column and config.col.
        int bit = allowedMask & Tables.TABLE_LOW[startLevel][pathIndex] & Tables.TABLE_LOW[endLevel][flagTable[endLength]] & config.col;
        // -1 means not yet computed; the sum is taken at most once, on the first successful step.
        int pathLength = -1;

        // gooNode2 only moves forward to its successor, so the loop ends at the chain tail or at
        // one of the returns inside.
        while (gooNode2 != null) {
            Link gooNode3;
            if ((gooNode3 = gooNode2.getNext()) == null) {
                // At the tail with a valid high symbol on another level, the edge leads into the
                // chain at board.squares[rowBase[endLevel]][high]. The search loop has no end
                // check, so a node whose hIndex equals Symbol.levels[endSymbol] must be in that
                // chain.
                if (epsStartSquare.getHigh() >= 0 && epsStartSquare.getHigh() != Symbol.levels[startValue.fIndex]) {
                    Link squareState;
                    for (squareState = board.squares[BoardConstants.rowBase[endLevel]][epsStartSquare.getHigh()].getFirst();
                         ((Spp) squareState.value).hIndex != Symbol.levels[endSymbol]; squareState = squareState.getNext()) {
                    }
                    // The found node gives its forward arcs if it is last in its chain and its
                    // backward arcs otherwise; the start node always gives its forward arcs.
                    return new EdgeSnapshot(squareState.getNext() == null ? ((Spp) squareState.value).forwardArcs : ((Spp) squareState.value).backwardArcs,
                            pStartNode.forwardArcs, bit);
                }

                // An arc whose node is -1 counts as absent, so no snapshot is built from it.
                if (flagA && ((Spp) gooNode2.value).forwardArcs.node != -1)
                    return new EdgeSnapshot(((Spp) gooNode2.value).forwardArcs, pStartNode.forwardArcs, bit);
                return null;
            }

            // An ordered pair ends the walk, because the next node cannot be reached in sequence.
            if (isOrdered(gooNode2, gooNode3)) {
                if (flagA && ((Spp) gooNode2.value).backwardArcs.node != -1)
                    return new EdgeSnapshot(((Spp) gooNode2.value).backwardArcs, pStartNode.forwardArcs, bit);
                return null;
            }

            // Reaching the start node's own square from another level yields emptyResult only if
            // no step has narrowed bit; otherwise it yields null.
            if (((Spp) gooNode3.value).hIndex == startValue.fIndex && startLevel != endLevel) {
                if (bit == config.col)
                    return emptyResult;
                return null;
            }

            // A kind 2 successor always stops the walk. It gives emptyResult only after at least
            // one step, with bit untouched, a start fIndex of 8 or more and no forward arc on the
            // start value.
            if (((Spp) gooNode3.value).kind == 2) {
                if (flagA
                        && bit == config.col
                        && startValue.fIndex >= 8
                        && startValue.forwardArcs.node == -1)
                    return emptyResult;
                return null;
            }

            SquarePair pieceMove;
            // A move counts only if it exists in the table and the side bit of its from-square is
            // set in blockedBits.
            if ((pieceMove = attackPosition.pieceMoves[((Spp) gooNode2.value).gIndex][((Spp) gooNode3.value).gIndex]) != null
                    && (attackPosition.blockedBits[pieceMove.from] & 1 << pieceMove.side) != 0) {
                // Grows only, so the containment test below can only fail later, never recover.
                boolE |= pieceMove.bothMask;
                int compare;
                // compareBits gives 2 or 3 when boolE is still inside pathMask or equal to it.
                // Only then does the walk advance; 0 and 1 fall to the exit below.
                if ((compare = compareBits(pathMask, boolE)) != 1 && compare != 0) {
                    // Restricted to the row for the end level at the successor's bucket before the
                    // reach test narrows it further.
                    int mask = 0x777 & Tables.TABLE_LOW[endLevel][attackTables.pickBucket(endLevel, ((Spp) gooNode3.value).iffMax)];
                    // The arguments line up with computeAttackMask's parameters in a different
                    // order from their names. Its last flag is true only on the first step,
                    // because flagA becomes true on the next line.
                    int attackMask = computeAttackMask(startValue, pStartNode, (Spp) pNodeEnd.value, pieceMove.to, !flagA);
                    flagA = true;

                    // Adds up sppCount from pNodeStart up to, but not including, the link holding
                    // pStartNode. For example, two links with counts 3 and 4 give 7. That link has
                    // to be reachable from pNodeStart.
                    if (pathLength == -1) {
                        pathLength = 0;
                        for (Link boxOb = pNodeStart; boxOb.value != pStartNode; boxOb = boxOb.getNext()) {
                            pathLength += ((Spp) boxOb.value).sppCount;
                        }
                    }

                    // Narrow the mask by how far the attack reaches beyond the path length.
                    if (attackMask - pathLength <= 1)
                        mask &= Tables.TABLE_LOW[endLevel][0];
                    else if (attackMask < 62)
                        mask &= Tables.TABLE_LOW[endLevel][1];

                    // With pathLength 7, an attackMask of 8 keeps only TABLE_LOW column 0, 30
                    // keeps column 1, and 70 leaves mask as it is; the result then narrows bit for
                    // good.
                    bit &= mask;
                    gooNode2 = gooNode3;
                    // gooNode2 already points at the new node, so a flagged node stops the walk
                    // with its own backward arcs.
                    if ((((Spp) gooNode3.value).flags & 2) != 0) {
                        if (((Spp) gooNode2.value).backwardArcs.node != -1)
                            return new EdgeSnapshot(((Spp) gooNode2.value).backwardArcs, pStartNode.forwardArcs, bit);
                        return null;
                    }
                    continue;
                }

                // The masks are no longer nested: close with the current node if a step was taken.
                if (flagA && ((Spp) gooNode2.value).backwardArcs.node != -1)
                    return new EdgeSnapshot(((Spp) gooNode2.value).backwardArcs, pStartNode.forwardArcs, bit);
                return null;
            }

            // No usable move to the successor: same close as above, otherwise the loop breaks to
            // return null.
            if (flagA && ((Spp) gooNode2.value).backwardArcs.node != -1)
                return new EdgeSnapshot(((Spp) gooNode2.value).backwardArcs, pStartNode.forwardArcs, bit);
            break;
        }
        return null;
    }

    /**
     * Runs the search of the piece on the first node's square and returns its int result. The
     * tables come from board.generators, not pieceTables.
     */
    private int computeAttackMask(Spp pNodeStandard, Spp pNodeEnd, Spp pStartNode, int steps, boolean flagA) {
        Line square;
        int symbolIndex = (square = board.squares[pNodeStandard.level][pNodeStandard.fIndex]).getLow();

        // The length rule is the same as in the Full methods: kinds 2 and 3 read lengthsB.
        int length = pNodeStandard.kind != 3 && pNodeStandard.kind != 2 ? Symbol.lengthsA[symbolIndex] : Symbol.lengthsB[symbolIndex];

        AttackPosition attackPosition = board.generators[pNodeStandard.level].analyses[length];

        // True only when the second node is the value of the square chain's second link and the
        // square has no high symbol.
        boolean endsOnSquare = pNodeEnd == square.getSecond().value && square.getHigh() < 0;

        return attackPosition.search(
                pNodeStandard.gIndex, pNodeEnd.gIndex, endsOnSquare, false,
                pStartNode.level, pStartNode.fIndex, pStartNode.gIndex,
                steps, flagA
        );
    }

    /**
     * Screens a recapture where pPredecessor sits on another chain before pNodeStart. A flagged
     * start node gives null at once.
     */
    public final EdgeSnapshot evaluateRecapture(Link pPredecessor, Link pNodeStart, Line eps, int allowedMask, int reportFlags) {
        if ((((Spp) pNodeStart.value).flags & 2) != 0)
            return null;


        Link pNodePred;
        // If the predecessor follows its own previous node in order, the case is handled as an
        // exchange. That previous node becomes the start chain and the predecessor's value the
        // start node.
        if ((pNodePred = pPredecessor.getPrev()) != null && isOrdered(pNodePred, pPredecessor)) {
            return evaluateExchange(pNodePred, (Spp) pPredecessor.value, pNodeStart, eps, allowedMask);
        }

        // Otherwise the same length gate as evaluateExchange runs, now keyed on the predecessor's
        // square.
        if ((((Spp) pPredecessor.value).flags & 2) != 0)
            return null;


        Line assignSquare = board.squares[((Spp) pPredecessor.value).level][((Spp) pPredecessor.value).fIndex];

        int startLength = ((Spp) pPredecessor.value).kind == 3 ? Symbol.lengthsB[assignSquare.getLow()] : Symbol.lengthsA[assignSquare.getLow()];

        // For the table of accepted code pairs, see evaluateExchange; for example, end 5 with
        // start 2 returns null.
        switch (((Spp) pNodeStart.value).kind == 3 ? Symbol.lengthsB[eps.getLow()] : Symbol.lengthsA[eps.getLow()]) {
            case 1:
            case 2:
            case 6:
                if (startLength == 5)
                    break;
                return evaluateRecaptureFull(pPredecessor, pNodeStart, eps, allowedMask, reportFlags);

            case 3:
                if (startLength == 4 || startLength == 5)
                    break;
                return evaluateRecaptureFull(pPredecessor, pNodeStart, eps, allowedMask, reportFlags);

            case 4:
                if (startLength == 3 || startLength == 5)
                    break;
                return evaluateRecaptureFull(pPredecessor, pNodeStart, eps, allowedMask, reportFlags);

            case 5:
                if (startLength != 5)
                    break;
                return evaluateRecaptureFull(pPredecessor, pNodeStart, eps, allowedMask, reportFlags);

            default:
                break;
        }
        return null;
    }

    /**
     * Walks two cursors at once: anchor moves backward from the node before pNodePred, and cursor
     * moves forward from pNodeStart. Each adds its moves to anchorMask or cursorMask.
     * compareBits(anchorMask, cursorMask) sets stage: bit 2 moves cursor, bit 1 moves anchor, 3
     * moves both in one pass, and 0 ends the walk through resolveExchange.
     */
    private EdgeSnapshot evaluateRecaptureFull(
            Link pNodePred, Link pNodeStart, Line epsEnd, int allowedMask, int reportFlags
    ) {
        int predLevel = ((Spp) pNodePred.value).level;
        Link anchor;

        // pNodePred needs a previous node here; an ordered pair or a flagged anchor rules the
        // recapture out.
        if (isOrdered(anchor = pNodePred.getPrev(), pNodePred) || (((Spp) anchor.value).flags & 2) != 0)
            return null;

        // The anchor's symbol is read from the predecessor's level, using the anchor's fIndex.
        int anchorSymbol = board.squares[predLevel][((Spp) anchor.value).fIndex].getLow();
        int anchorLength = ((Spp) anchor.value).kind != 3 && ((Spp) anchor.value).kind != 2
                ? Symbol.lengthsA[anchorSymbol] : Symbol.lengthsB[anchorSymbol];
        AttackPosition attackPosition0 = pieceTables[predLevel].analyses[anchorLength];

        int startLevel = ((Spp) pNodeStart.value).level;
        Link cursor = pNodeStart;
        int endSymbol = epsEnd.getLow();
        int endLength = ((Spp) cursor.value).kind != 3 && ((Spp) cursor.value).kind != 2
                ? Symbol.lengthsA[endSymbol] : Symbol.lengthsB[endSymbol];
        AttackPosition attackPosition1 = pieceTables[startLevel].analyses[endLength];

        // The start node's square, also used as the initial cursorMask bit and left out of the
        // overlap tests below.
        int stageA = ((Spp) pNodeStart.value).gIndex;

        SquarePair anchorMove;
        // The anchor must be able to move to the predecessor's square with an unblocked move.
        if ((anchorMove = attackPosition0.pieceMoves[((Spp) anchor.value).gIndex][((Spp) pNodePred.value).gIndex]) == null
                || (attackPosition0.blockedBits[anchorMove.from] & 1 << anchorMove.side) == 0)
            return null;

        // When the predecessor and the start node sit on different squares, the start node's first
        // forward move must exist. Its path must also share a square other than stageA with the
        // anchor's path, and a move from stageA to the predecessor's square must exist.
        if (((Spp) pNodePred.value).gIndex != stageA) {
            SquarePair startMove;
            if ((startMove = fetch(attackPosition1, pNodeStart, pNodeStart.getNext(), endSymbol)) == null
                    || (attackPosition1.blockedBits[startMove.from] & 1 << startMove.side) == 0
                    || isOrdered(pNodeStart, pNodeStart.getNext()))
                return null;

            if ((anchorMove.bothMask & startMove.bothMask & ~(1L << stageA)) == 0L)
                return null;

            SquarePair crossMove;
            if ((crossMove = attackPosition0.pieceMoves[stageA][((Spp) pNodePred.value).gIndex]) == null
                    || (attackPosition0.blockedBits[crossMove.from] & 1 << crossMove.side) == 0)
                return null;

            // If the cross path shares nothing with the start path, anchorMove is replaced by the
            // anchor-to-stageA move, so anchorMask below comes from that move.
            if ((crossMove.bothMask & startMove.bothMask & ~(1L << stageA)) == 0L
                    && ((anchorMove = attackPosition0.pieceMoves[((Spp) anchor.value).gIndex][stageA]) == null
                    || (attackPosition0.blockedBits[anchorMove.from] & 1 << anchorMove.side) == 0))
                return null;
        }

        long anchorMask = anchorMove.bothMask;
        boolean advanced = false;
        // The start square is the first bit on the cursor side.
        long cursorMask = 1L << stageA;
        int mask = allowedMask & Tables.TABLE_LOW[predLevel][attackTables.pickBucket(predLevel, ((Spp) pNodePred.value).iffMax)]
                & config.col & computeMoveMask(predLevel, anchorLength, startLevel, endLength, null, -1);
        // Starting at 2 makes the first pass move the cursor.
        int stage = 2;
        Link reported = null;

        while (true) {
            if ((stage & 2) == 2) {
                Link gooSquare;
                // At the cursor's tail, stage 3 gives null right away without trying the anchor
                // side.
                if ((gooSquare = cursor.getNext()) == null) {
                    if (stage != 3) {
                        // Same redirect as in evaluateExchangeFull, but the second arc comes from
                        // the node after the anchor.
                        if (epsEnd.getHigh() >= 0 && epsEnd.getHigh() != Symbol.levels[anchorSymbol]) {
                            Link ghost0;
                            for (ghost0 = board.squares[BoardConstants.rowBase[startLevel]][epsEnd.getHigh()].getFirst();
                                 ((Spp) ghost0.value).hIndex != Symbol.levels[endSymbol]; ghost0 = ghost0.getNext()) {
                            }
                            return new EdgeSnapshot(ghost0.getNext() == null ? ((Spp) ghost0.value).forwardArcs : ((Spp) ghost0.value).backwardArcs,
                                    ((Spp) anchor.getNext().value).forwardArcs, mask);
                        }

                        // At the tail without a redirect, an edge is made only if the cursor has
                        // moved at least once.
                        if (advanced)
                            return new EdgeSnapshot(((Spp) cursor.value).forwardArcs, ((Spp) anchor.getNext().value).forwardArcs, mask);
                    }
                    return null;
                }

                // A flagged cursor or an ordered pair skips the step and closes through
                // resolveExchange.
                if ((((Spp) cursor.value).flags & 2) == 0 && !isOrdered(cursor, gooSquare)) {
                    if (((Spp) gooSquare.value).hIndex == ((Spp) anchor.value).fIndex && predLevel != startLevel) {
                        if (mask == config.col)
                            return emptyResult;
                        return null;
                    }

                    int moveMask = config.col;

                    // Before any step, a kind 2 successor switches endLength to lengthsB. That new
                    // value also feeds the computeMoveMask call on the anchor side later.
                    if (((Spp) gooSquare.value).kind == 2) {
                        if (advanced) {
                            if (mask == config.col && ((Spp) pNodePred.value).fIndex >= 8 && anchor.getPrev() == null)
                                return emptyResult;
                            return resolveExchange(anchor, cursor, advanced, mask, stage);
                        }
                        endLength = Symbol.lengthsB[endSymbol];
                        moveMask = computeMoveMask(predLevel, anchorLength, startLevel, endLength, null, -1);
                    }

                    SquarePair move;
                    if ((move = fetch(attackPosition1, cursor, gooSquare, endSymbol)) != null
                            && (attackPosition1.blockedBits[move.from] & 1 << move.side) != 0) {
                        cursorMask |= move.bothMask;
                        int compare;
                        // Masks that are not nested (0) close with the current cursor before it
                        // moves.
                        if ((compare = compareBits(anchorMask, cursorMask)) == 0)
                            return resolveExchange(anchor, cursor, advanced, mask, stage);

                        // Mark the advance first: resolveExchange builds nothing until at least
                        // one cursor step has happened.
                        advanced = true;
                        mask &= moveMask & Tables.TABLE_LOW[startLevel][attackTables.pickBucket(startLevel, ((Spp) gooSquare.value).iffMax)];
                        cursor = gooSquare;
                        stage = compare;
                        continue;
                    }
                    return resolveExchange(anchor, cursor, advanced, mask, stage);
                }
                return resolveExchange(anchor, cursor, advanced, mask, stage);
            }

            if ((stage & 1) == 1) {
                // Each anchor is reported at most once, using reported as the marker. The cursor
                // has moved at least once before this branch can run, so cursor.getPrev() exists.
                if (((Spp) anchor.value).hIndex != -1 && anchor != reported) {
                    Link target = board.squares[BoardConstants.rowBase[predLevel]][((Spp) anchor.value).hIndex].getSecond();

                    // If the square before the cursor is the target's square, the reported pair
                    // moves back by one node.
                    if (((Spp) cursor.getPrev().value).gIndex == ((Spp) target.value).gIndex)
                        reporter.enqueueCandidate(cursor.getPrev().getPrev(), cursor.getPrev(), target, mask, endSymbol, reportFlags);
                    else
                        reporter.enqueueCandidate(cursor.getPrev(), cursor, target, mask, endSymbol, reportFlags);

                    reported = anchor;
                }

                Link gooSquare;
                // The anchor reached its chain head: emptyResult if mask was never narrowed,
                // otherwise null.
                if ((gooSquare = anchor.getPrev()) == null) {
                    if (mask == config.col)
                        return emptyResult;
                    return null;
                }

                if ((((Spp) gooSquare.value).flags & 2) == 0 && !isOrdered(gooSquare, anchor)) {
                    // A kind 2 anchor switches the anchor-side tables to length 6 and narrows mask
                    // to match.
                    if (((Spp) anchor.value).kind == 2) {
                        anchorLength = 6;
                        attackPosition0 = pieceTables[predLevel].analyses[6];
                        mask &= computeMoveMask(predLevel, 6, startLevel, endLength, null, -1);
                    }

                    SquarePair move;
                    if ((move = attackPosition0.pieceMoves[((Spp) gooSquare.value).gIndex][((Spp) anchor.value).gIndex]) != null
                            && (attackPosition0.blockedBits[move.from] & 1 << move.side) != 0) {
                        int compare;
                        // anchorMask grows in place before the compare, so the next stage reflects
                        // the new move.
                        if ((compare = compareBits(anchorMask |= move.bothMask, cursorMask)) == 0)
                            return resolveExchange(anchor, cursor, advanced, mask, stage);

                        mask &= Tables.TABLE_LOW[predLevel][attackTables.pickBucket(predLevel, ((Spp) gooSquare.value).iffMax)] & config.col;
                        // Switches to the length 6 tables ahead of time, for the kind 2 node the
                        // anchor is about to become.
                        if (((Spp) gooSquare.value).kind == 2)
                            attackPosition0 = pieceTables[predLevel].analyses[6];

                        anchor = gooSquare;
                        stage = compare;
                        continue;
                    }
                    return resolveExchange(anchor, cursor, advanced, mask, stage);
                }
                return resolveExchange(anchor, cursor, advanced, mask, stage);
            }
        }
    }

    /**
     * Looks the move up in the table. When it is missing, it falls back to SPECIAL_MOVES, but only
     * for a chain head with piece level 1 and a nonzero symbol, indexed by level and Symbol.stepB.
     */
    private static SquarePair fetch(AttackPosition position, Link predecessor, Link successor, int symbolIndex) {
        SquarePair move = position.pieceMoves[((Spp) predecessor.value).gIndex][((Spp) successor.value).gIndex];
        if (move == null && predecessor.getPrev() == null && position.piece.level == 1 && symbolIndex != 0)
            return AttackPosition.SPECIAL_MOVES[((Spp) predecessor.value).level][Symbol.stepB[symbolIndex]];
        return move;
    }

    /**
     * Builds nothing unless the walk advanced at least once.
     */
    private EdgeSnapshot resolveExchange(Link pNodeA, Link pNodeB, boolean found, int mask, int stage) {
        if (found)
            return resolveExchangeCore(pNodeA, pNodeB, mask, stage);
        return null;
    }

    // True when the first node's backward edge comes before the second node's forward edge.
    private static boolean isOrdered(Link first, Link second) {
        // The comparison is strict, so equal earliest values count as not ordered.
        return ((Spp) first.value).backwardArcs.earliest < ((Spp) second.value).forwardArcs.earliest;
    }

    /**
     * stage is the compare result from the last successful step, not the failing one. 3 gives
     * null, and any arc with node -1 also gives null.
     */
    private static EdgeSnapshot resolveExchangeCore(Link pNodeA, Link pNodeB, int mask, int stage) {
        EdgeSnapshot result = null;
        switch (stage) {
            case 3:
                break;

            // The cursor's backward arcs are paired with the forward arcs of the node after the
            // anchor.
            case 2:
                if (((Spp) pNodeB.value).backwardArcs.node == -1 || ((Spp) pNodeA.getNext().value).forwardArcs.node == -1)
                    break;
                result = new EdgeSnapshot(
                        ((Spp) pNodeB.value).backwardArcs, ((Spp) pNodeA.getNext().value).forwardArcs, mask
                );
                break;

            // For 1 and for the initial state, the forward arcs of both nodes are paired.
            default:
                if (((Spp) pNodeB.value).forwardArcs.node == -1 || ((Spp) pNodeA.value).forwardArcs.node == -1)
                    break;
                result = new EdgeSnapshot(
                        ((Spp) pNodeB.value).forwardArcs, ((Spp) pNodeA.value).forwardArcs, mask
                );
        }
        return result;
    }

    /**
     * Same screening as evaluateExchange. Here the end code comes from the kind of the second link
     * of epsStartSquare, and the start code from pNodeStart's square.
     */
    public final EdgeSnapshot evaluateMove(
            Link pNodeStart, Line epsStartSquare, int allowedMask, int reportFlags
    ) {
        Line square = board.squares[((Spp) pNodeStart.value).level][((Spp) pNodeStart.value).fIndex];
        int startLength = ((Spp) pNodeStart.value).kind == 3 ? Symbol.lengthsB[square.getLow()] : Symbol.lengthsA[square.getLow()];

        // For example, end 4 with start 3 returns null, while end 4 with start 2 goes on to
        // evaluateMoveFull.
        switch (((Spp) epsStartSquare.getSecond().value).kind == 3 ? Symbol.lengthsB[epsStartSquare.getLow()] : Symbol.lengthsA[epsStartSquare.getLow()]) {
            case 1:
            case 2:
            case 6:
                if (startLength == 5)
                    break;
                return evaluateMoveFull(pNodeStart, epsStartSquare, allowedMask, reportFlags);

            case 3:
                if (startLength == 4 || startLength == 5)
                    break;
                return evaluateMoveFull(pNodeStart, epsStartSquare, allowedMask, reportFlags);

            case 4:
                if (startLength == 3 || startLength == 5)
                    break;
                return evaluateMoveFull(pNodeStart, epsStartSquare, allowedMask, reportFlags);

            case 5:
                if (startLength != 5)
                    break;
                return evaluateMoveFull(pNodeStart, epsStartSquare, allowedMask, reportFlags);

            default:
                break;
        }
        return null;
    }


    /**
     * Pairs the end chain, which ends at epsStartSquare's second link and is walked backward, with
     * the start chain, which is walked forward from a pivot. startMask and endMask grow as they
     * go, and compareBits(startMask, endMask) picks the side to move. Stage bits work as in the
     * recapture walk, and candidates may be reported for end nodes that have an hIndex.
     */
    private EdgeSnapshot evaluateMoveFull(
            Link pNodeStart, Line epsStartSquare, int allowedMask, int reportFlags
    ) {
        int startLevel = ((Spp) pNodeStart.value).level;
        Line startSquare;
        int startSymbol = (startSquare = board.squares[startLevel][((Spp) pNodeStart.value).fIndex]).getLow();
        int startLen = ((Spp) pNodeStart.value).kind != 3 && ((Spp) pNodeStart.value).kind != 2
                ? Symbol.lengthsA[startSymbol] : Symbol.lengthsB[startSymbol];

        AttackPosition attackPosition = pieceTables[startLevel].analyses[startLen];
        // The end level comes from the first link of epsStartSquare, while the end node is its
        // second link.
        int endLevel = ((Spp) epsStartSquare.getFirst().value).level;

        Link endNode;
        Link pMutableStart;
        // An end node with no predecessor ends the search: emptyResult only if the start row,
        // config.col and allowedMask together leave config.col whole.
        if ((pMutableStart = (endNode = epsStartSquare.getSecond()).getPrev()) == null) {
            if ((Tables.TABLE_LOW[startLevel][attackTables.pickBucket(startLevel, ((Spp) pNodeStart.value).iffMax)] & config.col & allowedMask) == config.col)
                return emptyResult;
            return null;
        }

        if ((((Spp) pMutableStart.value).flags & 2) != 0)
            return null;

        int endSymbol = board.squares[endLevel][((Spp) endNode.value).fIndex].getLow();
        int endLen = ((Spp) endNode.value).kind == 3 ? Symbol.lengthsB[endSymbol] : Symbol.lengthsA[endSymbol];
        AttackPosition endPosition = pieceTables[endLevel].analyses[endLen];
        int endSquareIndex = ((Spp) endNode.value).gIndex;
        long endMask = 1L << endSquareIndex;
        SquarePair startMove = null;
        Link pivot = null;

        // An ordered predecessor cannot lead into the end node.
        if (isOrdered(pMutableStart, endNode))
            return null;

        // When start and end share a square, the start move is its forward step and the next node
        // becomes the pivot. A start with no successor leaves startMove null, so the method
        // returns null.
        if (((Spp) pNodeStart.value).gIndex == endSquareIndex) {
            if (pNodeStart.getNext() != null) {
                if (isOrdered(pNodeStart, pNodeStart.getNext()))
                    return null;

                startMove = attackPosition.pieceMoves[((Spp) pNodeStart.value).gIndex][((Spp) pNodeStart.getNext().value).gIndex];
                // A kind 2 pivot switches the start side to the lengthsB tables before the blocked
                // check below.
                if (((Spp) (pivot = pNodeStart.getNext()).value).kind == 2) {
                    startLen = Symbol.lengthsB[startSymbol];
                    attackPosition = pieceTables[startLevel].analyses[startLen];
                }
            }
        } else {
            // Different squares: the end chain's last move must exist and be unblocked.
            SquarePair endMove;
            if ((endMove = endPosition.pieceMoves[((Spp) pMutableStart.value).gIndex][endSquareIndex]) == null
                    || (endPosition.blockedBits[endMove.from] & 1 << endMove.side) == 0)
                return null;

            // The start node needs a predecessor here, since it is dereferenced right away.
            Link dNodePred = pNodeStart.getPrev();

            if ((startMove = attackPosition.pieceMoves[((Spp) dNodePred.value).gIndex][((Spp) pNodeStart.value).gIndex]) == null
                    || (((Spp) dNodePred.value).flags & 2) != 0 || isOrdered(dNodePred, pNodeStart))
                return null;

            // If the two paths share no square except the end square, a candidate is reported when
            // the end node has an hIndex, and the result is null either way.
            if ((startMove.bothMask & endMove.bothMask & ~(1L << endSquareIndex)) == 0L) {
                if (((Spp) endNode.value).hIndex != -1) {
                    int blockMask = Tables.TABLE_LOW[startLevel][attackTables.lookupMin(startLevel,
                            ((Spp) dNodePred.value).iffMax, ((Spp) pNodeStart.value).iffMax)]
                            & allowedMask & config.col & computeMoveMask(startLevel, startLen, endLevel, endLen, null, -1);
                    Link target = board.squares[BoardConstants.rowBase[endLevel]][((Spp) endNode.value).hIndex].getSecond();
                    reporter.enqueueCandidate(dNodePred, pNodeStart, target, blockMask, startSymbol, reportFlags);
                }
                return null;
            }

            // The start predecessor must also reach the end square directly.
            SquarePair crossMove;
            if ((crossMove = attackPosition.pieceMoves[((Spp) dNodePred.value).gIndex][endSquareIndex]) == null
                    || (attackPosition.blockedBits[crossMove.from] & 1 << crossMove.side) == 0)
                return null;

            // If that cross path is apart from the end path, the start move is replaced by end
            // square to start. It is refused when the start is last in its chain and its square
            // has a high symbol.
            if ((crossMove.bothMask & endMove.bothMask & ~(1L << endSquareIndex)) == 0L) {
                if (pNodeStart.getNext() == null && startSquare.getHigh() != -1)
                    return null;

                startMove = attackPosition.pieceMoves[endSquareIndex][((Spp) pNodeStart.value).gIndex];
            }
            // In this branch the start node itself is the pivot, so pivot.getPrev() is dNodePred.
            pivot = pNodeStart;
        }

        // A null or blocked start move ends everything with null at the bottom.
        if (startMove != null && (attackPosition.blockedBits[startMove.from] & 1 << startMove.side) != 0) {
            boolean found = false;
            long startMask = startMove.bothMask;
            // A node is passed only when start and end squares differ, so pin detection runs only
            // in that case. Shifting right by 16 takes the pin half, and a positive pin half
            // replaces combinedMask on the next line.
            int combinedMask;
            // The upper half of the combined mask carries the pin mask, if any.
            int pinMask = (combinedMask = computeMoveMask(startLevel, startLen, endLevel,
                    ((Spp) endNode.value).kind != 3 && ((Spp) endNode.value).kind != 2
                            ? Symbol.lengthsA[endSymbol] : Symbol.lengthsB[endSymbol],
                    ((Spp) pNodeStart.value).gIndex != endSquareIndex ? pNodeStart : null, endSquareIndex)) >> 16 & config.col;
            // The pivot's bucket row limits the starting mask.
            int mask = Tables.TABLE_LOW[startLevel][attackTables.pickBucket(startLevel, ((Spp) pivot.value).iffMax)]
                    & allowedMask & config.col & (pinMask > 0 ? pinMask : combinedMask);
            int stage = 2;
            Link reported = null;

            while (true) {
                if ((stage & 2) == 2) {
                    // Each end node is reported at most once. On every path to here the pivot has
                    // a predecessor.
                    if (((Spp) endNode.value).hIndex != -1 && endNode != reported) {
                        Link target = board.squares[BoardConstants.rowBase[endLevel]][((Spp) endNode.value).hIndex].getSecond();
                        int inner = mask;
                        // While the end node is still the original one, the reported mask uses end
                        // row column 2 instead of the narrowed mask.
                        if (epsStartSquare.getSecond() == endNode) {
                            inner = Tables.TABLE_LOW[startLevel][attackTables.pickBucket(startLevel, ((Spp) pivot.value).iffMax)]
                                    & allowedMask & config.col & Tables.TABLE_LOW[endLevel][2];
                        }

                        // As in the recapture walk, the pair moves back by one node when the node
                        // before the pivot is on the target's square.
                        if (((Spp) pivot.getPrev().value).gIndex == ((Spp) target.value).gIndex)
                            reporter.enqueueCandidate(pivot.getPrev().getPrev(), pivot.getPrev(), target, inner, startSymbol, reportFlags);
                        else
                            reporter.enqueueCandidate(pivot.getPrev(), pivot, target, inner, startSymbol, reportFlags);

                        reported = endNode;
                    }

                    Link prev;
                    // A predecessor that is ordered or flagged closes the walk; otherwise the end
                    // side tries one step back.
                    if ((prev = endNode.getPrev()) != null) {
                        if (!isOrdered(prev, endNode) && (((Spp) prev.value).flags & 2) == 0) {
                            // Reaching the pivot's own square from another level gives null, not
                            // emptyResult as in the other walks.
                            if (((Spp) prev.value).hIndex == ((Spp) pivot.value).fIndex && startLevel != endLevel)
                                return null;

                            // A kind 2 end node switches to the length 6 tables.
                            if (((Spp) endNode.value).kind == 2) {
                                endLen = 6;
                                endPosition = pieceTables[endLevel].analyses[6];
                                mask &= computeMoveMask(startLevel, startLen, endLevel, 6, null, -1);
                            }

                            SquarePair move;
                            if ((move = endPosition.pieceMoves[((Spp) prev.value).gIndex][((Spp) endNode.value).gIndex]) != null
                                    && (endPosition.blockedBits[move.from] & 1 << move.side) != 0) {
                                int compare;
                                // If the move lands on a square already in endMask, the compare is
                                // forced to 0 and the walk closes.
                                if ((endMask & move.toMask) != 0L) {
                                    compare = 0;
                                } else {
                                    endMask |= move.bothMask;
                                    compare = compareBits(startMask, endMask);
                                }
                                // Closing before marking found means a failure on the first step
                                // builds no edge.
                                if (compare == 0)
                                    return resolveExchangeFlagged(endNode, pivot, found, mask, stage);

                                found = true;
                                mask &= Tables.TABLE_LOW[endLevel][attackTables.pickBucket(endLevel, ((Spp) prev.value).iffMax)] & config.col;
                                endNode = prev;
                                stage = compare;
                                continue;
                            }
                            return resolveExchangeFlagged(endNode, pivot, found, mask, stage);
                        }
                        return resolveExchangeFlagged(endNode, pivot, found, mask, stage);
                    }

                    // The end chain is used up. Unless stage is 3, the search turns to
                    // resolveCheck; with 3 the pivot branch still runs in this pass.
                    if (stage != 3)
                        return resolveCheck(startSquare, pNodeStart, pivot, startLen, epsStartSquare, mask);
                }

                if ((stage & 1) == 1) {
                    Link next;
                    // The start chain is used up: resolveCheck decides.
                    if ((next = pivot.getNext()) == null)
                        return resolveCheck(startSquare, pNodeStart, pivot, startLen, epsStartSquare, mask);

                    // combinedMask narrows only the start-side steps, and any close from this
                    // branch uses this value.
                    int masked = mask & combinedMask;
                    if (!isOrdered(pivot, next) && (((Spp) pivot.value).flags & 2) == 0) {
                        SquarePair move;
                        if ((move = attackPosition.pieceMoves[((Spp) pivot.value).gIndex][((Spp) next.value).gIndex]) != null
                                && (attackPosition.blockedBits[move.from] & 1 << move.side) != 0) {
                            int compare;
                            // A move leaving from a square already in startMask forces compare 0.
                            if ((startMask & move.fromMask) != 0L) {
                                compare = 0;
                            } else {
                                compare = compareBits(startMask |= move.bothMask, endMask);
                            }
                            if (compare == 0)
                                return resolveExchangeFlagged(endNode, pivot, found, masked, stage);

                            mask = masked & (Tables.TABLE_LOW[startLevel][attackTables.pickBucket(startLevel, ((Spp) next.value).iffMax)] & config.col);
                            // A kind 2 pivot successor switches the start tables to lengthsB and
                            // narrows mask with a fresh move mask.
                            if (((Spp) next.value).kind == 2) {
                                startLen = Symbol.lengthsB[startSymbol];
                                attackPosition = pieceTables[startLevel].analyses[startLen];
                                mask &= computeMoveMask(startLevel, startLen, endLevel, endLen, null, -1);
                            }
                            pivot = next;
                            stage = compare;
                            continue;
                        }
                        return resolveExchangeFlagged(endNode, pivot, found, masked, stage);
                    }
                    return resolveExchangeFlagged(endNode, pivot, found, masked, stage);
                }
            }
        }
        return null;
    }

    /**
     * database is the start node's square chain. An unnarrowed mask on a square without a high
     * symbol gives emptyResult.
     */
    private EdgeSnapshot resolveCheck(
            Line database, Link pNodeStart, Link pNodeEnd, int startLength, Line epsStartSquare, int mask
    ) {
        if (mask == config.col && database.getHigh() == -1) {
            return emptyResult;
        }

        // Only a kind 2 end node with start iffMax at or above this threshold can be marked
        // illegal.
        if (((Spp) epsStartSquare.getSecond().value).kind == 2 && ((Spp) pNodeStart.value).iffMax >= 2147483547) {

            int level = ((Spp) database.getFirst().value).level;
            // A level count of 0 marks it at once. A count of 1 also ends with markIllegal true,
            // provided startLength is 3 or 4.
            boolean markIllegal = board.counts[level] == 0;
            if (!markIllegal
                    && (startLength == 3 || startLength == 4)
                    && board.counts[level] <= 1) {
                for (Link square = pNodeStart; square != pNodeEnd && ((Spp) square.value).iffMax != 0; square = square.getNext()) {
                }
                markIllegal = true;
            }
            // Records a change for the end square given by eps's first link, then returns the
            // shared illegal sentinel.
            if (markIllegal) {
                sorter.frame.newChange().set(((Spp) epsStartSquare.getFirst().value).level,
                        ((Spp) epsStartSquare.getFirst().value).fIndex, false, 2);
                return illegalResult;
            }
        }
        return null;
    }

    /**
     * The arguments reach pickRankResult swapped. Inside it, pNodeStart is the pivot on the start
     * chain and pNodeEnd is the node on the end chain.
     */
    private EdgeSnapshot resolveExchangeFlagged(Link pNodeStart, Link pNodeEnd, boolean found, int mask, int stage) {
        if (found)
            return pickRankResult(pNodeEnd, pNodeStart, mask, stage);
        return null;
    }

    /**
     * Chooses which arcs to pair from the stage of the last successful step, and returns null if
     * either chosen arc has node -1.
     */
    private static EdgeSnapshot pickRankResult(
            Link pNodeStart, Link pNodeEnd, int mask, int stage
    ) {
        EdgeSnapshot result = null;
        // Equal masks: the pivot's backward arcs are paired with the end node's forward arcs.
        if (stage == 3) {
            if (((Spp) pNodeStart.value).backwardArcs.node != -1 && ((Spp) pNodeEnd.value).forwardArcs.node != -1)
                result = new EdgeSnapshot(
                        ((Spp) pNodeStart.value).backwardArcs, ((Spp) pNodeEnd.value).forwardArcs, mask
                );
        } else if (stage == 2) {
            // End mask inside start mask: the forward arcs of both are paired.
            if (((Spp) pNodeStart.value).forwardArcs.node != -1 && ((Spp) pNodeEnd.value).forwardArcs.node != -1)
                result = new EdgeSnapshot(
                        ((Spp) pNodeStart.value).forwardArcs, ((Spp) pNodeEnd.value).forwardArcs, mask
                );
        } else if (((Spp) pNodeStart.value).backwardArcs.node != -1 && ((Spp) pNodeEnd.getNext().value).forwardArcs.node != -1) {
            // A special case pairs the two backward arcs. It needs the pivot's predecessor on the
            // pivot's file, an end node that is a chain head with fIndex 8 or more, and a pivot on
            // the end node's file one rank past it in the Geometry.forward direction of its level.
            if (pNodeStart.getPrev() != null &&
                    Squares.files[((Spp) pNodeStart.getPrev().value).gIndex]
                            == Squares.files[((Spp) pNodeStart.value).gIndex] &&
                    ((Spp) pNodeEnd.value).fIndex >= 8 &&
                    pNodeEnd.getPrev() == null &&
                    Squares.ranks[((Spp) pNodeStart.value).gIndex]
                            == Squares.ranks[((Spp) pNodeEnd.value).gIndex] + Geometry.forward[((Spp) pNodeEnd.value).level] &&
                    Squares.files[((Spp) pNodeStart.value).gIndex]
                            == Squares.files[((Spp) pNodeEnd.value).gIndex])
                result = new EdgeSnapshot(
                        ((Spp) pNodeStart.value).backwardArcs, ((Spp) pNodeEnd.value).backwardArcs, mask
                );
            else
                result = new EdgeSnapshot(
                        ((Spp) pNodeStart.value).backwardArcs, ((Spp) pNodeEnd.getNext().value).forwardArcs, mask
                );
        }
        return result;
    }

    /**
     * The low 16 bits hold the shared move mask, and the upper 16 bits hold a pin mask when one is
     * found. Pin search needs a node with a predecessor, a start level count of 1 and an end level
     * count of at most 1.
     */
    private int computeMoveMask(
            int startLevel, int startLength, int endLevel, int endLength, Link pNode, int square
    ) {
        int result = 0;

        // Codes 1 and 2 skip pin search; 5 and 6 return before the shared tail; any code outside 1
        // to 6 throws.
        switch (endLength) {
            case 1:
            case 2:
                break;

            // Falls into case 3, so for end 4 a pin is sought with start 2, 3 or 4.
            case 4: {
                int pin;
                if (pNode != null && board.counts[startLevel] == 1 && board.counts[endLevel] <= 1
                        && (startLength == 4 || startLength == 2) && pNode.getPrev() != null
                        && (pin = computePinMask(pNode, startLength, endLevel, square)) != -1)
                    result = pin << 16;
            }
            // falls through
            case 3: {
                int pin;
                if (pNode != null && board.counts[startLevel] == 1 && board.counts[endLevel] <= 1
                        && (startLength == 3 || startLength == 2) && pNode.getPrev() != null
                        && (pin = computePinMask(pNode, startLength, endLevel, square)) != -1)
                    result = pin << 16;
                break;
            }

            // Code 5 ignores the pin and start 6 rules and returns the start column 0 row
            // intersected with the end column 1 row.
            case 5:
                return Tables.TABLE_LOW[startLevel][0] & Tables.TABLE_LOW[endLevel][1];

            case 6:
                if (startLength == 6) {
                    return 1911;
                }
                return Tables.TABLE_LOW[startLevel][0];

            default:
                throw new IllegalStateException("Unknown pieceType: " + endLength);
        }

        // A start of 6 widens the result by the whole end row at column 0.
        if (startLength == 6) {
            result |= Tables.TABLE_LOW[endLevel][0];
        }

        // & binds tighter than |, so the pin half and any start 6 bits stay intact.
        return result | Tables.TABLE_LOW[startLevel][0] & Tables.TABLE_LOW[endLevel][0];
    }

    /**
     * Returns -1 when the previous node is flagged, on the same square, or not aligned. Otherwise
     * it returns a row intersection, whose column depends on the searchAt result for start length
     * 2.
     */
    private int computePinMask(Link pNodePred, int startLength, int endLevel, int square) {
        Spp value = (Spp) pNodePred.value;
        Spp prevValue = (Spp) pNodePred.getPrev().value;

        if ((((Spp) pNodePred.getPrev().value).flags & 2) == 0) {
            int to = value.gIndex;
            int from = prevValue.gIndex;

            if (to != from && areAligned(from, to)) {
                if (startLength == 2) {
                    PssState mainSquare = prevValue.chain;
                    // The target square plus the chain history's sum bits make the search mask.
                    // With no chain, only the target square bit is used.
                    long stage = 1L << square;
                    long boldlong = 0L;
                    if (mainSquare != null) {
                        stage |= mainSquare.history.getSumBits();
                        boldlong = 0L | mainSquare.history.getPriorBits();
                    }

                    boolean endsHere = pNodePred.getNext() == null && board.squares[value.level][value.fIndex].getHigh() < 0;
                    // A result of exactly 2 switches the start side to column 0.
                    if (board.generators[value.level].analyses[2].searchAt(from, to, stage, endsHere, false, boldlong, 2) == 2) {
                        return Tables.TABLE_LOW[value.level][0] & Tables.TABLE_LOW[endLevel][1];
                    }
                }
                // The default for aligned squares: column 1 on both levels.
                return Tables.TABLE_LOW[value.level][1] & Tables.TABLE_LOW[endLevel][1];
            }
        }
        return -1;
    }

    /**
     * The first test accepts certain border and corner pairs at once. Otherwise it works out a
     * step res from the line through both squares, and requires the square behind from and the
     * square beyond to to pass isSquareClear.
     */
    private boolean areAligned(int from, int to) {
        long lon = 1L << from | 1L << to;

        // Both squares on the border but not on one border line, or both in corners.
        if ((~0x7e7e7e7e7e7e00L & lon) == lon && ((0x8080808080808080L & lon) != lon && (0x101010101010101L & lon) != lon
                && (0xffL & lon) != lon && (~0xffffffffffffffL & lon) != lon || (0x8100000000000081L & lon) == lon)) {
            return true;
        }

        int res;
        // On a straight line, the same file gives a step of ±1 and any other gives ±8. Off it, ±9
        // is used when file and rank order agree and ±7 otherwise; the sign follows whether to is
        // greater than from.
        if ((RayAttacks.straightLines[from] & 1L << to) != 0L) {
            if (Squares.files[from] == Squares.files[to]) {
                res = (to > from ? 1 : -1);
            } else {
                res = (to > from ? 8 : -8);
            }
        } else
            res = (Squares.files[from] > Squares.files[to]) == (Squares.ranks[from] > Squares.ranks[to]) ?
                    (to > from ? 9 : -9) : to > from ? 7 : -7;

        // For example, with res 8 the squares from-8 and to+8 are tested.
        if (!isSquareClear(from, from - res)) {
            return false;
        }

        return isSquareClear(to, to + res);
    }

    /**
     * Off-board indices count as clear. A square on the board passes only if it is adjacent to
     * origin, occupied, has a nonnegative knightTable entry, and its square chain for that side
     * and type has no high symbol and the same first and second link.
     */
    private boolean isSquareClear(int origin, int square) {
        if ((square < 0) || (square > 63))
            return true;

        int typeIndex;
        // The adjacency test rejects steps that wrap to a square not next to origin.
        if ((Squares.adjacent[origin] & 1L << square) == 0L || (board.config.occupancy & 1L << square) == 0L
                || (typeIndex = StartPosition.START.knightTable[square]) < 0)
            return false;

        int side = StartPosition.START.sideAt[square];
        Line routeNode = board.squares[side][typeIndex];

        if (routeNode.getHigh() < 0 && routeNode.getFirst() == routeNode.getSecond())
            return true;

        return false;
    }

    /**
     * @return 3 if both masks are equal,
     * 2 if {@code other} is contained in {@code bitString},
     * 1 if {@code bitString} is contained in {@code other},
     * 0 otherwise
     */
    private static int compareBits(long bitString, long other) {
        // Examples: bitString 0110 and other 0010 give 2, other 1110 gives 1, other 1001 gives 0.
        // An empty other is always contained, so it gives 2, or 3 if bitString is empty too.
        if (bitString == other) {
            return 3;
        } else if ((other & bitString) == other) {
            return 2;
        } else if ((bitString & other) == bitString) {
            return 1;
        } else
            return 0;
    }
}
