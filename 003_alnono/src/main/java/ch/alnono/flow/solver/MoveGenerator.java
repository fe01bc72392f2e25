package ch.alnono.flow.solver;

import ch.alnono.commons.BoardConstants;
import ch.alnono.commons.chess.StartPosition;
import ch.alnono.commons.geometry.Directions;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.indexed.Node;
import ch.alnono.commons.moves2.SquarePair;
import ch.alnono.commons.chesstables.RayAttacks;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.engine.strategy.state.path.PssNode;
import ch.alnono.solver.graph.AttackLookup;
import ch.alnono.solver.graph.CoefficientCoder;
import ch.alnono.flow.solver.model.nodes.MoveMasks;
import ch.alnono.solver.graph.SppNode;
import ch.alnono.analysis.cache2.AttackPosition;
import ch.alnono.analysis.cache2.PieceAnalyzer;
import ch.alnono.search.Position;
import ch.alnono.analysis.frame.AnalysisFrameHolder;
import ch.alnono.baseline.collision.search.RouteNode;

/**
 * Derives constraint edges from pairs of node chains: exchanges, recaptures and moves
 * through blocking pieces.
 */
public final class MoveGenerator {

    public static final ConstraintEdge emptyResult = new ConstraintEdge();
    public static final ConstraintEdge illegalResult = new ConstraintEdge();

    /**
     * Maps a piece length to a MoveMasks column. Lengths 5 and 6 map to columns 1 and 2, and every
     * other length maps to column 0.
     */
    private static final int[] flagTable = new int[7];

    static {
        flagTable[5] = 1;
        flagTable[6] = 2;
    }

    private final PieceAnalyzer[] pieceTables;
    private final Position board;
    private final AttackLookup attackTables;
    private final AnalysisFrameHolder sorter;
    private final CandidateList reporter;
    int enabledMask;

    public MoveGenerator(PieceAnalyzer[] pieceTables, Position board,
                  AttackLookup attackTables, AnalysisFrameHolder sorter,
                  CandidateList reporter) {
        this.pieceTables = pieceTables;
        this.board = board;
        this.attackTables = attackTables;
        this.sorter = sorter;
        this.reporter = reporter;
    }

