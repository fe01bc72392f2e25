/*
 * Runs a depth-first chess move search for one side and is paired through partner with a second
 * engine for the other side, so each move tried here ends in partner.expand and the two engines
 * alternate. search loads per-node state from a GraphState: each piece's planned path of SppNode
 * steps, its target square, a move budget held in material, and masks of the pieces that may move.
 * The try methods generate king, piece and pawn moves, castling, captures, promotions and check
 * answers. Each applies its move on hashState, records it in recorder, recurses, then undoes the
 * move and writes back the fields it saved. When an apply call reports a finished line, the
 * recorded moves become a PathTree that is passed to stopPredicate.
 */
package ch.alnono.search2;

import ch.alnono.commons.BoardConstants;
import ch.alnono.commons.attack.AttackTable;
import ch.alnono.commons.chesstables.RayAttacks;
import ch.alnono.commons.chesstables.SlidingPaths;
import ch.alnono.commons.indexed.Node;
import ch.alnono.commons.indexed.RecyclingList;
import ch.alnono.commons.board.Layout;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.moves.InitialSetup;
import ch.alnono.commons.moves.PieceTable;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.commons.moves2.SquarePair;
import ch.alnono.notation.moves.MoveStack;
import ch.alnono.notation.moves.Variation;
import ch.alnono.solver.cache.Strategy;
import ch.alnono.solver.graph.model.GraphState;
import ch.alnono.analysis.cache2.AttackPosition;
import ch.alnono.analysis.cache2.PieceAnalyzer;
import ch.alnono.solver.graph.AttackLookup;
import ch.alnono.solver.graph.CoefficientCoder;
import ch.alnono.solver.graph.SppNode;
import ch.alnono.flow.graph.BitSet192;
import ch.alnono.flow.graph.Vertex;
import ch.alnono.engine.strategy.state.path.PathState;
import ch.alnono.engine.strategy.state.path.PssNode;
import ch.alnono.engine.strategy.path.board.BoardView;
import ch.alnono.cache.position.SearchNode;
import ch.alnono.paths.PathTree;

import java.util.function.Predicate;

/**
 * Its fields behave like a stack: each try method saves the values it is about to change, recurses
 * into the partner, and then writes those values back. Code added between an apply call and its
 * undo must restore whatever it changes in the same way.
 */
public class SearchEngine {
    /**
     * Only publishStrategiesInterval is read here, to throttle publishStrategies.
     */
    private AlnonoParameters parameters;
    /**
     * Side index, 0 or 1; only the side 0 engine resets the shared board objects in search and
     * publishes strategies.
     */
    private int side;
    private int opponentSide;

    /**
     * Engine for the opposite side. countNode writes its nodeCount, and captures clear bits in its
     * candidateMask during the reply, so it must be set before the search runs.
     */
    public SearchEngine partner;
    private ScoreBound options;
    private Strategy strategy;
    private GraphState position;

    /**
     * Per-side move analysis taken from the GraphState; analyses is indexed by move kind, and the
     * code treats a distances entry of 1 as one move.
     */
    private PieceAnalyzer board;
    /**
     * analyses[6], used for the moves of unpromoted pieces with indices 8 to 15.
     */
    private AttackPosition rowTable;
    /**
     * analyses[1], used for every move of index 0.
     */
    private AttackPosition columnTable;
    /**
     * Taken from PieceTable.stepB for index 0's kind. 1 disables castling in tryRootMoves, 2
     * selects the castling that moves index 3, and any other value selects the one that moves
     * index 2.
     */
    private int moveCount;

    /**
     * Indexed by side; its two rows are the very arrays ownMoveKinds and opponentMoveKinds, so
     * PathTree sees the kinds that search writes into them.
     */
    private int[][] pieceMoves;
    private int[] ownMoveKinds;
    private int[] opponentMoveKinds;

    /**
     * One bit per opponent piece index that the pin tests treat as a possible line attacker;
     * isBlocked and computeReach ignore all other opponent pieces.
     */
    private int attackMask;
    private CoefficientCoder[] ownPieces;
    private CoefficientCoder[] opponentPieces;
    /**
     * Per index, the variant of the last node of the piece's path, meaning the square its plan
     * ends on. It is passed on as the fix point for unplanned moves, and enterSquare compares it
     * with the current square.
     */
    private final int[] pieceValues;

    /**
     * Position that moves are applied to and undone on; it also stores the PathTree built so far.
     */
    private SearchNode hashState;
    /**
     * Per index, the next planned path node, or null once the plan is used up. A planned step
     * moves it forward and the undo puts back the saved node. If both engines are built from the
     * same needs and gives arrays, each engine's opponentSlots is the other engine's pieceSlots.
     */
    private Node[] pieceSlots;
    /**
     * Bit set while a piece's latest move left its plan (tryLoggedMove and tryLoggedPawnMove); a
     * planned step clears it. canMove accepts a frozen piece without testing masks.
     */
    private int frozenMask;
    private Node[] opponentSlots;
    /**
     * Pieces allowed to move in the current node. A capture by the partner clears the captured
     * index here for the length of the reply, and enterSquare may also clear bits.
     */
    private int candidateMask;
    /**
     * Bits of own pieces that search found active; tryPlainCandidate uses them to limit the
     * partner's reply after a pawn step.
     */
    private int checkMask;
    /**
     * Move budget. A move is tried only if material plus its remaining-move delta stays at 0 or
     * above; the delta is added for the recursion and taken off again afterwards.
     */
    private int material;

    /**
     * Moves played along the current line; every push is matched by a pop once the recursion or
     * the terminal result returns.
     */
    private MoveStack recorder;
    private final Predicate stopPredicate;
    /**
     * Union of the reached sets of the plan nodes entered so far. It is saved as its three words
     * before each union and written back after the recursion. canMove and canAccept test vertex
     * masks against it.
     */
    private final BitSet192 snapshot;
    /**
     * Its index selects the typeMasks and template masks that canMove and canAccept compare; it is
     * recomputed from both engines' material through scorer.
     */
    private GroupIndex scoreState;
    /**
     * cache.movedMask marks pieces that enterSquare re-anchored after a detour; a planned step
     * clears the bit again, and getActiveHead and canAccept read it.
     */
    private CacheHolder moveState;
    /**
     * Per-piece reference data: steps, referenceSquare, distance, fixPoint and whiteReference,
     * from which getNeededMoves and getRemainingMoves derive the move costs.
     */
    private LastReferenceSquareInfo[] moveEntries;

    private final AttackLookup scorer;
    /**
     * Nodes counted for this engine plus those counted for the partner; see countNode.
     */
    private long nodeCount;
    private long lastPublishCount;
    /**
     * Counts counting expand calls of side 0 between two publishStrategies calls.
     */
    private int publishCounter;

    /**
     * Its dirty flag stops expand. publishStrategies writes its arrays while holding its monitor.
     */
    private final SearchState sharedState;

    /**
     * needs and gives are assigned by side: side 0 takes needs as its own slots and gives as the
     * opponent's, and side 1 the other way round. The moveEntries objects are made once here and
     * only re-initialized by search.
     */
    public SearchEngine(Strategy strategy, int white, Node[] needs, Node[] gives, SearchNode hashState,
                        BitSet192 reach, MoveStack recorder, Predicate stopPredicate, GroupIndex scoreState,
                        AttackLookup scorer, SearchState sharedState, AlnonoParameters parameters, ScoreBound options) {
        this.strategy = strategy;
        this.side = white;
        this.hashState = hashState;
        this.options = options;
        this.stopPredicate = stopPredicate;
        this.recorder = recorder;
        this.snapshot = reach;
        this.scoreState = scoreState;
        this.scorer = scorer;
        this.sharedState = sharedState;
        this.parameters = parameters;
        this.moveState = new CacheHolder();
        // The opponent's side index is looked up in BoardConstants rather than computed.
        opponentSide = BoardConstants.OPPOSITE_SIDE[white];
        this.pieceValues = new int[16];
        if (white == 0) {
            this.pieceSlots = needs;
            this.opponentSlots = gives;
        } else {
            this.opponentSlots = needs;
            this.pieceSlots = gives;
        }
        this.pieceMoves = new int[2][];
        this.ownMoveKinds = new int[16];
        this.opponentMoveKinds = new int[16];
        // Aliases the two kind arrays into pieceMoves, so later writes to ownMoveKinds show up in
        // pieceMoves[side].
        pieceMoves[white] = ownMoveKinds;
        pieceMoves[opponentSide] = opponentMoveKinds;
        this.moveEntries = new LastReferenceSquareInfo[16];
        for (int i = 15; i >= 0; i--) {
            moveEntries[i] = new LastReferenceSquareInfo();
        }

        // Starts one below the interval so that the first expand call on side 0 with a non-zero
        // nodeCount already publishes.
        this.publishCounter = parameters.publishStrategiesInterval - 1;
        this.lastPublishCount = 0;
    }

    /**
     * Counts a node in both engines. If both engines count this way, each nodeCount holds the
     * total for the pair; the return value is this engine's new count.
     */
    public final long countNode() {
        partner.nodeCount++;
        return ++nodeCount;
    }

    /**
     * Prepares this engine for a new root position and returns nodeCount; it plays no moves
     * itself, expand and finish do.
     */
    public final long search(GraphState state) {
        {
            position = state;
            // Opponent indices 1 to 5 start as line attackers; the loop below adds any index whose
            // opponent kind is 2, 3 or 4.
            attackMask = 62; // binary 111110
            board = state.getAnalyzers()[side];
            rowTable = board.analyses[6];
            columnTable = board.analyses[1];

            // Only the side 0 engine loads the board, sets the score index and clears recorder and
            // snapshot. If a side 1 engine is built on the same objects, this happens once per
            // root.
            if (side == 0) {
                hashState.loadBoard(state, nodeCount);
                scorer.key = state.getKey();
                scoreState.index = scorer.score(state.getMaterial(0), state.getMaterial(1));
                recorder.reset();
                snapshot.clear();
            }

            ownPieces = state.getPieces()[side];
            opponentPieces = state.getPieces()[opponentSide];
            // Candidates are the bits of options.value that are not in strategy.levels for this
            // side, cut down to the 16 piece indices.
            candidateMask = options.value & ~strategy.levels[side] & 0xFFFF;
            moveCount = PieceTable.stepB[ownPieces[0].kind()];
            // The budget starts at this side's material value from the GraphState; ownPieceCount
            // below reads the same value.
            material = state.getMaterial(side);
            frozenMask = 0;

            // No piece starts re-anchored, frozen or active; the loop sets checkMask afresh.
            moveState.cache.movedMask = 0;
            checkMask = 0;
            int ownPieceCount = state.getMaterial(side);

            // Walks the indices from 15 down to 0 and builds each piece's entry, slot, target,
            // kind and mask bits.
            for (int index = 15; index >= 0; index--) {
                final CoefficientCoder piece = ownPieces[index];
                int startingPrefetch = InitialSetup.pieces[side][index].startIndex;
                LastReferenceSquareInfo entry = moveEntries[index];
                int referenceSquare, prefetchRemaining, prefetchAnchor;
                boolean prefetchZombie;
                // For an empty path (start equals end) the reference stays at the starting square
                // with nothing remaining and no zombie flag. Otherwise the first path node
                // supplies the rank as remaining moves, its listLink variant as anchor, and flag 2
                // as the zombie flag.
                if (piece.start() == piece.end()) {
                    referenceSquare = startingPrefetch;
                    prefetchRemaining = 0;
                    prefetchAnchor = referenceSquare;
                    prefetchZombie = false;
                } else {
                    SppNode entryNode = ((SppNode) piece.start().value);
                    referenceSquare = startingPrefetch;
                    prefetchAnchor = ((SppNode) entryNode.listLink.value).variant;
                    prefetchRemaining = entryNode.rank;
                    prefetchZombie = (entryNode.flags & 2) != 0;
                }
                entry.init(referenceSquare, prefetchAnchor, prefetchRemaining, prefetchZombie);

                // The slot starts at the node after start, so a piece that has not stepped yet has
                // start as its slot's getPrevious; the castling tests check the node before that
                // against null.
                pieceSlots[index] = piece.start().getNext();
                // The target is the variant of the path's end node, so it equals the last square
                // of the plan.
                pieceValues[index] = ((SppNode) piece.end().value).variant;

                if (ownPieces[index].isActive()) {
                    checkMask |= 1 << index;
                }

                // With material of 1 or less, a piece whose path is empty is dropped from the
                // candidates.
                if ((ownPieceCount <= 1) && (piece.start() == piece.end())) {
                    candidateMask &= ~(1 << index);
                }

                // Kinds come from PieceTable.lengthsB for both sides. Kind 2 counts as moving
                // along straight and diagonal lines, 3 straight only, 4 diagonal only, and 5 and 6
                // are the knight and pawn of the comment in expand.
                ownMoveKinds[index] = PieceTable.lengthsB[ownPieces[index].kind()];
                opponentMoveKinds[index] = PieceTable.lengthsB[opponentPieces[index].kind()];
                if ((opponentMoveKinds[index] == 2) || (opponentMoveKinds[index] == 3)
                        || (opponentMoveKinds[index] == 4)) {
                    attackMask |= 1 << index;
                }
            }

            // The count is returned unchanged; nothing in search counts a node.
            return nodeCount;
        }
    }