    public final ConstraintEdge evaluateExchange(
            Node pNodeStart, SppNode pStartNode, Node pNodeEnd, CoefficientCoder epsStartSquare, int allowedMask
    ) {
        // A flagged end node (bit 2) rules the exchange out.
        if ((((SppNode) pNodeEnd.value).flags & 2) != 0)
            return null;


        CoefficientCoder assignSquare = board.squares[pStartNode.level][pStartNode.typeIndex];

        // Promotion 3 selects the lengthsB table, and every other value selects lengthsA.
        int startLength = pStartNode.promotion == 3 ? Symbol.lengthsB[assignSquare.symbolIndex()] : Symbol.lengthsA[assignSquare.symbolIndex()];

        // Accepts only certain pairs of end length and start length. A start length of 5 pairs
        // only with end length 5, length 3 is excluded from ending on 4 and length 4 from ending
        // on 3. Every other combination is passed on to the full evaluation, and unknown lengths
        // yield null.
        switch (((SppNode) pNodeEnd.value).promotion == 3 ? Symbol.lengthsB[epsStartSquare.symbolIndex()] : Symbol.lengthsA[epsStartSquare.symbolIndex()]) {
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

    private ConstraintEdge evaluateExchangeFull(Node pNodeStart, SppNode pStartNode, Node pNodeEnd, CoefficientCoder epsStartSquare, int allowedMask) {
        SppNode startValue = (SppNode) pNodeStart.value;
        int endLevel = ((SppNode) pNodeEnd.value).level;
        int endSymbol = epsStartSquare.symbolIndex();
        // Here promotion 2 also selects lengthsB, unlike the dispatch above, which does so only
        // for promotion 3.
        int endLength = ((SppNode) pNodeEnd.value).promotion != 3 && ((SppNode) pNodeEnd.value).promotion != 2
                ? Symbol.lengthsA[endSymbol] : Symbol.lengthsB[endSymbol];
        int startLevel = startValue.level;
        int pathIndex = attackTables.blockIndex(startLevel, startValue.iffMax, pStartNode.iffMax);
        long pathMask = startValue.paths.entries[pathIndex].mask;
        Node gooNode2 = pNodeEnd;
        AttackPosition attackPosition = pieceTables[endLevel].analyses[endLength];
        long boolE = 1L << ((SppNode) pNodeEnd.value).variant;
        boolean flagA = false;
        // The mask starts as the intersection of the caller's mask, the path's move mask, the end
        // piece's flag column and the masks that are enabled. Every later step can only narrow it.
        int bit = allowedMask & MoveMasks.table[startLevel][pathIndex] & MoveMasks.table[endLevel][flagTable[endLength]] & enabledMask;
        int pathLength = -1;

        while (gooNode2 != null) {
            Node gooNode3;
            // At the tail of the end chain the result depends on whether the end square has a
            // level index of its own that differs from the start piece's level.
            if ((gooNode3 = gooNode2.getNext()) == null) {
                if (epsStartSquare.levelIndex() >= 0 && epsStartSquare.levelIndex() != Symbol.levels[startValue.typeIndex]) {
                    Node squareState;
                    // This walk assumes a node with a matching xIndex exists in that chain. If
                    // none does, it runs off the end and squareState.getNext() throws.
                    for (squareState = board.squares[BoardConstants.rowBase[endLevel]][epsStartSquare.levelIndex()].startNode();
                         ((SppNode) squareState.value).xIndex != Symbol.levels[endSymbol]; squareState = squareState.getNext()) {
                    }
                    return new ConstraintEdge(squareState.getNext() == null ? ((SppNode) squareState.value).forwardEdges : ((SppNode) squareState.value).backwardEdges,
                            pStartNode.forwardEdges, bit);
                }

                if (flagA && ((SppNode) gooNode2.value).forwardEdges.side != -1)
                    return new ConstraintEdge(((SppNode) gooNode2.value).forwardEdges, pStartNode.forwardEdges, bit);
                return null;
            }

            if (isOrdered(gooNode2, gooNode3)) {
                if (flagA && ((SppNode) gooNode2.value).backwardEdges.side != -1)
                    return new ConstraintEdge(((SppNode) gooNode2.value).backwardEdges, pStartNode.forwardEdges, bit);
                return null;
            }

            if (((SppNode) gooNode3.value).xIndex == startValue.typeIndex && startLevel != endLevel) {
                // Returns emptyResult only when no enabled bit has been masked away. Otherwise the
                // pair gives no edge.
                if (bit == enabledMask)
                    return emptyResult;
                return null;
            }

            if (((SppNode) gooNode3.value).promotion == 2) {
                if (flagA
                        && bit == enabledMask
                        && startValue.typeIndex >= 8
                        && startValue.forwardEdges.side == -1)
                    return emptyResult;
                return null;
            }

            SquarePair pieceMove;
            if ((pieceMove = attackPosition.pieceMoves[((SppNode) gooNode2.value).variant][((SppNode) gooNode3.value).variant]) != null
                    && (attackPosition.blockedBits[pieceMove.from] & 1 << pieceMove.side) != 0) {
                boolE |= pieceMove.bothMask;
                int compare;
                if ((compare = compareBits(pathMask, boolE)) != 1 && compare != 0) {
                    int mask = 0x777 & MoveMasks.table[endLevel][attackTables.maskIndex(endLevel, ((SppNode) gooNode3.value).iffMax)];
                    int attackMask = computeAttackMask(startValue, pStartNode, (SppNode) pNodeEnd.value, pieceMove.steps, !flagA);
                    flagA = true;

                    // The path length is computed lazily, only once, by summing lowerBound from
                    // pNodeStart up to pStartNode.
                    if (pathLength == -1) {
                        pathLength = 0;
                        for (Node boxOb = pNodeStart; boxOb.value != pStartNode; boxOb = boxOb.getNext()) {
                            pathLength += ((SppNode) boxOb.value).lowerBound;
                        }
                    }

                    // Narrow the mask by how far the attack reaches beyond the path length.
                    if (attackMask - pathLength <= 1)
                        mask &= MoveMasks.table[endLevel][0];
                    else if (attackMask < 62)
                        mask &= MoveMasks.table[endLevel][1];

                    bit &= mask;
                    gooNode2 = gooNode3;
                    if ((((SppNode) gooNode3.value).flags & 2) != 0) {
                        if (((SppNode) gooNode2.value).backwardEdges.side != -1)
                            return new ConstraintEdge(((SppNode) gooNode2.value).backwardEdges, pStartNode.forwardEdges, bit);
                        return null;
                    }
                    continue;
                }

                if (flagA && ((SppNode) gooNode2.value).backwardEdges.side != -1)
                    return new ConstraintEdge(((SppNode) gooNode2.value).backwardEdges, pStartNode.forwardEdges, bit);
                return null;
            }

            if (flagA && ((SppNode) gooNode2.value).backwardEdges.side != -1)
                return new ConstraintEdge(((SppNode) gooNode2.value).backwardEdges, pStartNode.forwardEdges, bit);
            break;
        }
        return null;
    }

    private int computeAttackMask(SppNode pNodeStandard, SppNode pNodeEnd, SppNode pStartNode, int steps, boolean flagA) {
        RouteNode square;
        int symbolIndex = (square = board.squares[pNodeStandard.level][pNodeStandard.typeIndex]).symbolIndex();

        int length = pNodeStandard.promotion != 3 && pNodeStandard.promotion != 2 ? Symbol.lengthsA[symbolIndex] : Symbol.lengthsB[symbolIndex];

        AttackPosition attackPosition = board.generators[pNodeStandard.level].analyses[length];

        // True when pNodeEnd is the last node on the piece's square and that square has no level
        // index.
        boolean endsOnSquare = pNodeEnd == square.endNode().value && square.levelIndex() < 0;

        return attackPosition.search(
                pNodeStandard.variant, pNodeEnd.variant, endsOnSquare,
                pStartNode.level, pStartNode.typeIndex, pStartNode.variant,
                steps, flagA
        );
    }

    public final ConstraintEdge evaluateRecapture(Node pPredecessor, Node pNodeStart, CoefficientCoder eps, int allowedMask, int reportFlags) {
        if ((((SppNode) pNodeStart.value).flags & 2) != 0)
            return null;


        Node pNodePred;
        // When the predecessor itself follows an earlier node in order, the pair is evaluated as
        // an exchange rooted one node further back.
        if ((pNodePred = pPredecessor.getPrev()) != null && isOrdered(pNodePred, pPredecessor)) {
            return evaluateExchange(pNodePred, (SppNode) pPredecessor.value, pNodeStart, eps, allowedMask);
        }

        if ((((SppNode) pPredecessor.value).flags & 2) != 0)
            return null;


        CoefficientCoder assignSquare = board.squares[((SppNode) pPredecessor.value).level][((SppNode) pPredecessor.value).typeIndex];

        int startLength = ((SppNode) pPredecessor.value).promotion == 3 ? Symbol.lengthsB[assignSquare.symbolIndex()] : Symbol.lengthsA[assignSquare.symbolIndex()];

        switch (((SppNode) pNodeStart.value).promotion == 3 ? Symbol.lengthsB[eps.symbolIndex()] : Symbol.lengthsA[eps.symbolIndex()]) {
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

    private ConstraintEdge evaluateRecaptureFull(
            Node pNodePred, Node pNodeStart, CoefficientCoder epsEnd, int allowedMask, int reportFlags
    ) {
        int predLevel = ((SppNode) pNodePred.value).level;
        Node anchor;

        // The anchor is the predecessor's predecessor and must exist. If pNodePred has no previous
        // node, isOrdered dereferences null.
        if (isOrdered(anchor = pNodePred.getPrev(), pNodePred) || (((SppNode) anchor.value).flags & 2) != 0)
            return null;

        int anchorSymbol = board.squares[predLevel][((SppNode) anchor.value).typeIndex].symbolIndex();
        int anchorLength = ((SppNode) anchor.value).promotion != 3 && ((SppNode) anchor.value).promotion != 2
                ? Symbol.lengthsA[anchorSymbol] : Symbol.lengthsB[anchorSymbol];
        AttackPosition attackPosition0 = pieceTables[predLevel].analyses[anchorLength];

        int startLevel = ((SppNode) pNodeStart.value).level;
        Node cursor = pNodeStart;
        int endSymbol = epsEnd.symbolIndex();
        int endLength = ((SppNode) cursor.value).promotion != 3 && ((SppNode) cursor.value).promotion != 2
                ? Symbol.lengthsA[endSymbol] : Symbol.lengthsB[endSymbol];
        AttackPosition attackPosition1 = pieceTables[startLevel].analyses[endLength];

        int stageA = ((SppNode) pNodeStart.value).variant;

        SquarePair anchorMove;
        if ((anchorMove = attackPosition0.pieceMoves[((SppNode) anchor.value).variant][((SppNode) pNodePred.value).variant]) == null
                || (attackPosition0.blockedBits[anchorMove.from] & 1 << anchorMove.side) == 0)
            return null;

        if (((SppNode) pNodePred.value).variant != stageA) {
            SquarePair startMove;
            if ((startMove = fetch(attackPosition1, pNodeStart, pNodeStart.getNext(), endSymbol)) == null
                    || (attackPosition1.blockedBits[startMove.from] & 1 << startMove.side) == 0
                    || isOrdered(pNodeStart, pNodeStart.getNext()))
                return null;

            // The two moves must share some square besides stageA, otherwise the pieces never
            // interfere.
            if ((anchorMove.bothMask & startMove.bothMask & ~(1L << stageA)) == 0L)
                return null;

            SquarePair crossMove;
            if ((crossMove = attackPosition0.pieceMoves[stageA][((SppNode) pNodePred.value).variant]) == null
                    || (attackPosition0.blockedBits[crossMove.from] & 1 << crossMove.side) == 0)
                return null;

            if ((crossMove.bothMask & startMove.bothMask & ~(1L << stageA)) == 0L
                    && ((anchorMove = attackPosition0.pieceMoves[((SppNode) anchor.value).variant][stageA]) == null
                    || (attackPosition0.blockedBits[anchorMove.from] & 1 << anchorMove.side) == 0))
                return null;
        }

        long anchorMask = anchorMove.bothMask;
        boolean advanced = false;
        long cursorMask = 1L << stageA;
        int mask = allowedMask & MoveMasks.table[predLevel][attackTables.maskIndex(predLevel, ((SppNode) pNodePred.value).iffMax)]
                & this.enabledMask & computeMoveMask(predLevel, anchorLength, startLevel, endLength, null, -1);
        int stage = 2;
        Node reported = null;

        while (true) {
            // Bit 2 of stage means the cursor chain is advanced next, and bit 1 means the anchor
            // chain is walked backwards. Stage starts at 2 and afterwards takes the compareBits
            // result, so 3 (equal masks) runs both branches in one pass, 2 or 1 runs only one, and
            // 0 ends the walk through resolveExchange before the loop repeats.
            if ((stage & 2) == 2) {
                Node gooSquare;
                if ((gooSquare = cursor.getNext()) == null) {
                    if (stage != 3) {
                        if (epsEnd.levelIndex() >= 0 && epsEnd.levelIndex() != Symbol.levels[anchorSymbol]) {
                            Node ghost0;
                            for (ghost0 = board.squares[BoardConstants.rowBase[startLevel]][epsEnd.levelIndex()].startNode();
                                 ((SppNode) ghost0.value).xIndex != Symbol.levels[endSymbol]; ghost0 = ghost0.getNext()) {
                            }
                            return new ConstraintEdge(ghost0.getNext() == null ? ((SppNode) ghost0.value).forwardEdges : ((SppNode) ghost0.value).backwardEdges,
                                    ((SppNode) anchor.getNext().value).forwardEdges, mask);
                        }

                        if (advanced)
                            return new ConstraintEdge(((SppNode) cursor.value).forwardEdges, ((SppNode) anchor.getNext().value).forwardEdges, mask);
                    }
                    return null;
                }

                if ((((SppNode) cursor.value).flags & 2) == 0 && !isOrdered(cursor, gooSquare)) {
                    if (((SppNode) gooSquare.value).xIndex == ((SppNode) anchor.value).typeIndex && predLevel != startLevel) {
                        if (mask == this.enabledMask)
                            return emptyResult;
                        return null;
                    }

                    int moveMask = this.enabledMask;

                    if (((SppNode) gooSquare.value).promotion == 2) {
                        if (advanced) {
                            if (mask == this.enabledMask && ((SppNode) pNodePred.value).typeIndex >= 8 && anchor.getPrev() == null)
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
                        if ((compare = compareBits(anchorMask, cursorMask)) == 0)
                            return resolveExchange(anchor, cursor, advanced, mask, stage);

                        advanced = true;
                        mask &= moveMask & MoveMasks.table[startLevel][attackTables.maskIndex(startLevel, ((SppNode) gooSquare.value).iffMax)];
                        cursor = gooSquare;
                        stage = compare;
                        continue;
                    }
                    return resolveExchange(anchor, cursor, advanced, mask, stage);
                }
                return resolveExchange(anchor, cursor, advanced, mask, stage);
            }

            if ((stage & 1) == 1) {
                // Each anchor is reported to the candidate list at most once. The reported
                // variable remembers the last anchor that was reported.
                if (((SppNode) anchor.value).xIndex != -1 && anchor != reported) {
                    Node target = board.squares[BoardConstants.rowBase[predLevel]][((SppNode) anchor.value).xIndex].endNode();

                    // When the cursor's predecessor already stands on the target's square, the
                    // report is shifted back one node.
                    if (((SppNode) cursor.getPrev().value).variant == ((SppNode) target.value).variant)
                        reporter.addCandidate(cursor.getPrev().getPrev(), cursor.getPrev(), target, mask, endSymbol, reportFlags);
                    else
                        reporter.addCandidate(cursor.getPrev(), cursor, target, mask, endSymbol, reportFlags);

                    reported = anchor;
                }

                Node gooSquare;
                if ((gooSquare = anchor.getPrev()) == null) {
                    if (mask == this.enabledMask)
                        return emptyResult;
                    return null;
                }

                if ((((SppNode) gooSquare.value).flags & 2) == 0 && !isOrdered(gooSquare, anchor)) {
                    if (((SppNode) anchor.value).promotion == 2) {
                        anchorLength = 6;
                        attackPosition0 = pieceTables[startLevel].analyses[endLength];
                        mask &= computeMoveMask(predLevel, 6, startLevel, endLength, null, -1);
                    }

                    SquarePair move;
                    if ((move = attackPosition0.pieceMoves[((SppNode) gooSquare.value).variant][((SppNode) anchor.value).variant]) != null
                            && (attackPosition0.blockedBits[move.from] & 1 << move.side) != 0) {
                        int compare;
                        if ((compare = compareBits(anchorMask |= move.bothMask, cursorMask)) == 0)
                            return resolveExchange(anchor, cursor, advanced, mask, stage);

                        mask &= MoveMasks.table[predLevel][attackTables.maskIndex(predLevel, ((SppNode) gooSquare.value).iffMax)] & this.enabledMask;
                        if (((SppNode) gooSquare.value).promotion == 2)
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

    private static SquarePair fetch(AttackPosition position, Node predecessor, Node successor, int symbolIndex) {
        SquarePair move = position.pieceMoves[((SppNode) predecessor.value).variant][((SppNode) successor.value).variant];
        // When a piece of family 1 has no regular move and is still at the head of its chain, the
        // castling table supplies the move.
        if (move == null && predecessor.getPrev() == null && position.piece.family == 1 && symbolIndex != 0)
            return AttackPosition.CASTLE_MOVES[((SppNode) predecessor.value).level][Symbol.stepB[symbolIndex]];
        return move;
    }

    private ConstraintEdge resolveExchange(Node pNodeA, Node pNodeB, boolean found, int mask, int stage) {
        if (found)
            return resolveExchangeCore(pNodeA, pNodeB, mask, stage);
        return null;
    }

    // True when the first node's backward edge comes before the second node's forward edge.
    private static boolean isOrdered(Node first, Node second) {
        // Compares order values only. Neither node is changed.
        return ((SppNode) first.value).backwardEdges.order < ((SppNode) second.value).forwardEdges.order;
    }

    private static ConstraintEdge resolveExchangeCore(Node pNodeA, Node pNodeB, int mask, int stage) {
        ConstraintEdge result = null;
        switch (stage) {
            case 3:
                break;

            case 2:
                // Stage 3 never yields an edge. Stage 2 links the cursor's backward edge to the
                // node after the anchor, and other stages link both forward edges. A side of -1 on
                // either end suppresses the result.
                if (((SppNode) pNodeB.value).backwardEdges.side == -1 || ((SppNode) pNodeA.getNext().value).forwardEdges.side == -1)
                    break;
                result = new ConstraintEdge(
                        ((SppNode) pNodeB.value).backwardEdges, ((SppNode) pNodeA.getNext().value).forwardEdges, mask
                );
                break;

            default:
                if (((SppNode) pNodeB.value).forwardEdges.side == -1 || ((SppNode) pNodeA.value).forwardEdges.side == -1)
                    break;
                result = new ConstraintEdge(
                        ((SppNode) pNodeB.value).forwardEdges, ((SppNode) pNodeA.value).forwardEdges, mask
                );
        }
        return result;
    }

    public final ConstraintEdge evaluateMove(
            Node pNodeStart, CoefficientCoder epsStartSquare, int allowedMask, int reportFlags
    ) {
        CoefficientCoder square = board.squares[((SppNode) pNodeStart.value).level][((SppNode) pNodeStart.value).typeIndex];
        int startLength = ((SppNode) pNodeStart.value).promotion == 3 ? Symbol.lengthsB[square.symbolIndex()] : Symbol.lengthsA[square.symbolIndex()];

        switch (((SppNode) epsStartSquare.endNode().value).promotion == 3 ? Symbol.lengthsB[epsStartSquare.symbolIndex()] : Symbol.lengthsA[epsStartSquare.symbolIndex()]) {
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


    private ConstraintEdge evaluateMoveFull(
            Node pNodeStart, CoefficientCoder epsStartSquare, int allowedMask, int reportFlags
    ) {
        int startLevel = ((SppNode) pNodeStart.value).level;
        RouteNode startSquare;
        int startSymbol = (startSquare = board.squares[startLevel][((SppNode) pNodeStart.value).typeIndex]).symbolIndex();
        int startLen = ((SppNode) pNodeStart.value).promotion != 3 && ((SppNode) pNodeStart.value).promotion != 2
                ? Symbol.lengthsA[startSymbol] : Symbol.lengthsB[startSymbol];

        AttackPosition attackPosition = pieceTables[startLevel].analyses[startLen];
        int endLevel = ((SppNode) epsStartSquare.startNode().value).level;

        Node endNode;
        Node pMutableStart;
        // An end square with a single node has no predecessor. Such a move is free exactly when
        // every enabled bit survives the mask.
        if ((pMutableStart = (endNode = epsStartSquare.endNode()).getPrev()) == null) {
            if ((MoveMasks.table[startLevel][attackTables.maskIndex(startLevel, ((SppNode) pNodeStart.value).iffMax)] & enabledMask & allowedMask) == enabledMask)
                return emptyResult;
            return null;
        }

        if ((((SppNode) pMutableStart.value).flags & 2) != 0)
            return null;

        int endSymbol = board.squares[endLevel][((SppNode) endNode.value).typeIndex].symbolIndex();
        int endLen = ((SppNode) endNode.value).promotion == 3 ? Symbol.lengthsB[endSymbol] : Symbol.lengthsA[endSymbol];
        AttackPosition endPosition = pieceTables[endLevel].analyses[endLen];
        int endSquareIndex = ((SppNode) endNode.value).variant;
        long endMask = 1L << endSquareIndex;
        SquarePair startMove = null;
        Node pivot = null;

        if (isOrdered(pMutableStart, endNode))
            return null;

        if (((SppNode) pNodeStart.value).variant == endSquareIndex) {
            if (pNodeStart.getNext() != null) {
                if (isOrdered(pNodeStart, pNodeStart.getNext()))
                    return null;

                startMove = attackPosition.pieceMoves[((SppNode) pNodeStart.value).variant][((SppNode) pNodeStart.getNext().value).variant];
                if (((SppNode) (pivot = pNodeStart.getNext()).value).promotion == 2) {
                    startLen = Symbol.lengthsB[startSymbol];
                    attackPosition = pieceTables[startLevel].analyses[startLen];
                }
            }
        } else {
            SquarePair endMove;
            if ((endMove = endPosition.pieceMoves[((SppNode) pMutableStart.value).variant][endSquareIndex]) == null
                    || (endPosition.blockedBits[endMove.from] & 1 << endMove.side) == 0)
                return null;

            Node dNodePred = pNodeStart.getPrev();

            if ((startMove = attackPosition.pieceMoves[((SppNode) dNodePred.value).variant][((SppNode) pNodeStart.value).variant]) == null
                    || (((SppNode) dNodePred.value).flags & 2) != 0 || isOrdered(dNodePred, pNodeStart))
                return null;

            // When the start move and the end move share no square besides the end square, no edge
            // is produced. A candidate is still reported if the end node has an xIndex.
            if ((startMove.bothMask & endMove.bothMask & ~(1L << endSquareIndex)) == 0L) {
                if (((SppNode) endNode.value).xIndex != -1) {
                    int blockMask = MoveMasks.table[startLevel][attackTables.blockIndex(startLevel,
                            ((SppNode) dNodePred.value).iffMax, ((SppNode) pNodeStart.value).iffMax)]
                            & allowedMask & enabledMask & computeMoveMask(startLevel, startLen, endLevel, endLen, null, -1);
                    Node target = board.squares[BoardConstants.rowBase[endLevel]][((SppNode) endNode.value).xIndex].endNode();
                    reporter.addCandidate(dNodePred, pNodeStart, target, blockMask, startSymbol, reportFlags);
                }
                return null;
            }

            SquarePair crossMove;
            if ((crossMove = attackPosition.pieceMoves[((SppNode) dNodePred.value).variant][endSquareIndex]) == null
                    || (attackPosition.blockedBits[crossMove.from] & 1 << crossMove.side) == 0)
                return null;

            if ((crossMove.bothMask & endMove.bothMask & ~(1L << endSquareIndex)) == 0L) {
                if (pNodeStart.getNext() == null && startSquare.levelIndex() != -1)
                    return null;

                startMove = attackPosition.pieceMoves[endSquareIndex][((SppNode) pNodeStart.value).variant];
            }
            pivot = pNodeStart;
        }

        if (startMove != null && (attackPosition.blockedBits[startMove.from] & 1 << startMove.side) != 0) {
            boolean found = false;
            long startMask = startMove.bothMask;
            int combinedMask;
            // The upper half of the combined mask carries the pin mask, if any.
            int pinMask = (combinedMask = computeMoveMask(startLevel, startLen, endLevel,
                    ((SppNode) endNode.value).promotion != 3 && ((SppNode) endNode.value).promotion != 2
                            ? Symbol.lengthsA[endSymbol] : Symbol.lengthsB[endSymbol],
                    ((SppNode) pNodeStart.value).variant != endSquareIndex ? pNodeStart : null, endSquareIndex)) >> 16 & enabledMask;
            int mask = MoveMasks.table[startLevel][attackTables.maskIndex(startLevel, ((SppNode) pivot.value).iffMax)]
                    & allowedMask & enabledMask & (pinMask > 0 ? pinMask : combinedMask);
            int stage = 2;
            Node reported = null;

            while (true) {
                // Bit 2 of stage walks the end chain backwards and bit 1 walks the pivot chain
                // forwards. Stage starts at 2 and then takes the value compareBits returned, so 3
                // runs both branches and 0 leaves through resolveExchangeFlagged.
                if ((stage & 2) == 2) {
                    if (((SppNode) endNode.value).xIndex != -1 && endNode != reported) {
                        Node target = board.squares[BoardConstants.rowBase[endLevel]][((SppNode) endNode.value).xIndex].endNode();
                        int inner = mask;
                        if (epsStartSquare.endNode() == endNode) {
                            inner = MoveMasks.table[startLevel][attackTables.maskIndex(startLevel, ((SppNode) pivot.value).iffMax)]
                                    & allowedMask & enabledMask & MoveMasks.table[endLevel][2];
                        }

                        if (((SppNode) pivot.getPrev().value).variant == ((SppNode) target.value).variant)
                            reporter.addCandidate(pivot.getPrev().getPrev(), pivot.getPrev(), target, inner, startSymbol, reportFlags);
                        else
                            reporter.addCandidate(pivot.getPrev(), pivot, target, inner, startSymbol, reportFlags);

                        reported = endNode;
                    }

                    Node prev;
                    if ((prev = endNode.getPrev()) != null) {
                        if (!isOrdered(prev, endNode) && (((SppNode) prev.value).flags & 2) == 0) {
                            if (((SppNode) prev.value).xIndex == ((SppNode) pivot.value).typeIndex && startLevel != endLevel)
                                return null;

                            if (((SppNode) endNode.value).promotion == 2) {
                                endLen = 6;
                                endPosition = pieceTables[endLevel].analyses[6];
                                mask &= computeMoveMask(startLevel, startLen, endLevel, 6, null, -1);
                            }

                            SquarePair move;
                            if ((move = endPosition.pieceMoves[((SppNode) prev.value).variant][((SppNode) endNode.value).variant]) != null
                                    && (endPosition.blockedBits[move.from] & 1 << move.side) != 0) {
                                int compare;
                                // Once the move's target set already touches the end mask, the
                                // chains are treated as meeting, and compare is forced to 0
                                // without comparing masks.
                                if ((endMask & move.toMask) != 0L) {
                                    compare = 0;
                                } else {
                                    endMask |= move.bothMask;
                                    compare = compareBits(startMask, endMask);
                                }
                                if (compare == 0)
                                    return resolveExchangeFlagged(endNode, pivot, found, mask, stage);

                                found = true;
                                mask &= MoveMasks.table[endLevel][attackTables.maskIndex(endLevel, ((SppNode) prev.value).iffMax)] & enabledMask;
                                endNode = prev;
                                stage = compare;
                                continue;
                            }
                            return resolveExchangeFlagged(endNode, pivot, found, mask, stage);
                        }
                        return resolveExchangeFlagged(endNode, pivot, found, mask, stage);
                    }

                    if (stage != 3)
                        return resolveCheck(startSquare, pNodeStart, pivot, startLen, epsStartSquare, mask);
                }

                if ((stage & 1) == 1) {
                    Node next;
                    if ((next = pivot.getNext()) == null)
                        return resolveCheck(startSquare, pNodeStart, pivot, startLen, epsStartSquare, mask);

                    int masked = mask & combinedMask;
                    if (!isOrdered(pivot, next) && (((SppNode) pivot.value).flags & 2) == 0) {
                        SquarePair move;
                        if ((move = attackPosition.pieceMoves[((SppNode) pivot.value).variant][((SppNode) next.value).variant]) != null
                                && (attackPosition.blockedBits[move.from] & 1 << move.side) != 0) {
                            int compare;
                            // In the same way, a move whose source set overlaps the start mask
                            // forces compare to 0.
                            if ((startMask & move.fromMask) != 0L) {
                                compare = 0;
                            } else {
                                compare = compareBits(startMask |= move.bothMask, endMask);
                            }
                            if (compare == 0)
                                return resolveExchangeFlagged(endNode, pivot, found, masked, stage);

                            mask = masked & (MoveMasks.table[startLevel][attackTables.maskIndex(startLevel, ((SppNode) next.value).iffMax)] & enabledMask);
                            if (((SppNode) next.value).promotion == 2) {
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

    private ConstraintEdge resolveCheck(
            RouteNode database, Node pNodeStart, Node pNodeEnd, int startLength, CoefficientCoder epsStartSquare, int mask
    ) {
        if (mask == enabledMask && database.levelIndex() == -1) {
            return emptyResult;
        }

        // Only applies when the end node promotes and the start node's iffMax sits near
        // Integer.MAX_VALUE.
        if (((SppNode) epsStartSquare.endNode().value).promotion == 2 && ((SppNode) pNodeStart.value).iffMax >= 2147483547) {

            int level = ((SppNode) database.startNode().value).level;
            boolean markIllegal = board.counts[level] == 0;
            if (!markIllegal
                    && (startLength == 3 || startLength == 4)
                    && board.counts[level] <= 1) {
                // The loop only advances the cursor, and markIllegal is set whether it finishes or
                // not.
                for (Node square = pNodeStart; square != pNodeEnd && ((SppNode) square.value).iffMax != 0; square = square.getNext()) {
                }
                markIllegal = true;
            }
            if (markIllegal) {
                sorter.frame.pieces.mark(((SppNode) epsStartSquare.startNode().value).level,
                        ((SppNode) epsStartSquare.startNode().value).typeIndex, false, 2);
                return illegalResult;
            }
        }
        return null;
    }

    private ConstraintEdge resolveExchangeFlagged(Node pNodeStart, Node pNodeEnd, boolean found, int mask, int stage) {
        if (found)
            return pickRankResult(pNodeEnd, pNodeStart, mask, stage);
        return null;
    }

    private static ConstraintEdge pickRankResult(
            Node pNodeStart, Node pNodeEnd, int mask, int stage
    ) {
        ConstraintEdge result = null;
        if (stage == 3) {
            if (((SppNode) pNodeStart.value).backwardEdges.side != -1 && ((SppNode) pNodeEnd.value).forwardEdges.side != -1)
                result = new ConstraintEdge(
                        ((SppNode) pNodeStart.value).backwardEdges, ((SppNode) pNodeEnd.value).forwardEdges, mask
                );
        } else if (stage == 2) {
            if (((SppNode) pNodeStart.value).forwardEdges.side != -1 && ((SppNode) pNodeEnd.value).forwardEdges.side != -1)
                result = new ConstraintEdge(
                        ((SppNode) pNodeStart.value).forwardEdges, ((SppNode) pNodeEnd.value).forwardEdges, mask
                );
        } else if (((SppNode) pNodeStart.value).backwardEdges.side != -1 && ((SppNode) pNodeEnd.getNext().value).forwardEdges.side != -1) {
            // Special case: the start node moved along one file, and the end node is an unmoved
            // piece with typeIndex of at least 8 standing one step, in its level's direction, from
            // that node's rank on the same file. In that case both backward edges are linked.
            if (pNodeStart.getPrev() != null &&
                    Squares.files[((SppNode) pNodeStart.getPrev().value).variant]
                            == Squares.files[((SppNode) pNodeStart.value).variant] &&
                    ((SppNode) pNodeEnd.value).typeIndex >= 8 &&
                    pNodeEnd.getPrev() == null &&
                    Squares.ranks[((SppNode) pNodeStart.value).variant]
                            == Squares.ranks[((SppNode) pNodeEnd.value).variant] + Directions.stepA[((SppNode) pNodeEnd.value).level] &&
                    Squares.files[((SppNode) pNodeStart.value).variant]
                            == Squares.files[((SppNode) pNodeEnd.value).variant])
                result = new ConstraintEdge(
                        ((SppNode) pNodeStart.value).backwardEdges, ((SppNode) pNodeEnd.value).backwardEdges, mask
                );
            else
                result = new ConstraintEdge(
                        ((SppNode) pNodeStart.value).backwardEdges, ((SppNode) pNodeEnd.getNext().value).forwardEdges, mask
                );
        }
        return result;
    }

    private int computeMoveMask(
            int startLevel, int startLength, int endLevel, int endLength, Node pNode, int square
    ) {
        int result = 0;

        switch (endLength) {
            case 1:
            case 2:
                break;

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

            case 5:
                return MoveMasks.table[startLevel][0] & MoveMasks.table[endLevel][1];

            case 6:
                if (startLength == 6) {
                    // Fixed mask returned when both lengths are 6. No MoveMasks table lookup is
                    // made for this case.
                    return 1911;
                }
                return MoveMasks.table[startLevel][0];

            default:
                // Any endLength outside 1 to 6 is a hard error rather than an empty mask.
                throw new IllegalStateException("Unknown pieceType: " + endLength);
        }

        if (startLength == 6) {
            result |= MoveMasks.table[endLevel][0];
        }

        // & binds tighter than |, so result is ORed with the AND of the two level-0 masks.
        return result | MoveMasks.table[startLevel][0] & MoveMasks.table[endLevel][0];
    }

    private int computePinMask(Node pNodePred, int startLength, int endLevel, int square) {
        SppNode value = (SppNode) pNodePred.value;
        SppNode prevValue = (SppNode) pNodePred.getPrev().value;

        if ((((SppNode) pNodePred.getPrev().value).flags & 2) == 0) {
            int to = value.variant;
            int from = prevValue.variant;

            if (to != from && areAligned(from, to)) {
                if (startLength == 2) {
                    PssNode mainSquare = prevValue.square;
                    long stage = 1L << square;
                    long boldlong = 0L;
                    if (mainSquare != null) {
                        stage |= mainSquare.state.primary.mask;
                        boldlong = 0L | mainSquare.state.secondary.mask;
                    }

                    boolean endsHere = pNodePred.getNext() == null && board.squares[value.level][value.typeIndex].levelIndex() < 0;
                    if (board.generators[value.level].analyses[2].searchAt(from, to, stage, endsHere, boldlong, 2) == 2) {
                        return MoveMasks.table[value.level][0] & MoveMasks.table[endLevel][1];
                    }
                }
                return MoveMasks.table[value.level][1] & MoveMasks.table[endLevel][1];
            }
        }
        return -1;
    }

    private boolean areAligned(int from, int to) {
        long lon = 1L << from | 1L << to;

        // Both squares on the border but not on one border line, or both in corners.
        if ((~0x7e7e7e7e7e7e00L & lon) == lon && ((0x8080808080808080L & lon) != lon && (0x101010101010101L & lon) != lon
                && (0xffL & lon) != lon && (~0xffffffffffffffL & lon) != lon || (0x8100000000000081L & lon) == lon)) {
            return true;
        }

        int res;
        if ((RayAttacks.straightLines[from] & 1L << to) != 0L) {
            if (Squares.files[from] == Squares.files[to]) {
                // The offset is ±1 when the files match and ±8 otherwise. Diagonals use ±9 or ±7,
                // depending on whether file and rank change in the same direction.
                res = (to > from ? 1 : -1);
            } else {
                res = (to > from ? 8 : -8);
            }
        } else
            res = (Squares.files[from] > Squares.files[to]) == (Squares.ranks[from] > Squares.ranks[to]) ?
                    (to > from ? 9 : -9) : to > from ? 7 : -7;

        if (!isSquareClear(from, from - res)) {
            return false;
        }

        return isSquareClear(to, to + res);
    }

    private boolean isSquareClear(int origin, int square) {
        // Squares off the board count as clear.
        if ((square < 0) || (square > 63))
            return true;

        int typeIndex;
        if ((Squares.adjacent[origin] & 1L << square) == 0L || (board.config.occupancy & 1L << square) == 0L
                || (typeIndex = StartPosition.START.squares[square]) < 0)
            return false;

        int side = StartPosition.START.sideAt[square];
        RouteNode routeNode = board.squares[side][typeIndex];

        // Clear only when the starting piece on that square has no level index and a single node,
        // which means it never moves.
        if (routeNode.levelIndex() < 0 && routeNode.startNode() == routeNode.endNode())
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
        // Returns 3 when both masks are equal, 2 when other lies inside bitString, 1 when
        // bitString lies inside other, and 0 when neither contains the other. Equality is tested
        // first, so it returns 3 rather than 2 or 1, both of which would also hold. Example:
        // bitString 0b0110 and other 0b0100 gives 2, and swapping the two arguments gives 1. Two
        // disjoint masks give 0, and so does a pair that merely overlaps, such as 0b0110 and
        // 0b0011.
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