    /**
     * Runs the unchecked move generation for this side from the prepared position, then tests
     * Variation.EMPTY on the predicate.
     */
    public final void finish() {
        expand(-1);

        // Finally, signal that the search is about to end
        stopPredicate.test(Variation.EMPTY);
    }

    // guard: -1 without check, Integer.MAX_VALUE for a double check, else the index of the checking piece
    private void expand(int guard) {
        // Once sharedState is dirty, expand generates nothing, so the whole recursion unwinds
        // without trying more moves.
        if (sharedState.dirty) {
            return;
        }

        // Publishing runs only on side 0, only with a positive interval, and only when nodeCount
        // has changed since the last publish. Example with interval 3: the counter starts at 2,
        // the first qualifying call raises it to 3 and publishes, then the next three qualifying
        // calls count 1, 2, 3 and the third publishes.
        if ((parameters.publishStrategiesInterval > 0) && (side == 0)
                && (publishCounter < parameters.publishStrategiesInterval)
                && (nodeCount != lastPublishCount)) {
            if (++publishCounter == parameters.publishStrategiesInterval) {
                publishCounter = 0;
                publishStrategies();
            }
        }

        // guard comes from findTarget of the partner's last move: -1, Integer.MAX_VALUE, or the
        // index of the single checking piece.
        if (guard != -1) {
            if (guard == Integer.MAX_VALUE) {
                // In double check only index 0 may move, and only when it is a candidate and
                // moveCount is 1, its slot is null, or its slot has a previous node.
                if (((candidateMask & 1) != 0) && ((moveCount == 1)
                        || (pieceSlots[0] == null) || (pieceSlots[0].getPrevious() != null))) {
                    tryRootMoves(guard);
                }
            } else {
                if (((candidateMask & 1) != 0) && ((moveCount == 1)
                        || (pieceSlots[0] == null) || (pieceSlots[0].getPrevious() != null))) {
                    tryRootMoves(guard);
                }
                // The checking piece is captured first if some own plan expects that capture;
                // blocking comes after.
                tryPromotion(guard);
                // a check by a knight or a pawn cannot be blocked
                if ((opponentMoveKinds[guard] != 5) && (opponentMoveKinds[guard] != 6)) {
                    tryDefenses(guard);
                }
            }
        } else {
            // Without check, king moves and castling come first, then indices 1 to 7, then indices
            // 8 to 15.
            tryRootMoves(-1);
            tryQuietMoves();
            tryBackRankMoves();
        }
    }

    /**
     * Copies, for both sides and all 16 indices, each path's depth, bounds and path nodes from the
     * board view into sharedState, all while holding its monitor. lastPublishCount is set first,
     * so expand does not publish again until nodeCount changes.
     */
    private void publishStrategies() {
        lastPublishCount = nodeCount;

        synchronized (sharedState) {
            for (int side = 0; side <= 1; side++) {
                // bestScores takes each side's material straight from the position, not this
                // engine's working budget.
                sharedState.bestScores[side] = position.getMaterial(side);
                for (int index = 0; index <= 15; index++) {
                    RecyclingList entry = sharedState.entries[side][index];
                    entry.clear();

                    BoardView view = position.getBoardView();
                    PathState path = view.getState(side, index);
                    sharedState.depths[side][index] = path.getDepth();
                    sharedState.lowerBounds[side][index] = path.getVMt();
                    sharedState.upperBounds[side][index] = position.getCell(side, index).getRank();

                    // Copies the nodes after first up to and including last. first itself is
                    // skipped because node advances before each copy, and a path whose first
                    // equals last adds nothing.
                    Node node = path.getFirst();
                    Node stop = path.getLast();
                    while ((node != null) && (node != stop)) {
                        node = node.getNext();
                        Node entryNode = entry.acquire();
                        ((PssNode) entryNode.value).square = ((PssNode) node.value).square;
                        ((PssNode) entryNode.value).vMt = ((PssNode) node.value).vMt;
                        ((PssNode) entryNode.value).sign = ((PssNode) node.value).sign;
                    }
                }
            }
        }
    }

    /**
     * Called on the partner instead of expand after the pawn step described in tryPlainCandidate;
     * guard is the opponent index of that pawn. It tries one reply only, an en passant capture
     * (tryPlainCapture with reverse true).
     */
    private void tryCaptures(int guard) {
        int square = opponentPieces[guard].square();
        if (!canMove(square)) {
            return;
        }

        // The king square is this side's index 0 square, and the pin mask from computeReach limits
        // where the capturing piece may go.
        int kingSquare = hashState.readState(this.side, 0);
        int state = hashState.readCount(this.side, square);
        long rayMask = computeReach(state, kingSquare);

        Node head = getActiveHead(square);
        // The planned square of the head must lie inside the pin mask, and its forward edges must
        // pass canAccept.
        if (((rayMask & (1L << ((SppNode) head.value).variant)) != 0)
                && canAccept(square, ((SppNode) head.value).forwardEdges)) {
            tryPlainCapture(square, state, 0, head, true);
        }
    }

    /**
     * Answers a single check by capturing the checking piece guard. This is tried only when guard
     * has no pending plan steps, stands on its own target square, and the head of the own piece at
     * index piece.square() plans to capture exactly guard.
     */
    private void tryPromotion(int guard) {
        CoefficientCoder piece = opponentPieces[guard];
        if (!(piece.square() > 0))
            return;
        // For indices below 8 the opponent's square comes from readState, for the others from
        // readCount; in both cases it must equal the variant of guard's end node.
        if ((opponentSlots[guard] != null)
                || !((guard < 8) && (hashState.readState(opponentSide, guard) == ((SppNode) piece.end().value).variant)
                || (guard >= 8) && (hashState.readCount(opponentSide, guard) == ((SppNode) piece.end().value).variant)))
            return;

        int square = piece.square();
        Node head;
        if (((SppNode) (head = getActiveHead(square)).value).owner != guard) {
            return;
        }
        // Indices below 8 move by their own kind's table; a one-move reach over a clear line leads
        // to tryDoubleNode, the capture form of a planned step.
        if (square < 8) {
            int state = hashState.readState(side, square);
            AttackPosition pos = board.analyses[PieceTable.lengthsA[square]];
            int target = ((SppNode) piece.end().value).variant;
            if ((pos.distances[state][target] == 1)
                    && hashState.isMaskClear(SlidingPaths.rayMasks[state][target])) {
                int ownDirection = hashState.readState(side, 0);
                // The capture is allowed when the piece is not on an interior ray from the king,
                // when something stands between king and piece, or when isBlocked finds no pinning
                // slider behind it.
                if ((((RayAttacks.interiorRays[ownDirection] & (1L << state)) == 0)
                        || !hashState.isMaskClear(SlidingPaths.rayMasks[ownDirection][state])
                        || !isBlocked(state, ownDirection))
                        && canMove(square)
                        && canAccept(0, ((SppNode) head.value).forwardEdges)) {
                    tryDoubleNode(square, state, head);
                }
            }
            return;
        }

        // From index 8 on, a promoted piece uses its own kind with mode 3. An unpromoted one uses
        // the pawn table 6, with mode 1 when the head's promotion is 2 and mode 0 otherwise.
        int pmote;
        int kind;
        if (hashState.isPromoted(side, square)) {
            pmote = ownMoveKinds[square];
            kind = 3;
        } else {
            pmote = 6;
            kind = ((SppNode) head.value).promotion == 2 ? 1 : 0;
        }
        int state = hashState.readCount(side, square);
        AttackPosition pos = board.analyses[pmote];
        int target = ((SppNode) piece.end().value).variant;
        if ((pos.distances[state][target] == 1)
                && hashState.isMaskClear(SlidingPaths.rayMasks[state][target])) {
            int ownDirection = hashState.readState(side, 0);
            if ((((RayAttacks.interiorRays[ownDirection] & (1L << state)) == 0)
                    || !hashState.isMaskClear(SlidingPaths.rayMasks[ownDirection][state])
                    || !isBlocked(state, ownDirection))
                    && canMove(square)
                    && canAccept(0, ((SppNode) head.value).forwardEdges)) {
                // Mode 1 means the capture also promotes, which tryCaptureCandidate applies; modes
                // 0 and 3 use tryPlainCapture without en passant.
                if (kind == 1) {
                    tryCaptureCandidate(square, state, head);
                    return;
                }
                tryPlainCapture(square, state, kind, head, false);
            }
        }
    }

    /**
     * Answers a single check from a line piece by moving an own piece onto one of the squares
     * between the checker and the king. Indices 1 to 7 are tried first, then indices 8 to 15.
     */
    private void tryDefenses(int guard) {
        int square = (guard < 8) ? hashState.readState(opponentSide, guard)
                : hashState.readCount(opponentSide, guard);
        int direction = hashState.readState(side, 0);
        long mask;
        // An empty ray mask means the checker is next to the king, so there is no square to block
        // on.
        if ((mask = SlidingPaths.rayMasks[direction][square]) == 0)
            return;

        for (int index = 1; index < 8; index++) {
            if ((candidateMask & (1 << index)) == 0) {
                continue;
            }
            int state = hashState.readState(side, index);
            Node head = getActiveHead(index);
            AttackPosition pos = board.analyses[PieceTable.lengthsA[index]];
            // The squares strictly between the king and the checker, in the table's order.
            int[] toset = SlidingPaths.pathSquares[direction][square];

            for (int slotindex = 0, len1 = toset.length; slotindex < len1; slotindex++) {
                int slot = toset[slotindex];
                // Only squares the piece reaches in exactly one move can block.
                if (pos.distances[state][slot] != 1)
                    continue;

                // A pin does not depend on the blocking square, so one pinned result ends the
                // whole square loop for this piece.
                if (((RayAttacks.interiorRays[direction] & (1L << state)) != 0)
                        && hashState.isMaskClear(SlidingPaths.rayMasks[direction][state])
                        && isBlocked(state, direction))
                    break;

                // Without a plan, blocking is a detour: its remaining-move delta must fit the
                // budget, and the piece's target square becomes the fix point.
                if (head == null) {
                    int hops = pieceValues[index];
                    int incoming = moveEntries[index].getNeededMoves(pos, state, false);
                    int remaining = moveEntries[index].getRemainingMoves(pos, incoming, slot, false);
                    if ((remaining + material >= 0)
                            && hashState.isMaskClear(SlidingPaths.rayMasks[state][slot])) {
                        material += remaining;
                        tryLoggedMove(index, state, slot, remaining, hops);
                        material -= remaining;
                    }
                    continue;
                }

                int from = ((SppNode) head.value).variant;
                int hops = moveEntries[index].getNeededMoves(pos, state, true);
                // With no budget, a piece that needs exactly one move and has no whiteReference
                // may only use its planned square; every other blocking square is skipped.
                if ((material != 0) || (from == slot) || (hops != 1) || moveEntries[index].whiteReference) {
                    if (from == slot) {
                        // Owner -1 marks a plain planned step. A planned capture on this square
                        // cannot happen here because the square is empty, so it is played as a
                        // detour with a cost.
                        if (((SppNode) head.value).owner == -1) {
                            if (hashState.isMaskClear(SlidingPaths.rayMasks[state][slot])
                                    && canMove(index)
                                    && canAccept(index, ((SppNode) head.value).forwardEdges)) {
                                tryLoggedNode(index, state, head);
                            }
                        } else {
                            int remaining = moveEntries[index].getRemainingMoves(pos, hops, slot, true);
                            if ((remaining + material >= 0)
                                    && hashState.isMaskClear(SlidingPaths.rayMasks[state][slot])
                                    && canMove(index)) {
                                material += remaining;
                                tryLoggedMove(index, state, slot, remaining, ((SppNode) head.value).distance);
                                material -= remaining;
                            }
                        }
                    } else {
                        int remaining = moveEntries[index].getRemainingMoves(pos, hops, slot, true);
                        if ((remaining + material >= 0)
                                && hashState.isMaskClear(SlidingPaths.rayMasks[state][slot])
                                && canMove(index)) {
                            material += remaining;
                            tryLoggedMove(index, state, slot, remaining, ((SppNode) head.value).distance);
                            material -= remaining;
                        }
                    }
                }
            }
        }

        for (int index = 8; index <= 15; index++) {
            // Skips non-candidates. A piece that is not frozen and still has a slot must also pass
            // canAccept on the backward edges of its slot's previous node, which is the same test
            // canMove makes.
            if (((candidateMask & (1 << index)) == 0)
                    || !(((frozenMask & (1 << index)) != 0) || (pieceSlots[index] == null)
                    || canAccept(index, ((SppNode) pieceSlots[index].getPrevious().value).backwardEdges))) {
                continue;
            }
            int state = hashState.readCount(side, index);
            Node head = getActiveHead(index);
            int[] toset = SlidingPaths.pathSquares[direction][square];

            // A promoted piece blocks like a piece of its own kind and is applied through the pawn
            // calls with mode 3.
            if (hashState.isPromoted(side, index)) {
                AttackPosition pos = board.analyses[ownMoveKinds[index]];
                for (int slotindex = 0, len1 = toset.length; slotindex < len1; slotindex++) {
                    int slot = toset[slotindex];
                    if (pos.distances[state][slot] != 1)
                        continue;

                    if (((RayAttacks.interiorRays[direction] & (1L << state)) != 0)
                            && hashState.isMaskClear(SlidingPaths.rayMasks[direction][state])
                            && isBlocked(state, direction))
                        break;

                    if (head == null) {
                        int hops = pieceValues[index];
                        int incoming = moveEntries[index].getNeededMoves(pos, state, false);
                        int remaining = moveEntries[index].getRemainingMoves(pos, incoming, slot, false);
                        if ((remaining + material >= 0)
                                && hashState.isMaskClear(SlidingPaths.rayMasks[state][slot])) {
                            material += remaining;
                            tryLoggedPawnMove(index, state, slot, 3, remaining, hops);
                            material -= remaining;
                        }
                        continue;
                    }

                    int from = ((SppNode) head.value).variant;
                    if ((material != 0) || (from == slot) || (pos.distances[state][from] != 1)
                            || moveEntries[index].whiteReference) {
                        int hops = moveEntries[index].getNeededMoves(pos, state, true);
                        if (from == slot) {
                            if (((SppNode) head.value).owner == -1) {
                                if (hashState.isMaskClear(SlidingPaths.rayMasks[state][slot])
                                        && canMove(index)
                                        && canAccept(index, ((SppNode) head.value).forwardEdges)) {
                                    tryPlainCandidate(index, state, 3, head);
                                }
                            } else {
                                int remaining = moveEntries[index].getRemainingMoves(pos, hops, slot, true);
                                if ((remaining + material >= 0)
                                        && hashState.isMaskClear(SlidingPaths.rayMasks[state][slot])
                                        && canMove(index)) {
                                    material += remaining;
                                    tryLoggedPawnMove(index, state, slot, 3, remaining, ((SppNode) head.value).distance);
                                    material -= remaining;
                                }
                            }
                        } else {
                            int remaining = moveEntries[index].getRemainingMoves(pos, hops, slot, true);
                            if ((remaining + material >= 0)
                                    && hashState.isMaskClear(SlidingPaths.rayMasks[state][slot])
                                    && canMove(index)) {
                                material += remaining;
                                tryLoggedPawnMove(index, state, slot, 3, remaining, ((SppNode) head.value).distance);
                                material -= remaining;
                            }
                        }
                    }
                }
            } else if (head != null) {
                for (int slotindex = 0, len1 = toset.length; slotindex < len1; slotindex++) {
                    int slot = toset[slotindex];
                    // Only squares one rowTable move away on the same file qualify.
                    if ((rowTable.distances[state][slot] != 1) || (Squares.fileOf[state] != Squares.fileOf[slot]))
                        continue;

                    if (((RayAttacks.interiorRays[direction] & (1L << state)) != 0)
                            && hashState.isMaskClear(SlidingPaths.rayMasks[direction][state])
                            && isBlocked(state, direction))
                        break;

                    int from = ((SppNode) head.value).variant;
                    // When the budget is 0 and the planned square is one move away, squares other
                    // than the planned one are not tried.
                    if ((material != 0) || (from == slot) || (rowTable.distances[state][from] != 1)) {
                        if (from == slot) {
                            if ((((SppNode) head.value).owner == -1)
                                    && hashState.isMaskClear(SlidingPaths.rayMasks[state][slot])
                                    && canMove(index)
                                    && canAccept(index, ((SppNode) head.value).forwardEdges)) {
                                if (((SppNode) head.value).promotion == 2) {
                                    tryPromoteCandidate(index, state, head);
                                } else {
                                    tryPlainCandidate(index, state, 0, head);
                                }
                            }
                        } else if ((material > 0) && (rowTable.distances[slot][from] == 1)
                                && !ownPieces[index].isActive() && canMove(index)) {
                            material--;
                            tryLoggedPawnMove(index, state, slot, 0, -1, ((SppNode) head.value).distance);
                            material++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Generates king moves and castling; guard is -1 when not in check, which is the only case in
     * which castling is considered.
     */
    private void tryRootMoves(int guard) {
        if (((candidateMask & 1) == 0) || !canMove(0)) {
            return;
        }

        int square = hashState.readState(side, 0);
        Node head = getActiveHead(0);

        // Without a plan, every direction-allowed move is a detour. The target must be empty and
        // pass isAttackedIgnoring with the from square given as the ignored square.
        if (head == null) {
            int moves = pieceValues[0];
            int hops = moveEntries[0].getNeededMoves(columnTable, square, false);
            for (SquarePair entry : columnTable.moves[square]) {
                if ((columnTable.directionMasks[square] & (1 << entry.side)) != 0) {
                    int remaining = moveEntries[0].getRemainingMoves(columnTable, hops, entry.to, false);
                    if ((material + remaining >= 0)
                            && hashState.isEmpty(entry.to)
                            && !hashState.isAttackedIgnoring(opponentSide, entry.to, (1L << entry.from))) {
                        material += remaining;
                        tryLoggedMove(0, entry.from, entry.to, remaining, moves);
                        material -= remaining;
                    }
                }
            }
            return;
        }

        // Castling is considered only while the king's head is still its first planned step and
        // moveCount is not 1.
        if ((moveCount != 1) && (head.getPrevious().getPrevious() == null)) {
            if (guard != -1) {
                return;
            }

            // The rook index comes from PieceTable.castlingRooks for moveCount; it must be able to
            // move, and both heads must pass canAccept.
            int rook = PieceTable.castlingRooks[moveCount];
            Node rookHead = getActiveHead(rook);
            if (canAccept(0, ((SppNode) head.value).forwardEdges)
                    && canMove(rook)
                    && canAccept(0, ((SppNode) rookHead.value).forwardEdges)) {
                tryCastling();
            }
            return;
        }

        int hops = moveEntries[0].getNeededMoves(columnTable, square, true);
        int slot = ((SppNode) head.value).variant;

        // With no budget, one needed move and no whiteReference, only the planned square is tried,
        // through the fromTo table.
        if ((material == 0) && (hops == 1) && !moveEntries[0].whiteReference) {
            if (!hashState.isAttackedIgnoring(opponentSide, slot, (1L << square))) {
                SquarePair entry;
                if ((entry = columnTable.fromTo[square][slot]) != null) {
                    tryRootSquare(head, entry);
                }
            }
        } else {
            // Otherwise every allowed move is tried: the planned square through tryRootSquare, any
            // other empty, unattacked square as a detour that must fit the budget.
            for (SquarePair entry : columnTable.moves[square]) {
                if ((columnTable.directionMasks[square] & (1 << entry.side)) != 0) {
                    if (entry.to == slot) {
                        if (!hashState.isAttackedIgnoring(opponentSide, entry.to, (1L << entry.from))) {
                            tryRootSquare(head, entry);
                        }
                    } else {
                        int remaining = moveEntries[0].getRemainingMoves(columnTable, hops, entry.to, true);
                        if ((material + remaining >= 0)
                                && hashState.isEmpty(entry.to)
                                && !hashState.isAttackedIgnoring(opponentSide, entry.to, (1L << entry.from))) {
                            material += remaining;
                            tryLoggedMove(0, entry.from, entry.to, remaining, ((SppNode) head.value).distance);
                            material -= remaining;
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies a castling move in which index 0 and the rook (index 3 when moveCount is 2, index 2
     * otherwise) take their planned steps together. It then sets both reference entries, recurses
     * into the partner, and undoes everything.
     */
    private void tryCastling() {
        final int castlingLine = Layout.homeRank[side];
        final int[] castling = Squares.castlingSquares[castlingLine];
        final int castled = castling[4];
        // Entries 4 to 7 of the castling squares serve moveCount 2; the large castling below uses
        // entries 0, 2 and 3.
        if (moveCount == 2) {
            int entry = castling[5], stopover = castling[6], target = castling[7];

            // The entry and stopover squares must be empty, and neither may be attacked by the
            // opponent.
            if (hashState.isMaskClear((1L << entry) | (1L << stopover))
                    && !hashState.isAttacked(opponentSide, entry)
                    && !hashState.isAttacked(opponentSide, stopover)) {
                // As with every apply call: 1 continues the search in the partner, 3 extends the
                // stored PathTree, 4 builds a new one, and any other code ends the attempt.
                switch (hashState.applyCastling(side, 2)) {
                    case 1: {
                        // The three snapshot words are saved because the union below changes them
                        // in place.
                        final long frontier1 = snapshot.lowWord.bits;
                        final long frontier2 = snapshot.midWord.bits;
                        final long frontier3 = snapshot.highWord.bits;
                        // The recorder logs the castling as a move of index 0 to its next planned
                        // variant.
                        recorder.push(0, ((SppNode) pieceSlots[0].value).variant);
                        Node snapshot1 = pieceSlots[0];
                        Node snapshot2 = pieceSlots[3];

                        final SppNode node1 = ((SppNode) snapshot1.value),
                                node2 = ((SppNode) snapshot2.value);
                        // The reached sets of both planned nodes join the snapshot at once.
                        snapshot.unionOf(node1.forwardEdges.reached, node2.forwardEdges.reached);
                        pieceSlots[0] = pieceSlots[0].getNext();
                        pieceSlots[3] = pieceSlots[3].getNext();
                        // Check detection looks at the rook moving from target to entry, treated
                        // as a plain move of its kind.
                        final int hops = findTarget(3, target, entry, 0, false);
                        // The king is re-anchored at the stopover square; if its plan is used up,
                        // the distance becomes 0 and the fix point the stopover, otherwise the
                        // node's rank and the next node's distance.
                        moveEntries[0].referenceSquare = stopover;
                        if (pieceSlots[0] == null) {
                            moveEntries[0].distance = 0;
                            moveEntries[0].fixPoint = stopover;
                        } else {
                            moveEntries[0].distance = node1.rank;
                            moveEntries[0].fixPoint = ((SppNode) pieceSlots[0].value).distance;
                        }
                        moveEntries[3].referenceSquare = entry;
                        if (pieceSlots[3] == null) {
                            moveEntries[3].distance = 0;
                            moveEntries[3].fixPoint = entry;
                        } else {
                            moveEntries[3].distance = node2.rank;
                            moveEntries[3].fixPoint = ((SppNode) pieceSlots[3].value).distance;
                        }
                        // The partner's expand receives the check result for the rook move.
                        partner.expand(hops);
                        snapshot.lowWord.bits = frontier1;
                        snapshot.midWord.bits = frontier2;
                        snapshot.highWord.bits = frontier3;
                        hashState.undoCastling(side, 2);
                        recorder.pop();
                        pieceSlots[0] = snapshot1;
                        pieceSlots[3] = snapshot2;
                        // After the undo, both entries are reset to constants taken from the
                        // castling squares, not to saved copies.
                        moveEntries[0].referenceSquare = castled;
                        moveEntries[0].distance = 1;
                        moveEntries[0].fixPoint = stopover;
                        moveEntries[3].referenceSquare = target;
                        moveEntries[3].distance = 0;
                        moveEntries[3].fixPoint = entry;
                        break;
                    }
                    // Terminal results push the king step, record the tree and undo, without any
                    // re-anchoring.
                    case 3:
                        recorder.push(0, ((SppNode) pieceSlots[0].value).variant);
                        searchPath();
                        recorder.pop();
                        hashState.undoCastling(side, 2);
                        break;
                    case 4:
                        recorder.push(0, ((SppNode) pieceSlots[0].value).variant);
                        searchRoot();
                        recorder.pop();
                        hashState.undoCastling(side, 2);
                        break;
                    default:
                        break;
                }
            }
            return;
        }
        // Large castling
        final int target = castling[0], stopover = castling[2], entry = castling[3];

        // The whole line between the castled square and the target square must be empty, and
        // stopover and entry must not be attacked.
        if (hashState.isMaskClear(SlidingPaths.rayMasks[castled][target])
                && !hashState.isAttacked(opponentSide, stopover)
                && !hashState.isAttacked(opponentSide, entry)) {
            switch (hashState.applyCastling(side, 4)) {
                case 1: {
                    final long frontier1 = snapshot.lowWord.bits;
                    final long frontier2 = snapshot.midWord.bits;
                    final long frontier3 = snapshot.highWord.bits;
                    recorder.push(0, ((SppNode) pieceSlots[0].value).variant);

                    Node snapshot1 = pieceSlots[0];
                    Node snapshot2 = pieceSlots[2];

                    final SppNode node1 = ((SppNode) snapshot1.value),
                            node2 = ((SppNode) snapshot2.value);
                    snapshot.unionOf(node1.forwardEdges.reached, node2.forwardEdges.reached);
                    pieceSlots[0] = pieceSlots[0].getNext();
                    pieceSlots[2] = pieceSlots[2].getNext();
                    final int hops = findTarget(2, target, entry, 0, false);
                    moveEntries[0].referenceSquare = stopover;
                    if (pieceSlots[0] == null) {
                        moveEntries[0].distance = 0;
                        moveEntries[0].fixPoint = stopover;
                    } else {
                        moveEntries[0].distance = node1.rank;
                        moveEntries[0].fixPoint = ((SppNode) pieceSlots[0].value).distance;
                    }
                    moveEntries[2].referenceSquare = entry;
                    if (pieceSlots[2] == null) {
                        moveEntries[2].distance = 0;
                        moveEntries[2].fixPoint = entry;
                    } else {
                        moveEntries[2].distance = node2.rank;
                        moveEntries[2].fixPoint = ((SppNode) pieceSlots[2].value).distance;
                    }
                    partner.expand(hops);
                    snapshot.lowWord.bits = frontier1;
                    snapshot.midWord.bits = frontier2;
                    snapshot.highWord.bits = frontier3;
                    hashState.undoCastling(side, 4);
                    recorder.pop();
                    pieceSlots[0] = snapshot1;
                    pieceSlots[2] = snapshot2;
                    moveEntries[0].referenceSquare = castled;
                    moveEntries[0].distance = 1;
                    moveEntries[0].fixPoint = stopover;
                    moveEntries[2].referenceSquare = target;
                    moveEntries[2].distance = 0;
                    moveEntries[2].fixPoint = entry;
                    break;
                }
                case 3:
                    recorder.push(0, ((SppNode) pieceSlots[0].value).variant);
                    searchPath();
                    recorder.pop();
                    hashState.undoCastling(side, 4);
                    break;
                case 4:
                    recorder.push(0, ((SppNode) pieceSlots[0].value).variant);
                    searchRoot();
                    recorder.pop();
                    hashState.undoCastling(side, 4);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Generates unchecked moves for indices 1 to 7, each confined to the pin mask from
     * computeReach.
     */
    private void tryQuietMoves() {
        final int direction = hashState.readState(side, 0);
        for (int index = 1; index < 8; index++) {
            if ((candidateMask & (1 << index)) == 0)
                continue;

            // canMove must allow the piece. Index 2 with moveCount 4 and index 3 with moveCount 2
            // are also held back while they have not made their first planned step.
            if (!canMove(index)
                    || ((moveCount == 4) && (index == 2) && (pieceSlots[2] != null)
                    && (pieceSlots[2].getPrevious().getPrevious() == null))
                    || ((moveCount == 2) && (index == 3) && (pieceSlots[3] != null)
                    && (pieceSlots[3].getPrevious().getPrevious() == null))) {
                continue; // rook still needed for castling
            }

            final int state = hashState.readState(side, index);

            Node head = getActiveHead(index);

            long mask;
            // computeReach returns -1 for an unpinned piece, so every target bit passes; for a
            // pinned piece only squares on the pin line pass.
            if ((mask = computeReach(state, direction)) == 0) {
                continue;
            }

            AttackPosition pos = board.analyses[PieceTable.lengthsA[index]];
            // Without a plan, every direction-allowed move to a target with a clear path is a
            // detour that must fit the budget; the piece's final target is passed as fix point.
            if (head == null) {
                int hops = pieceValues[index];

                {
                    int incoming = moveEntries[index].getNeededMoves(pos, state, false);
                    for (int slotindex = 0, leng = pos.moves[state].length; slotindex < leng; slotindex++) {
                        SquarePair entry = pos.moves[state][slotindex];
                        if ((pos.directionMasks[state] & (1 << entry.side)) != 0) {
                            int remaining = moveEntries[index].getRemainingMoves(pos, incoming, entry.to, false);
                            if (((material + remaining) >= 0)
                                    && ((mask & (1L << entry.to)) != 0)
                                    && hashState.isMaskClear(entry.toMask)) {
                                material += remaining;
                                tryLoggedMove(index, entry.from, entry.to, remaining, hops);
                                material -= remaining;
                            }
                        }
                    }
                }
                continue;
            }

            int slot = ((SppNode) head.value).variant;
            int hops = moveEntries[index].getNeededMoves(pos, state, true);
            // With no budget, exactly one needed move and no whiteReference, only the planned
            // square is tried, and only if it lies inside the pin mask.
            if ((material == 0) && (hops == 1)
                    && !moveEntries[index].whiteReference) {
                if ((mask & (1L << slot)) != 0) {
                    final SquarePair entry;
                    if ((entry = pos.fromTo[state][slot]) != null) {
                        assert ((pos.directionMasks[entry.from] & (1 << entry.side)) != 0);
                        tryDefendSquare(index, head, entry);
                    }
                }
            } else {
                // Otherwise the planned square goes through tryDefendSquare, and every other
                // square inside the pin mask is a budgeted detour.
                for (int slotindex = 0, leng = pos.moves[state].length; slotindex < leng; slotindex++) {
                    final SquarePair entry = pos.moves[state][slotindex];
                    if ((pos.directionMasks[state] & (1 << entry.side)) != 0) {
                        if ((mask & (1L << entry.to)) != 0) {
                            if (entry.to == slot) {
                                tryDefendSquare(index, head, entry);
                            } else {
                                int remaining = moveEntries[index].getRemainingMoves(pos, hops, entry.to, true);
                                if ((material + remaining >= 0)
                                        && hashState.isMaskClear(entry.toMask)) {
                                    material += remaining;
                                    tryLoggedMove(index, entry.from, entry.to, remaining, ((SppNode) head.value).distance);
                                    material -= remaining;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Generates unchecked moves for indices 8 to 15: pawn steps, promotions and pawn captures of
     * unpromoted pieces, and free moves of promoted ones, all inside the pin mask.
     */
    private void tryBackRankMoves() {
        final int direction = hashState.readState(side, 0);
        for (int index = 8; index <= 15; index++) {

            if ((candidateMask & (1 << index)) == 0)
                continue;

            if (!canMove(index)) {
                continue;
            }

            Node head = getActiveHead(index);

            final int state = hashState.readCount(side, index);
            long mask;
            if ((mask = computeReach(state, direction)) == 0)
                continue;

            // Without a plan only a promoted piece moves, as budgeted detours of its kind with
            // mode 3; an unpromoted one is not moved.
            if (head == null) {
                if (hashState.isPromoted(side, index)) {
                    AttackPosition pos = board.analyses[ownMoveKinds[index]];

                    int moves = pieceValues[index];
                    int hops = moveEntries[index].getNeededMoves(pos, state, false);
                    for (int slotindex = 0, leng = pos.moves[state].length; slotindex < leng; slotindex++) {
                        SquarePair entry = pos.moves[state][slotindex];
                        if ((pos.directionMasks[state] & (1 << entry.side)) != 0) {
                            int remaining = moveEntries[index].getRemainingMoves(pos, hops, entry.to, false);
                            if (((material + remaining) >= 0)
                                    && ((mask & (1L << entry.to)) != 0)
                                    && hashState.isMaskClear(entry.toMask)) {
                                material += remaining;
                                tryLoggedPawnMove(index, entry.from, entry.to, 3, remaining, moves);
                                material -= remaining;
                            }
                        }
                    }
                }
                continue;
            }
            int slot = ((SppNode) head.value).variant;

            // An unpromoted piece tries only its planned square, and only when that square lies
            // inside the pin mask.
            if (!hashState.isPromoted(side, index)) {
                if ((mask & (1L << slot)) != 0) {
                    SquarePair entry;
                    entry = rowTable.fromTo[state][slot];
                    // Owner -1 means a planned advance, which promotes when the head's promotion
                    // is 2. Otherwise the plan captures the owner, which requires that owner to
                    // have no pending steps and to stand on the slot.
                    if (((SppNode) head.value).owner == -1) {
                        if (hashState.isMaskClear(entry.toMask)
                                && canAccept(index, ((SppNode) head.value).forwardEdges)) {
                            if (((SppNode) head.value).promotion == 2) {
                                tryPromoteCandidate(index, state, head);
                            } else {
                                tryPlainCandidate(index, state, 0, head);
                            }
                        }
                    } else if (opponentSlots[((SppNode) head.value).owner] == null
                            && ((((SppNode) head.value).owner < 8)
                            && (hashState.readState(opponentSide, ((SppNode) head.value).owner) == slot)
                            || (((SppNode) head.value).owner >= 8)
                            && (hashState.readCount(opponentSide, ((SppNode) head.value).owner) == slot))
                            && canAccept(index, ((SppNode) head.value).forwardEdges)) {
                        if (((SppNode) head.value).promotion == 2) {
                            tryCaptureCandidate(index, state, head);
                        } else {
                            tryPlainCapture(index, state, 0, head, false);
                        }
                    }

                    // With budget left, a piece that is not active, stands on the Layout.ownLine
                    // rank and plans to reach the Layout.opponentLine rank may instead step one
                    // square forward. This costs one unit of material and re-anchors the piece
                    // through hops -1.
                    if ((material > 0)
                            && (Squares.rankOf[state] == Layout.ownLine[side])
                            && (Squares.rankOf[slot] == Layout.opponentLine[side])
                            && !(ownPieces[index].isActive())) {
                        int step = state + Layout.forwardStep[side];
                        if ((mask & (1L << step)) != 0
                                && hashState.isEmpty(step)) {
                            material -= 1;
                            tryLoggedPawnMove(index, state, step, 0, -1, ((SppNode) head.value).distance);
                            material += 1;
                        }
                    }
                }
                continue;
            }

            // Promoted piece
            AttackPosition pos = board.analyses[ownMoveKinds[index]];

            // Promoted pieces follow the same budget rules as tryQuietMoves but are applied
            // through the pawn calls with mode 3.
            int hops = moveEntries[index].getNeededMoves(pos, state, true);
            if ((material == 0) && (hops == 1)
                    && !moveEntries[index].whiteReference) {
                if ((mask & (1L << slot)) != 0) {
                    SquarePair entry;
                    // Here the entry is looked up toward the node's variant square.
                    if ((entry = pos.fromTo[state][slot]) != null) {
                        tryMoveSquare(index, head, entry);
                    }
                }
            } else {
                for (int slotindex = 0, leng = pos.moves[state].length; slotindex < leng; slotindex++) {
                    SquarePair entry = pos.moves[state][slotindex];
                    if ((pos.directionMasks[state] & (1 << entry.side)) != 0) {
                        if ((mask & (1L << entry.to)) != 0) {
                            if (entry.to == slot) {
                                tryMoveSquare(index, head, entry);
                            } else {
                                int remaining = moveEntries[index].getRemainingMoves(pos, hops, entry.to, true);
                                if ((material + remaining >= 0)
                                        && hashState.isMaskClear(entry.toMask)) {
                                    material += remaining;
                                    tryLoggedPawnMove(index, entry.from, entry.to, 3, remaining, ((SppNode) head.value).distance);
                                    material -= remaining;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Plays the planned square of a promoted piece with index 8 or above. A non-capturing step
     * goes to tryPlainCandidate; a capture is made only when the owner has no pending steps and
     * stands on the target. If the target is empty although a capture was planned, the move is a
     * budgeted detour.
     */
    private void tryMoveSquare(int guard, Node node, SquarePair entry) {
        assert ((rowTable.directionMasks[entry.from] & (1 << entry.side)) != 0);
        int slot;
        if ((slot = ((SppNode) node.value).owner) == -1) {
            if (hashState.isMaskClear(entry.toMask)
                    && canAccept(guard, ((SppNode) node.value).forwardEdges)) {
                tryPlainCandidate(guard, entry.from, 3, node);
            }
        } else if (!hashState.isEmpty(entry.to)) {
            if ((opponentSlots[slot] == null)
                    && hashState.isMaskClear(entry.fromMask)
                    && ((slot < 8)
                    && (hashState.readState(opponentSide, slot) == entry.to)
                    || (slot >= 8)
                    && (hashState.readCount(opponentSide, slot) == entry.to))
                    && canAccept(guard, ((SppNode) node.value).forwardEdges)) {
                tryPlainCapture(guard, entry.from, 3, node, false);
            }
        } else {
            AttackPosition pos = board.analyses[ownMoveKinds[guard]];
            int incoming = moveEntries[guard].getNeededMoves(pos, entry.from, true);
            int hops;
            if ((material + (hops = moveEntries[guard].getRemainingMoves(pos, incoming, entry.to, true)) >= 0)
                    && hashState.isMaskClear(entry.fromMask)) {
                material += hops;
                tryLoggedPawnMove(guard, entry.from, entry.to, 3, hops, ((SppNode) node.value).distance);
                material -= hops;
            }
        }
    }

    /**
     * Same three-way dispatch as tryMoveSquare for indices 1 to 7, using tryLoggedNode for steps,
     * tryDoubleNode for captures and tryLoggedMove for detours.
     */
    private void tryDefendSquare(int guard, Node node, SquarePair entry) {
        int slot;
        if ((slot = ((SppNode) node.value).owner) == -1) {
            if (hashState.isMaskClear(entry.toMask)
                    && canAccept(guard, ((SppNode) node.value).forwardEdges)) {
                tryLoggedNode(guard, entry.from, node);
            }
        } else if (!hashState.isEmpty(entry.to)) {
            if ((opponentSlots[slot] == null)
                    && hashState.isMaskClear(entry.fromMask)
                    && ((slot < 8)
                    && (hashState.readState(opponentSide, slot) == entry.to)
                    || (slot >= 8)
                    && (hashState.readCount(opponentSide, slot) == entry.to))
                    && canAccept(guard, ((SppNode) node.value).forwardEdges)) {
                tryDoubleNode(guard, entry.from, node);
            }
        } else {
            AttackPosition pos = board.analyses[PieceTable.lengthsA[guard]];
            int incoming = moveEntries[guard].getNeededMoves(pos, entry.from, true);
            int hops;
            if ((material + (hops = moveEntries[guard].getRemainingMoves(pos, incoming, entry.to, true)) >= 0)
                    && hashState.isMaskClear(entry.fromMask)) {
                material += hops;
                tryLoggedMove(guard, entry.from, entry.to, hops, ((SppNode) node.value).distance);
                material -= hops;
            }
        }
    }

    /**
     * Same three-way dispatch for index 0, but a plain step only needs an empty target, and the
     * capture and detour branches check no path masks.
     */
    private void tryRootSquare(Node node, SquarePair entry) {
        assert ((columnTable.directionMasks[entry.from] & (1 << entry.side)) != 0);
        int slot;
        if ((slot = ((SppNode) node.value).owner) == -1) {
            if (hashState.isEmpty(entry.to)
                    && canAccept(0, ((SppNode) node.value).forwardEdges)) {
                tryLoggedNode(0, entry.from, node);
            }
        } else if (!hashState.isEmpty(entry.to)) {
            if ((opponentSlots[slot] == null)
                    && ((slot < 8)
                    && (hashState.readState(opponentSide, slot) == entry.to)
                    || (slot >= 8)
                    && (hashState.readCount(opponentSide, slot) == entry.to))
                    && canAccept(0, ((SppNode) node.value).forwardEdges)) {
                tryDoubleNode(0, entry.from, node);
            }
        } else {
            int hops;
            int incoming = moveEntries[0].getNeededMoves(columnTable, entry.from, true);
            if (material + (hops = moveEntries[0].getRemainingMoves(columnTable, incoming, entry.to, true)) >= 0) {
                material += hops;
                tryLoggedMove(0, entry.from, entry.to, hops, ((SppNode) node.value).distance);
                material -= hops;
            }
        }
    }

    /**
     * Plays a move that leaves the piece's plan. The piece is frozen, its reference entry either
     * counts one more step (hops at least 0) or is re-anchored by enterSquare (hops below 0), and
     * every change is undone after the partner's reply. slot is the square the piece is still
     * heading for.
     */
    private void tryLoggedMove(int guard, int from, int to, int hops, int slot) {
        int state = hashState.applyMove(side, guard, from, to);
        switch (state) {
            case 1: {
                recorder.push(guard, to);
                final int frontier = frozenMask;
                long frontier1 = 0, frontier2 = 0, frontier3 = 0;

                // While a plan remains, the backward reach of the slot's previous node joins the
                // snapshot; with a null slot there is no node to read and the snapshot stays
                // untouched.
                if (pieceSlots[guard] != null) {
                    frontier1 = snapshot.lowWord.bits;
                    frontier2 = snapshot.midWord.bits;
                    frontier3 = snapshot.highWord.bits;
                    Node snapshot1 = pieceSlots[guard].getPrevious();
                    final SppNode node = ((SppNode) snapshot1.value);
                    snapshot.union(node.backwardEdges.reached);
                }
                frozenMask |= 1 << guard;

                // Score index, candidates and moved bits are saved every time, but they are
                // restored only when hops is below 0, which is the only case in which enterSquare
                // can change them.
                final int partner1 = scoreState.index;

                final int frontier5 = candidateMask;
                final int frontier6 = moveState.cache.movedMask;
                int partner2 = 0, partner3 = 0, partner4 = 0, partner5 = 0;
                LastReferenceSquareInfo entry = moveEntries[guard];
                // A negative hops means the detour used budget. The entry is then re-anchored with
                // the larger of the moves still owed and the table distance from the new square to
                // slot.
                if (hops < 0) {
                    partner2 = entry.steps;
                    partner3 = entry.referenceSquare;
                    partner4 = entry.distance;
                    partner5 = entry.fixPoint;
                    // Example: distance 6 and steps 2 leave 4 owed moves; if the table distance
                    // from to to slot is 5, the new distance is 5.
                    int hops1 = Math.max(partner4 - partner2,
                            board.analyses[PieceTable.lengthsA[guard]].distances[to][slot]);
                    enterSquare(guard, to, hops, hops1, slot);
                } else {
                    // A detour that fits the existing plan just counts one more step from the same
                    // reference.
                    entry.steps++;
                }
                // findTarget with mode 0 reports whether this move checks the opponent king, and
                // the partner answers that.
                partner.expand(findTarget(guard, from, to, 0, false));

                if (hops < 0) {
                    candidateMask = frontier5;
                    scoreState.index = partner1;
                    moveState.cache.movedMask = frontier6;
                    entry.steps = partner2;
                    entry.referenceSquare = partner3;
                    entry.distance = partner4;
                    entry.fixPoint = partner5;
                } else {
                    entry.steps--;
                }

                if (pieceSlots[guard] != null) {
                    snapshot.lowWord.bits = frontier1;
                    snapshot.midWord.bits = frontier2;
                    snapshot.highWord.bits = frontier3;
                }
                frozenMask = frontier;
                hashState.undoMove(side, guard, from, to);
                recorder.pop();
            }
            break;
            case 3:
                recorder.push(guard, to);
                searchPath();
                recorder.pop();
                hashState.undoMove(side, guard, from, to);
                break;
            case 4:
                recorder.push(guard, to);
                searchRoot();
                recorder.pop();
                hashState.undoMove(side, guard, from, to);
                break;
            default:
                break;
        }
    }

    /**
     * Plays a planned step without capture and advances the piece's slot. A step that makes
     * distance minus steps positive on an unbounded node returns that difference to the budget
     * first.
     */
    private void tryLoggedNode(int guard, int from, Node head) {
        final SppNode node;
        int to = (node = (SppNode) head.value).variant;

        int state = hashState.applyMove(side, guard, from, to);

        switch (state) {
            case 1: {
                final LastReferenceSquareInfo information = moveEntries[guard];
                // Moves owed beyond this step: distance minus steps already taken minus one.
                // Example: distance 4 and steps 1 give 2.
                int hops = information.distance - (information.steps + 1);
                boolean activest = (hops > 0) && (node.isUnbounded());
                int partner1 = 0;
                if (activest) {
                    material += hops;
                    // If the budget is still at most 1 after the credit and the node's backward
                    // edges have index -1, the step is dropped and undone without being recorded.
                    if ((material <= 1) && (node.backwardEdges.index == -1)) {
                        material -= hops;
                        hashState.undoMove(side, guard, from, to);
                        return;
                    }
                    partner1 = scoreState.index;
                    // The scorer always takes side 0's material first, so each engine passes its
                    // own and the partner's budget in side order.
                    scoreState.index = (side == 0) ? scorer.score(
                            material, partner.material) : scorer.score(partner
                            .material, material);
                }

                final int partner2, partner3, partner4, partner5;
                final boolean frontier1;

                {
                    partner2 = information.steps;
                    partner3 = information.referenceSquare;
                    partner4 = information.distance;
                    partner5 = information.fixPoint;
                    frontier1 = information.whiteReference;
                }

                final int frontier7 = moveState.cache.movedMask;
                // A planned step ends any re-anchoring from enterSquare, so getActiveHead and
                // canAccept treat the piece as on its plan again.
                moveState.cache.movedMask &= ~(1 << guard);

                information.whiteReference = (node.flags & 2) != 0;
                // With flag 4 the node continues the current reference and only the step count
                // grows; otherwise the entry is re-based on the new square, using the node's rank
                // and its listLink variant.
                if ((node.flags & 4) != 0) {
                    information.steps++;
                } else {
                    information.steps = 0;
                    information.referenceSquare = to;
                    information.distance = node.rank;
                    information.fixPoint = ((SppNode) node.listLink.value).variant;
                }

                final Node snapshot1 = pieceSlots[guard];
                final int frontier = frozenMask;
                final long frontier1st = snapshot.lowWord.bits,
                        frontier2nd = snapshot.midWord.bits,
                        frontier3rd = snapshot.highWord.bits;

                // The node's forward reach joins the snapshot for the replies below.
                snapshot.union(node.forwardEdges.reached);

                // The slot advances past the played node, and the piece is no longer frozen.
                pieceSlots[guard] = head.getNext();
                frozenMask &= ~(1 << guard);

                recorder.push(guard, to);

                partner.expand(findTarget(guard, from, to, 0, false));

                // The budget and score are restored before the snapshot and position, in reverse
                // order of their changes.
                if (activest) {
                    material -= hops;
                    scoreState.index = partner1;
                }

                snapshot.lowWord.bits = frontier1st;
                snapshot.midWord.bits = frontier2nd;
                snapshot.highWord.bits = frontier3rd;
                frozenMask = frontier;
                hashState.undoMove(side, guard, from, to);
                recorder.pop();

                pieceSlots[guard] = snapshot1;
                information.whiteReference = frontier1;
                moveState.cache.movedMask = frontier7;

                if ((node.flags & 4) != 0) {
                    --(information.steps);
                } else {
                    information.steps = partner2;
                    information.referenceSquare = partner3;
                    information.distance = partner4;
                    information.fixPoint = partner5;
                }

            }
            break;
            case 3:
                recorder.push(guard, to);
                searchPath();
                recorder.pop();
                hashState.undoMove(side, guard, from, to);
                break;

            case 4:
                recorder.push(guard, to);
                searchRoot();
                recorder.pop();
                hashState.undoMove(side, guard, from, to);
                break;
            default:
                break;
        }
    }

    /**
     * Same as tryLoggedNode, but for a capture: the captured opponent owner is taken by
     * applyCapture, and its bit is cleared from the partner's candidates during the reply.
     */
    private void tryDoubleNode(int gib, int from, Node head) {
        final SppNode node;
        int to = (node = (SppNode) head.value).variant;
        int owner = node.owner;

        int state = hashState.applyCapture(side, gib, from, to, owner);

        switch (state) {
            case 1: {
                final LastReferenceSquareInfo information = moveEntries[gib];
                int hops = information.distance - (information.steps + 1);
                boolean activest = (hops > 0) && (node.isUnbounded());
                int partner1 = 0;
                if (activest) {
                    material += hops;
                    if ((material <= 1) && (node.backwardEdges.index == -1)) {
                        material -= hops;
                        hashState.undoCapture(side, gib, from, to, owner);
                        return;
                    }
                    partner1 = scoreState.index;
                    scoreState.index = (side == 0) ? scorer.score(
                            material, partner.material) : scorer.score(partner
                            .material, material);
                }

                final int partner2, partner3, partner4, partner5;
                final boolean frontier1;
                partner2 = information.steps;
                partner3 = information.referenceSquare;
                partner4 = information.distance;
                partner5 = information.fixPoint;
                frontier1 = information.whiteReference;
                final int frontier7 = moveState.cache.movedMask;
                moveState.cache.movedMask &= ~(1 << gib);

                information.whiteReference = (node.flags & 2) != 0;
                if ((node.flags & 4) != 0) {
                    information.steps++;
                } else {
                    information.steps = 0;
                    information.referenceSquare = to;
                    information.distance = node.rank;
                    information.fixPoint = ((SppNode) node.listLink.value).variant;
                }

                final Node snapshot1 = pieceSlots[gib];
                final int frontier = frozenMask;
                final long frontier1st = snapshot.lowWord.bits;
                final long frontier2nd = snapshot.midWord.bits;
                final long frontier3rd = snapshot.highWord.bits;

                snapshot.union(node.forwardEdges.reached);

                pieceSlots[gib] = head.getNext();
                frozenMask &= ~(1 << gib);
                recorder.push(gib, to);

                // The captured piece must not move in the partner's reply; the partner's mask is
                // restored right after.
                final int partner8 = partner.candidateMask;
                partner.candidateMask &= ~(1 << owner);
                partner.expand(findTarget(gib, from, to, 0, false));

                if (activest) {
                    material -= hops;
                    scoreState.index = partner1;
                }

                snapshot.lowWord.bits = frontier1st;
                snapshot.midWord.bits = frontier2nd;
                snapshot.highWord.bits = frontier3rd;
                frozenMask = frontier;
                partner.candidateMask = partner8;
                hashState.undoCapture(side, gib, from, to, owner);
                recorder.pop();

                pieceSlots[gib] = snapshot1;
                information.whiteReference = frontier1;
                moveState.cache.movedMask = frontier7;

                if ((node.flags & 4) != 0) {
                    --(information.steps);
                } else {
                    information.steps = partner2;
                    information.referenceSquare = partner3;
                    information.distance = partner4;
                    information.fixPoint = partner5;
                }
            }
            break;

            case 3:
                recorder.push(gib, to);
                searchPath();
                recorder.pop();
                hashState.undoCapture(side, gib, from, to, owner);
                break;

            case 4:
                recorder.push(gib, to);
                searchRoot();
                recorder.pop();
                hashState.undoCapture(side, gib, from, to, owner);
                break;
            default:
                break;
        }
    }

    /**
     * Pawn form of tryLoggedMove: pmote 0 is an unpromoted piece, pmote 3 a promoted one, and rk
     * is the square the plan still heads for.
     */
    private void tryLoggedPawnMove(int guard, int from, int to, int pmote, int hops, int rk) {
        assert ((pmote == 3) || (pmote == 0));

        int state = hashState.applyPawnMove(side, guard, from, to);

        switch (state) {
            case 1:
                recorder.push(guard, to);

                int frontier = frozenMask;

                long frontier1 = 0, frontier2 = 0, frontier3 = 0;
                if (pieceSlots[guard] != null) {
                    frontier1 = snapshot.lowWord.bits;
                    frontier2 = snapshot.midWord.bits;
                    frontier3 = snapshot.highWord.bits;
                    Node snapshot1 = pieceSlots[guard].getPrevious();
                    final SppNode node = ((SppNode) snapshot1.value);
                    snapshot.union(node.backwardEdges.reached);
                }
                frozenMask |= 1 << guard;

                final int partner1 = scoreState.index;
                final int frontier5 = candidateMask;
                final int frontier6 = moveState.cache.movedMask;

                int partner2 = 0, partner3 = 0, partner4 = 0, partner5 = 0;

                LastReferenceSquareInfo entry = moveEntries[guard];
                if (hops < 0) {
                    partner2 = entry.steps;
                    partner3 = entry.referenceSquare;
                    partner4 = entry.distance;
                    partner5 = entry.fixPoint;
                    // The distance to rk is read from the pawn table 6 for mode 0 and from the
                    // piece's own kind for mode 3.
                    int clever = board.analyses[pmote == 0 ? 6 : ownMoveKinds[guard]].distances[to][rk];
                    int hops1 = Math.max(partner4 - partner2, clever);
                    enterSquare(guard, to, hops, hops1, rk);
                } else {
                    entry.steps++;
                }

                partner.expand(findTarget(guard, from, to, pmote, false));

                if (hops < 0) {
                    candidateMask = frontier5;
                    scoreState.index = partner1;
                    moveState.cache.movedMask = frontier6;
                    entry.steps = partner2;
                    entry.referenceSquare = partner3;
                    entry.distance = partner4;
                    entry.fixPoint = partner5;
                } else {
                    entry.steps--;
                }

                if (pieceSlots[guard] != null) {
                    snapshot.lowWord.bits = frontier1;
                    snapshot.midWord.bits = frontier2;
                    snapshot.highWord.bits = frontier3;
                }
                frozenMask = frontier;

                hashState.undoPawnMove(side, guard, from, to);
                recorder.pop();
                break;

            case 3:
                recorder.push(guard, to);
                searchPath();
                recorder.pop();
                hashState.undoPawnMove(side, guard, from, to);
                break;

            case 4:
                recorder.push(guard, to);
                searchRoot();
                recorder.pop();
                hashState.undoPawnMove(side, guard, from, to);
                break;
            default:
                break;
        }
    }

    /**
     * Pawn form of tryLoggedNode with the same budget credit and early abort. For a piece in
     * checkMask that reaches the Layout.opponentLine rank, the partner's reply is limited.
     */
    private void tryPlainCandidate(int guard, int from, int pmote, Node head) {
        assert ((pmote == 3) || (pmote == 0));

        final SppNode node;
        int to = (node = (SppNode) head.value).variant;
        int state = hashState.applyPawnMove(side, guard, from, to);

        switch (state) {
            case 1:
                final LastReferenceSquareInfo information = moveEntries[guard];
                final int hops = information.distance - (information.steps + 1);
                boolean activest = (hops > 0) && (node.isUnbounded());
                int partner1 = 0;
                if (activest) {
                    material += hops;
                    if ((material <= 1) && (node.backwardEdges.index == -1)) {
                        material -= hops;
                        hashState.undoPawnMove(side, guard, from, to);
                        return;
                    }
                    partner1 = scoreState.index;
                    scoreState.index = (side == 0) ? scorer.score(
                            material, partner.material) : scorer.score(partner
                            .material, material);
                }

                final int partner2, partner3, partner4, partner5;
                final boolean frontier1;
                {
                    partner2 = information.steps;
                    partner3 = information.referenceSquare;
                    partner4 = information.distance;
                    partner5 = information.fixPoint;
                    frontier1 = information.whiteReference;
                }
                final int frontier1a = moveState.cache.movedMask;
                moveState.cache.movedMask &= ~(1 << guard);
                information.whiteReference = (node.flags & 2) != 0;

                if ((node.flags & 4) != 0) {
                    information.steps++;
                } else {
                    information.steps = 0;
                    information.referenceSquare = to;
                    information.distance = node.rank;
                    information.fixPoint = ((SppNode) node.listLink.value).variant;
                }

                final Node snapshot1 = pieceSlots[guard];
                final int frontier = frozenMask;

                final long frontier1st, frontier2nd, frontier3rd;
                {
                    frontier1st = snapshot.lowWord.bits;
                    frontier2nd = snapshot.midWord.bits;
                    frontier3rd = snapshot.highWord.bits;
                }
                snapshot.union(node.forwardEdges.reached);
                pieceSlots[guard] = head.getNext();
                frozenMask &= ~(1 << guard);

                recorder.push(guard, to);

                // Here the partner does not run a full expand. If isCovered finds a discovered
                // check from the vacated square, no reply is searched at all; otherwise the
                // partner searches only the en passant capture through tryCaptures.
                if (((checkMask & (1 << guard)) != 0) && (Layout.opponentLine[side] == Squares.rankOf[to])) {
                    if (!isCovered(from, to)) {
                        partner.tryCaptures(guard);
                    }
                } else {
                    partner.expand(findTarget(guard, from, to, pmote, false));
                }

                if (activest) {
                    material -= hops;
                    scoreState.index = partner1;
                }

                {
                    snapshot.lowWord.bits = frontier1st;
                    snapshot.midWord.bits = frontier2nd;
                    snapshot.highWord.bits = frontier3rd;
                }
                frozenMask = frontier;
                hashState.undoPawnMove(side, guard, from, to);
                recorder.pop();

                pieceSlots[guard] = snapshot1;
                information.whiteReference = frontier1;
                moveState.cache.movedMask = frontier1a;

                if ((node.flags & 4) != 0) {
                    --(information.steps);
                } else {
                    information.steps = partner2;
                    information.referenceSquare = partner3;
                    information.distance = partner4;
                    information.fixPoint = partner5;
                }
                break;
            case 3:
                recorder.push(guard, to);
                searchPath();
                recorder.pop();
                hashState.undoPawnMove(side, guard, from, to);
                break;

            case 4:
                recorder.push(guard, to);
                searchRoot();
                recorder.pop();
                hashState.undoPawnMove(side, guard, from, to);
                break;
            default:
                break;
        }
    }

    /**
     * Plays a planned promotion step; unlike the other planned steps it credits nothing to the
     * budget and leaves material and the score index unchanged.
     */
    private void tryPromoteCandidate(int guard, int from, Node head) {
        final SppNode node;
        int to = (node = (SppNode) head.value).variant;

        int state = hashState.applyPromotion(side, guard, from, to);

        switch (state) {
            case 1: {
                final LastReferenceSquareInfo information = moveEntries[guard];
                final int frontier2 = information.steps, frontier3 = information.referenceSquare,
                        frontier4 = information.distance, frontier5 = information.fixPoint;
                final boolean frontier1 = information.whiteReference;

                information.whiteReference = (node.flags & 2) != 0;

                final int diff6;
                diff6 = moveState.cache.movedMask;
                moveState.cache.movedMask &= ~(1 << guard);

                if ((node.flags & 4) != 0) {
                    information.steps++;
                } else {
                    information.steps = 0;
                    information.referenceSquare = to;
                    information.distance = node.rank;
                    information.fixPoint = ((SppNode) node.listLink.value).variant;
                }

                final Node snapshot1 = pieceSlots[guard];
                final int frontier = frozenMask;
                final long frontier1st, frontier2nd, frontier3rd;
                frontier1st = snapshot.lowWord.bits;
                frontier2nd = snapshot.midWord.bits;
                frontier3rd = snapshot.highWord.bits;

                snapshot.union(node.forwardEdges.reached);

                pieceSlots[guard] = head.getNext();
                frozenMask &= ~(1 << guard);

                recorder.push(guard, to);

                // Mode 1 makes findTarget judge the direct check by the promoted kind from
                // ownMoveKinds.
                partner.expand(findTarget(guard, from, to, 1, false));

                snapshot.lowWord.bits = frontier1st;
                snapshot.midWord.bits = frontier2nd;
                snapshot.highWord.bits = frontier3rd;
                frozenMask = frontier;

                hashState.undoPromotion(side, guard, from, to);
                recorder.pop();

                pieceSlots[guard] = snapshot1;
                information.whiteReference = frontier1;

                moveState.cache.movedMask = diff6;

                if ((node.flags & 4) != 0) {
                    --(information.steps);
                } else {
                    information.steps = frontier2;
                    information.referenceSquare = frontier3;
                    information.distance = frontier4;
                    information.fixPoint = frontier5;
                }
            }
            break;
            case 3:
                recorder.push(guard, to);
                searchPath();
                recorder.pop();
                hashState.undoPromotion(side, guard, from, to);
                break;

            case 4:
                recorder.push(guard, to);
                searchRoot();
                recorder.pop();
                hashState.undoPromotion(side, guard, from, to);
                break;
            default:
                break;
        }
    }

    /**
     * Planned pawn capture with the same budget handling as tryLoggedNode. reverse selects the en
     * passant apply and undo calls, and the captured owner is withheld from the partner's
     * candidates.
     */
    private void tryPlainCapture(int guard, int from, int pmote, Node head, boolean reverse) {
        assert ((pmote == 3) || (pmote == 0));

        final SppNode node;

        int to = (node = (SppNode) head.value).variant;
        int owner = node.owner;

        // The same reverse flag must pick the matching undo call on every exit path below.
        int state = reverse ? hashState.applyEnPassant(side, guard, from, to, owner)
                : hashState.applyPawnCapture(side, guard, from, to, owner);

        switch (state) {
            case 1: {
                final LastReferenceSquareInfo information = moveEntries[guard];
                int hops = information.distance - (information.steps + 1);
                boolean activest = (hops > 0) && (node.isUnbounded());
                int partner1 = 0;
                if (activest) {
                    material += hops;
                    if ((material <= 1) && (node.backwardEdges.index == -1)) {
                        material -= hops;
                        if (reverse) {
                            hashState.undoEnPassant(side, guard, from, to, owner);
                        } else {
                            hashState.undoPawnCapture(side, guard, from, to, owner);
                        }
                        return;
                    }
                    partner1 = scoreState.index;
                    scoreState.index = (side == 0) ? scorer.score(
                            material, partner.material) : scorer.score(partner
                            .material, material);
                }

                final int partner2, partner3, partner4, partner5;
                final boolean frontier1;
                {
                    partner2 = information.steps;
                    partner3 = information.referenceSquare;
                    partner4 = information.distance;
                    partner5 = information.fixPoint;
                }

                frontier1 = information.whiteReference;

                information.whiteReference = (node.flags & 2) != 0;

                final int frontier7 = moveState.cache.movedMask;
                moveState.cache.movedMask &= ~(1 << guard);

                if ((node.flags & 4) != 0) {
                    information.steps++;
                } else {
                    information.steps = 0;
                    information.referenceSquare = to;
                    information.distance = node.rank;
                    information.fixPoint = ((SppNode) node.listLink.value).variant;
                }

                final Node snapshot1 = pieceSlots[guard];

                final int frontier = frozenMask;

                final long frontier1st = snapshot.lowWord.bits,
                        frontier2nd = snapshot.midWord.bits,
                        frontier3rd = snapshot.highWord.bits;

                snapshot.union(node.forwardEdges.reached);

                pieceSlots[guard] = head.getNext();
                frozenMask &= ~(1 << guard);

                recorder.push(guard, to);

                int partner8 = partner.candidateMask;
                partner.candidateMask &= ~(1 << owner);

                // Passing reverse lets findTarget also look for a line opened through the captured
                // pawn's square.
                partner.expand(findTarget(guard, from, to, pmote, reverse));

                if (activest) {
                    material -= hops;
                    scoreState.index = partner1;
                }

                {
                    snapshot.lowWord.bits = frontier1st;
                    snapshot.midWord.bits = frontier2nd;
                    snapshot.highWord.bits = frontier3rd;
                }
                frozenMask = frontier;
                partner.candidateMask = partner8;

                if (reverse) {
                    hashState.undoEnPassant(side, guard, from, to, owner);
                } else {
                    hashState.undoPawnCapture(side, guard, from, to, owner);
                }
                recorder.pop();

                pieceSlots[guard] = snapshot1;
                information.whiteReference = frontier1;
                moveState.cache.movedMask = frontier7;

                if ((node.flags & 4) != 0) {
                    --(information.steps);
                } else {
                    information.steps = partner2;
                    information.referenceSquare = partner3;
                    information.distance = partner4;
                    information.fixPoint = partner5;
                }

            }
            break;
            case 3:
                recorder.push(guard, to);
                searchPath();
                recorder.pop();

                if (reverse) {
                    hashState.undoEnPassant(side, guard, from, to, owner);
                } else {
                    hashState.undoPawnCapture(side, guard, from, to, owner);
                }
                break;

            case 4:
                recorder.push(guard, to);
                searchRoot();
                recorder.pop();
                if (reverse) {
                    hashState.undoEnPassant(side, guard, from, to, owner);
                } else {
                    hashState.undoPawnCapture(side, guard, from, to, owner);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Planned capture with promotion; like tryPromoteCandidate it leaves the budget alone, and
     * like the other captures it clears the owner from the partner's candidates during the reply.
     */
    private void tryCaptureCandidate(int guard, int from, Node head) {
        final SppNode node;
        int to = (node = (SppNode) head.value).variant;

        int owner = node.owner;

        int state = hashState.applyPromotionCapture(side, guard, from, to, owner);

        switch (state) {
            case 1: {
                final LastReferenceSquareInfo information = moveEntries[guard];
                final int frontier2 = information.steps,
                        frontier3 = information.referenceSquare,
                        frontier4 = information.distance,
                        frontier5 = information.fixPoint;

                final boolean frontier1 = information.whiteReference;

                final int partner8 = moveState.cache.movedMask;
                moveState.cache.movedMask &= ~(1 << guard);

                information.whiteReference = (node.flags & 2) != 0;

                if ((node.flags & 4) != 0) {
                    information.steps++;
                } else {
                    information.steps = 0;
                    information.referenceSquare = to;
                    information.distance = node.rank;
                    information.fixPoint = ((SppNode) node.listLink.value).variant;
                }

                final Node snapshot1 = pieceSlots[guard];
                final int frontier = frozenMask;
                final long frontier1st = snapshot.lowWord.bits,
                        frontier2nd = snapshot.midWord.bits,
                        frontier3rd = snapshot.highWord.bits;

                snapshot.union(node.forwardEdges.reached);

                pieceSlots[guard] = head.getNext();

                frozenMask &= ~(1 << guard);

                recorder.push(guard, to);

                int partner9 = partner.candidateMask;
                partner.candidateMask &= ~(1 << owner);

                partner.expand(findTarget(guard, from, to, 1, false));

                snapshot.lowWord.bits = frontier1st;
                snapshot.midWord.bits = frontier2nd;
                snapshot.highWord.bits = frontier3rd;
                frozenMask = frontier;

                partner.candidateMask = partner9;
                hashState.undoPromotionCapture(side, guard, from, to, owner);
                recorder.pop();

                pieceSlots[guard] = snapshot1;
                information.whiteReference = frontier1;
                moveState.cache.movedMask = partner8;

                if ((node.flags & 4) != 0) {
                    --(information.steps);
                } else {
                    information.steps = frontier2;
                    information.referenceSquare = frontier3;
                    information.distance = frontier4;
                    information.fixPoint = frontier5;
                }
            }
            break;
            case 3:
                recorder.push(guard, to);
                searchPath();
                recorder.pop();
                hashState.undoPromotionCapture(side, guard, from, to, owner);
                break;

            case 4:
                recorder.push(guard, to);
                searchRoot();
                recorder.pop();
                hashState.undoPromotionCapture(side, guard, from, to, owner);
                break;
            default:
                break;
        }
    }

    /**
     * A piece that is frozen, has no plan left, or was re-anchored may move without a test.
     * Otherwise the backward edges of its slot's previous node must match the snapshot under the
     * current score index.
     */
    private boolean canMove(int index) {
        if (((frozenMask & (1 << index)) != 0)
                || (pieceSlots[index] == null)
                || ((moveState.cache.movedMask & (1 << index)) != 0)) {
            return true;
        }
        Vertex vertex;
        return (vertex = ((SppNode) pieceSlots[index].getPrevious().value).backwardEdges)
                .typeMasks[scoreState.index].matches(snapshot,
                position.getTemplates().masks[scoreState.index].bits);
    }

    /**
     * Fails only for a piece that was not re-anchored and whose vertex mask for the current score
     * index does not match the snapshot.
     */
    private boolean canAccept(int index, Vertex vertex) {
        if (((moveState.cache.movedMask & (1 << index)) == 0)
                && !vertex.typeMasks[scoreState.index].matches(snapshot, position.getTemplates().masks[scoreState.index].bits)) {
            return false;
        }
        return true;
    }

    /**
     * Re-anchors a piece after a detour that spent budget. The entry restarts at square, with
     * distance and fixPoint as given, and the piece is marked as moved. With the budget just
     * dropped to 1 or less, finished pieces may be removed from the candidates.
     */
    private void enterSquare(int index, int square, int hops, int distance, int fixPoint) {
        moveEntries[index].steps = 0;
        moveEntries[index].referenceSquare = square;
        moveEntries[index].distance = distance;
        moveEntries[index].fixPoint = fixPoint;

        moveState.cache.movedMask |= (1 << index);

        // material already includes the negative hops, so material - hops is the budget before the
        // detour. Example: 2 before and hops -1 gives 1 now, and 1 ≤ 1 and 2 ≥ 2 trigger the
        // pruning.
        if ((material <= 1) && (material - hops >= 2)) {
            for (int index1 = 15; index1 >= 0; index1--) {
                if (index1 == index) {
                    continue;
                }
                if (pieceSlots[index1] != null) {
                    continue;
                }

                final int state1 = (index1 < 8) ? hashState.readState(side, index1)
                        : hashState.readCount(side, index1);
                // A piece with no plan left that already stands on its target square is no longer
                // a candidate.
                if (state1 == pieceValues[index1]) {
                    candidateMask &= ~(1 << index1);
                }
            }
        }
        // The score index follows the new budget, and the head's forward reach joins the snapshot
        // so later mask tests see it.
        scoreState.index = (side == 0) ? scorer.score(material, partner.material) : scorer.score(partner.material, material);
        Node node;
        if ((node = getHead(index)) != null) {
            snapshot.union(((SppNode) node.value).forwardEdges.reached);
        }
    }

    // May return null
    private Node getHead(int index) {
        // Returns null when the plan is used up. A frozen piece gets its slot if iffMax is
        // Integer.MAX_VALUE - 100 or more, else the slot's listLink.
        Node slot;
        if ((slot = pieceSlots[index]) == null) {
            return null;
        }
        if ((frozenMask & (1 << index)) != 0) {
            if (((SppNode) slot.value).iffMax >= Integer.MAX_VALUE - 100) {
                return slot;
            }
            return ((SppNode) slot.value).listLink;
        }
        // An unfrozen piece skips forward to the first node whose iffMax is at least material.
        // Example: material 3 passes nodes with iffMax 1 and 2.
        while (material > ((SppNode) slot.value).iffMax) {
            slot = slot.getNext();
        }

        return slot;
    }

    /**
     * Returns the slot, or its listLink when the piece was re-anchored and the slot's iffMax is
     * below Integer.MAX_VALUE - 100.
     */
    private Node getActiveHead(int index) {
        Node slot;
        if ((slot = pieceSlots[index]) == null) {
            return null;
        }
        if (((moveState.cache.movedMask & (1 << index)) != 0)
                && (((SppNode) slot.value).iffMax < Integer.MAX_VALUE - 100)) {
            return ((SppNode) slot.value).listLink;
        }
        return slot;
    }

    // true if the piece on origin is pinned against the king on kingSquare
    private boolean isBlocked(int origin, int kingSquare) {
        // Nothing beyond origin on the ray away from the king means no pin.
        long mask = RayAttacks.firstMask[kingSquare][origin];
        if (hashState.isMaskClear(mask)) {
            return false;
        }
        boolean diagonal = (RayAttacks.diagonalLines[kingSquare] & (1L << origin)) != 0;
        // Walks outward from origin; only the first occupied square matters. It pins when it holds
        // an opponent piece in attackMask whose effective type fits the line: 2 on any line, 4 on
        // diagonals, 3 on straight lines.
        for (int ray : RayAttacks.rayPaths[kingSquare][origin]) {
            if (hashState.isEmpty(ray)) {
                continue;
            }
            int state = hashState.getHint(ray);
            // Bit 0x200 of the hint holds the side, and its low five bits hold the piece index.
            if (this.side != ((state & 0x200) >> 9)) {
                state &= 31;
                if ((attackMask & (1 << state)) != 0) {
                    int type = effectiveType(state);
                    return (type == 2) || ((diagonal) && (type == 4))
                            || ((!diagonal) && (type == 3));
                }
            }
            return false;
        }
        return false;
    }

    // Squares a piece on state may move to without exposing the king on kingSquare, -1 if unrestricted
    private long computeReach(int state, int kingSquare) {
        // -1 (all bits set) means no restriction: the piece is off the king's interior rays,
        // something stands between it and the king, or nothing stands behind it.
        if (((RayAttacks.interiorRays[kingSquare] & (1L << state)) == 0)
                || !hashState.isMaskClear(SlidingPaths.rayMasks[kingSquare][state])) {
            return -1;
        }

        long mask = RayAttacks.firstMask[kingSquare][state];
        if (hashState.isMaskClear(mask)) {
            return -1;
        }
        boolean diagonal = (RayAttacks.diagonalLines[kingSquare] & (1L << state)) != 0;
        long reach = 0;
        // Collects squares outward from the piece. If the first occupied one holds a matching
        // opponent slider, the result is those squares, the slider's included, plus the squares
        // between piece and king; an own piece or a non-slider gives -1.
        for (int square : RayAttacks.rayPaths[kingSquare][state]) {
            reach |= 1L << square;
            if (hashState.isEmpty(square)) {
                continue;
            }
            int hint = hashState.getHint(square);
            if (this.side == ((hint & 0x200) >> 9)) {
                return -1;
            }
            hint &= 31;
            int type;
            if (((1 << hint) & attackMask) != 0
                    && (((type = effectiveType(hint)) == 2) || (diagonal && (type == 4))
                    || (!diagonal && (type == 3)))) {
                return reach | SlidingPaths.rayMasks[state][kingSquare];
            }
            return -1;
        }
        return -1;
    }

    /**
     * Kind of an opponent piece for pin tests: indices below 8 and unpromoted ones use
     * PieceTable.lengthsA, and promoted ones their current opponent kind.
     */
    private int effectiveType(int hint) {
        if (hint < 8) {
            return PieceTable.lengthsA[hint];
        }

        if (hashState.isPromoted(opponentSide, hint)) {
            return opponentMoveKinds[hint];
        } else {
            return PieceTable.lengthsA[hint];
        }
    }

    // Returns the checking piece, Integer.MAX_VALUE for a double check, -1 if no check
    private int findTarget(int code3, int code1, int hops2, int code2, boolean code4) {
        // code3 is the moved index, code1 its from square, hops2 its destination, code2 the mode
        // (0 plain, 1 promotion, 3 promoted piece) and code4 en passant. state2 is the opponent
        // king square. A direct check and a discovered check together give Integer.MAX_VALUE.
        int state2 = hashState.readState(opponentSide, 0);
        if (code2 == 1) {
            assert (code3 >= 8);
            {
                int result = -1;
                {
                    int type;

                    // With a promotion, the direct check is judged by the new kind from
                    // ownMoveKinds; kind 5 uses AttackTable.reachable with index 5.
                    switch (type = ownMoveKinds[code3]) {
                        case 2:
                            if ((((RayAttacks.straightLines[state2]
                                    & (1L << hops2)) != 0)
                                    || ((RayAttacks.diagonalLines[state2]
                                    & (1L << hops2)) != 0))
                                    && ((SlidingPaths.rayMasks[hops2][state2] == 0)
                                    || hashState.isMaskClear(SlidingPaths.rayMasks[hops2][state2]))) {
                                result = code3;
                            }
                            break;
                        case 3:
                            if (((RayAttacks.straightLines[state2] & (1L << hops2)) != 0)
                                    && ((SlidingPaths.rayMasks[hops2][state2] == 0)
                                    || hashState.isMaskClear(SlidingPaths.rayMasks[hops2][state2]))) {
                                result = code3;
                            }
                            break;
                        case 4:
                            if (((RayAttacks.diagonalLines[state2] & (1L << hops2)) != 0)
                                    && ((SlidingPaths.rayMasks[hops2][state2] == 0)
                                    || hashState.isMaskClear(SlidingPaths.rayMasks[hops2][state2]))) {
                                result = code3;
                            }
                            break;
                        case 5:
                            if (AttackTable.reachable[state2][0][5][hops2]) {
                                result = code3;
                            }
                            break;
                        default:
                            break;
                    }
                }
                // A line through the vacated square to the king may be opened by a slider behind
                // it; findBlocker names that slider.
                int intercept = -1;
                if ((((RayAttacks.straightLines[state2] & (1L << (code1))) != 0)
                        || ((RayAttacks.diagonalLines[state2] & (1L << (code1))) != 0))
                        && ((SlidingPaths.rayMasks[code1][state2] == 0)
                        || hashState.isMaskClear(SlidingPaths.rayMasks[code1][state2]))
                        && ((intercept = findBlocker(code1, hops2, state2)) != -1)) {
                    return ((result == -1) ? intercept : Integer.MAX_VALUE);
                }
                return result;
            }
        }

        // Plain moves use PieceTable.lengthsA for the index, and mode 3 uses the promoted kind.
        switch ((code2 == 0 ? PieceTable.lengthsA[code3] : ownMoveKinds[code3])) {
            // Kind 1 gives no direct check here; only a slider discovered behind its from square
            // counts.
            case 1: {
                if ((((RayAttacks.straightLines[state2] & (1L << (code1))) != 0)
                        || ((RayAttacks.diagonalLines[state2] & (1L << (code1))) != 0))
                        && hashState.isMaskClear(SlidingPaths.rayMasks[code1][state2])) {
                    return findBlocker(code1, hops2, state2);
                }
                break;
            }

            // Kind 2 only tests a direct check along straight or diagonal lines from the
            // destination; no discovered check is looked for.
            case 2: {
                if (((((RayAttacks.straightLines[state2] & (1L << (hops2))) != 0)
                        || ((RayAttacks.diagonalLines[state2] & (1L << (hops2))) != 0))
                        && ((SlidingPaths.rayMasks[hops2][state2] == 0)
                        || hashState.isMaskClear(SlidingPaths.rayMasks[hops2][state2])))) {
                    return code3;
                }
                break;
            }

            // Kind 3 checks directly along straight lines, and it can uncover a check only along a
            // diagonal through its from square.
            case 3: {
                int result = -1, intercept = -1;
                if ((RayAttacks.straightLines[state2] & (1L << hops2)) != 0
                        && ((SlidingPaths.rayMasks[hops2][state2] == 0)
                        || hashState.isMaskClear(SlidingPaths.rayMasks[hops2][state2]))) {
                    result = code3;
                }
                if (((((RayAttacks.diagonalLines[state2] & (1L << (code1))) != 0))
                        && ((SlidingPaths.rayMasks[code1][state2] == 0)
                        || hashState.isMaskClear(SlidingPaths.rayMasks[code1][state2]))
                        && ((intercept = findBlocker(code1, hops2, state2)) != -1))) {
                    return ((result == -1) ? intercept : Integer.MAX_VALUE);
                } else {
                    return result;
                }
            }

            // Kind 4 mirrors kind 3: direct along diagonals, discovered along straight lines.
            case 4: {
                int result = -1;
                int intercept = -1;

                if ((RayAttacks.diagonalLines[state2] & (1L << hops2)) != 0
                        && ((SlidingPaths.rayMasks[hops2][state2] == 0)
                        || hashState.isMaskClear(SlidingPaths.rayMasks[hops2][state2]))) {
                    result = code3;
                }
                if (((((RayAttacks.straightLines[state2] & (1L << (code1))) != 0))
                        && ((SlidingPaths.rayMasks[code1][state2] == 0)
                        || hashState.isMaskClear(SlidingPaths.rayMasks[code1][state2]))
                        && ((intercept = findBlocker(code1, hops2, state2)) != -1))) {
                    return ((result == -1) ? intercept : Integer.MAX_VALUE);
                } else {
                    return result;
                }
            }

            // Kind 5 checks through AttackTable.reachable and can uncover a check along any line
            // through its from square.
            case 5: {
                int result = -1;
                int intercept = -1;

                if (AttackTable.reachable[state2][0][5][hops2]) {
                    result = code3;
                }
                if (((((RayAttacks.straightLines[state2] & (1L << (code1))) != 0))
                        || ((RayAttacks.diagonalLines[state2] & (1L << (code1))) != 0))
                        && ((SlidingPaths.rayMasks[code1][state2] == 0)
                        || hashState.isMaskClear(SlidingPaths.rayMasks[code1][state2]))
                        && ((intercept = findBlocker(code1, hops2, state2)) != -1)) {
                    return ((result == -1) ? intercept : Integer.MAX_VALUE);
                }
                return result;
            }

            // Pawns check through AttackTable.reachable for this side with table 6.
            default: {
                int result = -1;
                int intercept = -1;
                if (AttackTable.reachable[state2][side][6][hops2]) {
                    result = code3;
                }
                if (((((RayAttacks.straightLines[state2] & (1L << (code1))) != 0))
                        || ((RayAttacks.diagonalLines[state2] & (1L << (code1))) != 0))
                        && ((SlidingPaths.rayMasks[code1][state2] == 0)
                        || hashState.isMaskClear(SlidingPaths.rayMasks[code1][state2]))
                        && ((intercept = findBlocker(code1, hops2, state2)) != -1)) {

                    return ((result == -1) ? intercept : Integer.MAX_VALUE);
                } else if (code4) {
                    // en passant: the captured pawn's square may open a line as well
                    int promote;
                    // The captured pawn stands one forward step behind the destination, so its
                    // square is tested as a second opened line.
                    int to2 = hops2 - Layout.forwardStep[side];
                    if ((((RayAttacks.straightLines[state2]
                            & (1L << (to2))) != 0)
                            || ((RayAttacks.diagonalLines[state2]
                            & (1L << (to2))) != 0))
                            && ((SlidingPaths.rayMasks[to2][state2] == 0)
                            || hashState.isMaskClear(SlidingPaths.rayMasks[to2][state2]))
                            && ((promote = findBlocker(to2, hops2,
                            state2)) != -1)) {
                        return ((result == -1) ? promote : Integer.MAX_VALUE);
                    }
                }

                return result;
            }
        }
        return -1;
    }

    /**
     * True when hops4 lies on a clear line to the opponent king and findBlocker finds an own
     * slider behind it, the square state3 stopping the search.
     */
    private boolean isCovered(int hops4, int state3) {
        int state2 = hashState.readState(opponentSide, 0);
        if (((((RayAttacks.straightLines[state2] & (1L << hops4)) == 0))
                && ((RayAttacks.diagonalLines[state2] & (1L << hops4)) == 0))
                || ((SlidingPaths.rayMasks[hops4][state2] != 0)
                && !hashState.isMaskClear(SlidingPaths.rayMasks[hops4][state2]))) {
            return false;
        }
        if (findBlocker(hops4, state3, state2) != -1) {
            return true;
        } else {
            return false;
        }
    }

    // Own slider behind code1 that gives a discovered check on the king at state2
    private int findBlocker(int code1, int hops2, int state2) {
        // Walks the squares behind code1 as seen from the king at state2 and looks only at the
        // first occupied one before hops2. Index 1 counts on any line, indices 2 and 3 on straight
        // lines, indices 4 and 5 on diagonals, and promoted indices 8 to 15 by their kind. The
        // index found is returned, or -1.
        boolean diagonal = (RayAttacks.diagonalLines[state2] & (1L << code1)) != 0;
        for (int ray : RayAttacks.blockerPaths[state2][code1]) {
            if (hashState.isEmpty(ray)) {
                continue;
            }
            if (ray == hops2) {
                break;
            }
            int state = hashState.getHint(ray);
            int state3;
            if (this.side != ((state & 0x200) >> 9)) {
                break;
            }
            if (((state3 = state & 31) == 1)
                    || ((diagonal) && ((state3 == 4) || (state3 == 5)))
                    || ((!diagonal) && ((state3 == 2) || (state3 == 3)))) {
                return state3;
            }

            if ((state3 >= 8) && (ownMoveKinds[state3] >= 2) && (ownMoveKinds[state3] <= 4)
                    && hashState.isPromoted(side, state3)
                    && ((ownMoveKinds[state3] == 2) || (diagonal == (ownMoveKinds[state3] == 4)))) {
                return state3;
            }
            break;
        }
        return -1;
    }

    /**
     * Builds a new PathTree from the recorded moves and both sides' kinds, stores it in hashState
     * and passes it to the predicate.
     */
    private void searchRoot() {
        PathTree tree = PathTree.build(recorder, pieceMoves);
        hashState.setResult(tree);
        checkStop(tree);
    }

    /**
     * Extends the PathTree already stored in hashState with the recorded moves, then stores and
     * tests it like searchRoot.
     */
    private void searchPath() {
        PathTree base = hashState.getResult();
        PathTree tree = PathTree.extend(recorder, base, pieceMoves);
        hashState.setResult(tree);
        checkStop(tree);
    }

    /**
     * A false result from the predicate marks the shared state dirty, and from then on expand in
     * any engine holding this SearchState returns at once.
     */
    private void checkStop(PathTree tree) {
        if (!stopPredicate.test(tree.getTree())) {
            sharedState.dirty = true;
        }
    }

    /**
     * Debug text: the position followed by the recorded moves.
     */
    @Override
    public String toString() {
        return hashState.toString() + "\n" + recorder.toString();
    }
}
