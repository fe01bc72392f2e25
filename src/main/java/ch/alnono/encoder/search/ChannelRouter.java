/*
 * Adds ordering edges to an EdgeConstraintPropagator for the piece paths of one side, wherever a
 * step of a path lands on, passes over or reaches a square used by another piece's path. Each path
 * is a linked list of Spp nodes stored in board.slots[side][slot]. computeNetCost is the entry
 * point: it sends each selected slot to pathPenalty, reversePathPenalty or a pawn walk, and these
 * go down through nodePenalty, crossingPairCost, placeCost, routeCost and slotRouteCost to
 * gridInfo.addEdge. routeCost and forwardRouteCost first call planStart, which writes the node to
 * route from into the shared scratch Candidate; they read it back straight away. initialize must
 * run before computeNetCost, because it fills the occupancy masks and initialKinds that every cost
 * method reads. A -1 or -2 from any level is handed straight back to the caller. After the path
 * walk, the requests queued in searchState are drained, and wireBuilder.countForcing decides the
 * final value.
 */
package ch.alnono.encoder.search;

import ch.alnono.commons.Indexes;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.commons.bitboards.LineMasks;
import ch.alnono.commons.moves.Engine;
import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.board.Geometry;
import ch.alnono.commons.lists.Link;
import ch.alnono.commons.bits.mutable.MutableLong;
import ch.alnono.commons.bitboards.BetweenMasks;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.commons.rules.RuleSet;
import ch.alnono.search.graph.Classifier;
import ch.alnono.search.graph.Spp;
import ch.alnono.search.graph.Tables;
import ch.alnono.solver.core.model.graph.arcs.Arc2;
import ch.alnono.analysis.cache2.AttackPosition;
import ch.alnono.trellis.ForcingCounter;
import ch.alnono.flow.solver.MoveGenerator;
import ch.alnono.trellis.Position;
import ch.alnono.b.a.b.search.Frame;
import ch.alnono.b.a.b.search2.ConflictMasks;
import ch.alnono.b.a.b.search2.Line;
import ch.alnono.pss.state.Cell;
import ch.alnono.pss.state.PssHistory;
import ch.alnono.pss.state.PssState;
import ch.alnono.solver.StrategyState;

/**
 *	Adds the channel edges implied by the piece paths of one side. The cost methods return
 *	0 or 1 (no edge / edges added) and pass the failure results -1 and -2 on unchanged.
 */
public final class ChannelRouter {

	//------------------------------------------------------------------------------------------
	// CONSTANTS
	//------------------------------------------------------------------------------------------

    private static final long[] VIA_MASKS_A = {2207646744576L, 70644695826432L};
    /**
     * Each of these arrays, together with VIA_MASKS_A above, holds one 64-bit square mask per
     * side, indexed by side 0 or 1. sppCost and recordPinFailure test them in the form (x & m) ==
     * m, so a test matches only when every bit of the mask is set in x.
     */
    private static final long[] VIA_MASKS_B = {1103823372288L, 141289391652864L};
    private static final long[] VIA_MASKS_C = {565157600296960L, 18085043209502720L};
    private static final long[] VIA_MASKS_D = {282578800148480L, 36170086419005440L};
    private static final long[] VIA_MASKS_E = {144680345676153344L, 4629771061636907008L};

	//------------------------------------------------------------------------------------------
	// FIELDS
	//------------------------------------------------------------------------------------------

    private final StrategyState context;
    /**
     * Holds the path lists (slots), the per-side counts, the generators, the status masks and the
     * records reporter state that nearly every method reads. Cost methods read it and do not
     * reassign any of its fields.
     */
    private final Position board;
    /**
     * Consulted only when parameters.analyzeCollisionDetectorEnabled is set. Its evaluate methods
     * return null for no extra edge, RETRY (turned into -1), FAIL (turned into -2), or an
     * EdgeSnapshot whose arcs get one more edge.
     */
    private final MoveGenerator collisionChecker;
    private final Classifier ruleTable;
    /**
     * Receives every edge through addEdge(from, to, layers, colours, flags, anchor). Its return
     * value is added to the running totals, and -1 or -2 from it are passed upward unchanged.
     */
    private final EdgeConstraintPropagator gridInfo;
    private final AlnonoParameters parameters;
    private final ForcingCounter wireBuilder;
    /**
     * Indexed by square. placeCost reads the slot number of the piece path bound to that square
     * from it, or -1 when no slot is bound there.
     */
    private final int[] layerLimits;
    /**
     * Read by edgeCost through masks[enemy][n] and captureMasks[enemy]. layerCost calls
     * update(enemy) first, so these masks are fresh whenever edgeCost reads them.
     */
    private final ConflictMasks capacityMap;
    /**
     * One bitboard per side. Bit s is set when some slot's second node stands on square s.
     * initialize rebuilds it from scratch each time.
     */
    private final long[] netMasks;
    /**
     * Union of both entries of netMasks. A path node whose square has its bit set triggers
     * placeCost.
     */
    private long occupiedMask;
    /**
     * Its col field is the full colour set. Almost every colour mask passed to addEdge is
     * intersected with it.
     */
    private final ch.alnono.encoder.search.Position config;
    private final Frame reporter;

    /**
     *	Scratch space filled by planStart.
     */
    private final Candidate scratch;

    /**
     *	Queued route requests, processed at the end of computeNetCost.
     */
    private final ExchangeCandidates searchState;
    /**
     * Per side, Encoding.phaseOf of the low value of slot 0's line, cached by initialize.
     * nodePenalty, pathPenalty, crossingPairCost, pairRegionCost and pairViaCost map it through
     * Engine.typeOf or compare it directly.
     */
    private final int[] initialKinds = new int[2];

	//------------------------------------------------------------------------------------------
	// CONSTRUCTORS
	//------------------------------------------------------------------------------------------

    public ChannelRouter(StrategyState context, Position board, Classifier ruleTable,
                         EdgeConstraintPropagator gridInfo, AlnonoParameters parameters,
                         int[] layerLimits, Frame reporter,
                         ConflictMasks capacityMap, ch.alnono.encoder.search.Position config) {
        this.context = context;
        this.board = board;
        this.config = config;
        this.ruleTable = ruleTable;
        this.gridInfo = gridInfo;
        this.parameters = parameters;
        this.reporter = reporter;
        this.layerLimits = layerLimits;
        this.capacityMap = capacityMap;
        searchState = new ExchangeCandidates();
        netMasks = new long[2];
        // The generator gets the same searchState instance that computeNetCost resets and drains,
        // so requests it stores there are processed in the final loop of computeNetCost.
        collisionChecker = new MoveGenerator(board.generators, board, ruleTable, reporter, searchState, config);
        scratch = new Candidate();
        // wireBuilder is only handed the board later, in initialize, and computeNetCost ends with
        // its countForcing call, so initialize must come first.
        wireBuilder = new ForcingCounter(capacityMap, gridInfo, config);
    }

	//------------------------------------------------------------------------------------------
	// METHODS
	//------------------------------------------------------------------------------------------

    /**
     *	Rebuilds the occupancy masks and the initial kinds from the current board.
     */
    public final void initialize() {
        // Both sides have exactly 16 slots, 0 to 15. Each slot sets the bit of the square of its
        // line's second node. For example, a slot whose second node is on square 12 sets bit 12 of
        // netMasks[side].
        for (int side = 0; side <= 1; side++) {
            netMasks[side] = 0L;
            for (int slot = 0; slot <= 15; slot++) {
                final int square = ((Spp) board.slots[side][slot].getSecond().value).gIndex;
                netMasks[side] |= 1L << square;
            }
        }
        // Passes the board on before computeNetCost calls countForcing, so the forcing count sees
        // the same board state as the masks built here.
        wireBuilder.setBoard(board);
        occupiedMask = netMasks[0] | netMasks[1];
        // Slot 0 of each side is read here as the line whose low value decides initialKinds.
        // nodePenalty, pathPenalty and edgeCost also treat slot 0 as this line.
        final Line whiteKing = board.slots[0][0];
        initialKinds[0] = Encoding.phaseOf[whiteKing.getLow()];
        final Line blackKing = board.slots[1][0];
        initialKinds[1] = Encoding.phaseOf[blackKing.getLow()];
    }

    /**
     *	Adds the edges for the slots of one side selected by the mask.
     */
    public final int computeNetCost(final int side, final int mask) {
        // Setting both indexes to -1 empties the two request pools for this call. The drain loop
        // at the end runs only while poolIndex is at least 0.
        searchState.lastIndex = -1;
        searchState.poolIndex = -1;
        int total = 0;
        int analyResult;

        // First pass, in Encoding.scanOrder: a slot is taken when its bit is set in mask and its
        // path has at least one step after the head. For example, mask 0b101 selects slots 0 and
        // 2. A -1 or -2 stops the whole call.
        for (final int slot : Encoding.scanOrder) {
            Link head;
            if ((mask & 1 << slot) != 0 && (head = board.slots[side][slot].getFirst()).next() != null) {
                if ((analyResult = pathPenalty(head)) == -1 || analyResult == -2) {
                    return analyResult;
                }
                total += analyResult;
            }
        }

        // Second pass, over slots 1 to 5 only, with the same mask and non-empty test. A slot that
        // also appears in scanOrder is scored again here by reversePathPenalty.
        for (int slot = 1; slot < 6; slot++) {
            Link head;
            if ((mask & 1 << slot) != 0 && (head = board.slots[side][slot].getFirst()).next() != null) {
                if ((analyResult = reversePathPenalty(head)) == -1 || analyResult == -2) {
                    return analyResult;
                }
                total += analyResult;
            }
        }

        // Third pass, over slots 8 to 15. Each selected path with at least one step is walked node
        // by node, then checked for capture lines, then scored from its marker.
        for (int slot = 8; slot <= 15; slot++) {
            Line line;
            Link head;
            if ((mask & 1 << slot) == 0 || (head = (line = board.slots[side][slot]).getFirst()).next() == null) {
                continue;
            }

            // Walks the pawn path and blocks the squares it crosses
            final int enemy = Indexes.sides[((Spp) head.value).level];
            // pathCount only matters as zero versus non-zero, because the pawn adds at most 1 to
            // total whatever number of edges its walk adds.
            Link cur = head.next();
            int pathCount = 0;
            // The first loop walks the pawn's own-file stretch and stops on a node standing on the
            // enemy's highBound or lowBound rank, or at the end of the path.
            while (cur != null
                    && Geometry.highBound[enemy] != BoardTables.rankOf[((Spp) cur.value).gIndex]
                    && Geometry.lowBound[enemy] != BoardTables.rankOf[((Spp) cur.value).gIndex]) {
                // prev is always the node just before cur, so distance is the number of ranks
                // covered by this single step.
                final Link prev = cur.previous();
                final int distance = Math.abs(BoardTables.rankOf[((Spp) prev.value).gIndex]
                        - BoardTables.rankOf[((Spp) cur.value).gIndex]);
                // A rank jump of more than one square means the pawn passed over intermediate
                // squares. Each is stepped with the per-level offset and checked against
                // occupancy. For example, a distance of 3 checks the two squares between prev and
                // cur.
                if (distance > 1) {
                    // Starts at prev's square and moves one offset per step, so it visits exactly
                    // distance - 1 intermediate squares and never cur's own square.
                    int square = ((Spp) prev.value).gIndex;
                    for (int step = 1; step < distance; step++) {
                        square += Geometry.offset1m1[((Spp) cur.value).level];
                        if ((occupiedMask & 1L << square) != 0L) {
                            if ((analyResult = placeCost(prev, cur, square, prev, prev)) == -1 || analyResult == -2) {
                                return analyResult;
                            }
                            pathCount += analyResult;
                        }
                    }
                }
                // The last node of the path is skipped, so its square is never checked here. Only
                // squares that the path stands on and then leaves are tested against occupancy.
                if (cur.next() != null) {
                    final int square = ((Spp) cur.value).gIndex;
                    if ((occupiedMask & 1L << square) != 0L) {
                        if ((analyResult = placeCost(prev, cur, square, prev, prev)) == -1 || analyResult == -2) {
                            return analyResult;
                        }
                        pathCount += analyResult;
                    }
                }
                cur = cur.next();
            }
            // Continues from the node where the first loop stopped. Each remaining node is matched
            // against the enemy slot bound to its square by sideOf.
            while (cur != null) {
                final Line opposing = board.slots[enemy][RuleSet.squares.sideOf[((Spp) cur.value).gIndex]];
                if (opposing.getPartner() != ((Spp) cur.value).fIndex
                        || ((Spp) opposing.getSecond().value).gIndex != ((Spp) cur.value).gIndex) {
                    // The route edge is skipped only when the opposing line is already tied to
                    // this node: its partner equals the node's fIndex and its second node stands
                    // on the same square.
                    if ((analyResult = routeCost(cur.previous(), cur, opposing, config.col, true)) == -1
                            || analyResult == -2) {
                        return analyResult;
                    }
                    pathCount += analyResult;
                }
                if (cur.next() != null) {
                    final int square = ((Spp) cur.value).gIndex;
                    if ((occupiedMask & 1L << square) != 0L) {
                        final Link prev = cur.previous();
                        if ((analyResult = placeCost(prev, cur, square, prev, prev)) == -1 || analyResult == -2) {
                            return analyResult;
                        }
                        pathCount += analyResult;
                    }
                    // A node of kind 2 ends the walk, but only after its own occupancy check.
                    // Nodes after it are neither routed nor checked.
                    if (((Spp) cur.value).kind == 2) {
                        break;
                    }
                }
                cur = cur.next();
            }
            // A pawn whose walk added edges counts 1 toward total, and one that added none counts
            // 0. The individual edge counts are dropped.
            total += pathCount == 0 ? 0 : 1;

            // When the line's low value equals its slot, the marker-based checks below are
            // skipped; only the same-file, highBound-rank, empty-cell case is checked.
            if (line.getLow() == slot) {
                if (BoardTables.fileOf[((Spp) line.getFirst().value).gIndex]
                        == BoardTables.fileOf[((Spp) line.getSecond().value).gIndex]
                        && BoardTables.rankOf[((Spp) line.getSecond().value).gIndex]
                        == Geometry.highBound[Indexes.sides[side]]
                        && board.state.cells.getCell(side, slot).size() == 0) {
                    if ((analyResult = captureLineCost(line)) == -1 || analyResult == -2) {
                        return analyResult;
                    }
                    total += analyResult;
                }
                continue;
            }

            // Used both by the file test below and as the start node handed to pathPenalty or
            // reversePathPenalty at the end of this slot's handling.
            final Link marker = line.marker;
            // The marker's predecessor being on file slot - 8 triggers the capture line check;
            // slots 8 to 15 map to files 0 to 7.
            if (BoardTables.fileOf[((Spp) marker.previous().value).gIndex] == slot - 8) {
                if ((analyResult = captureLineCost(line)) == -1 || analyResult == -2) {
                    return analyResult;
                }
                total += analyResult;
            }

            // Only runs when the line's partner is a pawn slot (8 or above) and the marker is not
            // the last node. The edge goes from the node before the marker to the head of the
            // enemy pawn slot on the file of the node two steps before the marker.
            if (line.getPartner() >= 8 && marker.next() != null) {
                // Capture of a pawn that has just passed on its file
                final int pawnSide = ((Spp) line.getFirst().value).level;
                final int pieceIndex = ((Spp) line.getFirst().value).fIndex;
                int captureResult = 0;
                final Link before = line.marker.previous();
                // hIndex of 8 or more on the node before the marker names an enemy pawn slot,
                // which is read here as the capturer.
                if (((Spp) before.value).hIndex >= 8) {
                    final int other = Indexes.sides[pawnSide];
                    final Line capturer = board.slots[other][((Spp) before.value).hIndex];
                    // first == second means the capturer's path has no moves. Only then is the
                    // earlier node's file used to find the pawn slot to link.
                    if (capturer.getFirst() == capturer.getSecond()) {
                        final Spp earlier = (Spp) before.previous().value;
                        final int pawnSlot = BoardTables.fileOf[earlier.gIndex] + 8;
                        final Cell cell = board.state.cells.getCell(other, pawnSlot);
                        // The edge is considered only when the first state entry of that enemy
                        // pawn cell has a vMt equal to this line's piece index.
                        if (cell.getList().next() != null
                                && ((PssState) cell.getList().next().value).vMt == pieceIndex) {
                            // The limit is one rank short of the line's last node, stepping back
                            // by offset1m1[other]. White (pawnSide 0) needs a node at or below it,
                            // and black needs one at or above it.
                            final int limit = BoardTables.rankOf[((Spp) line.getSecond().value).gIndex]
                                    - Geometry.offset1m1[other];
                            // Walks back from before the marker looking for a node past the limit
                            // rank in this side's direction; any earlier capture node (hIndex !=
                            // -1) stops the search without an edge.
                            for (Link scan = before.previous(); scan != null; scan = scan.previous()) {
                                if (pawnSide == 0 && BoardTables.rankOf[((Spp) scan.value).gIndex] <= limit
                                        || pawnSide == 1 && BoardTables.rankOf[((Spp) scan.value).gIndex] >= limit) {
                                    final Arc2 from = ((Spp) line.marker.previous().value).forwardArcs;
                                    final Arc2 to = ((Spp) board.slots[other][pawnSlot].getFirst().value).backwardArcs;
                                    // Flag 16 marks this capture link, unlike the 4 and 8 flags
                                    // used by the routing methods.
                                    captureResult = gridInfo.addEdge(from, to, 1, config.col, 16, null);
                                    break;
                                }
                                if (((Spp) scan.value).hIndex != -1) {
                                    break;
                                }
                            }
                        }
                    }
                }
                // captureResult stays 0 whenever any of the nested conditions fails, so the total
                // is unchanged in those cases.
                if (captureResult == -1 || captureResult == -2) {
                    return captureResult;
                }
                total += captureResult;
            }

            // The generator for the line's piece type picks the scoring. Level 5 scores from the
            // marker with pathPenalty, and every other level uses reversePathPenalty, which also
            // adds crossing edges.
            final AttackPosition generator = board.generators[side].cells[Encoding.pieceTypes[line.getLow()]];
            if (generator.piece.level == 5) {
                analyResult = pathPenalty(marker);
            } else {
                analyResult = reversePathPenalty(marker);
            }
            if (analyResult == -1 || analyResult == -2) {
                return analyResult;
            }
            total += analyResult;
        }

        // Processes the queued route requests, swapping the pools each round
        while (searchState.poolIndex >= 0) {
            // After the swap, firstPool holds the requests gathered so far and secondPool is free
            // for new ones. The loop ends once a round finishes with poolIndex still at -1.
            final PendingEntry[] swap = searchState.firstPool;
            searchState.firstPool = searchState.secondPool;
            searchState.secondPool = swap;
            searchState.lastIndex = searchState.poolIndex;
            searchState.poolIndex = -1;
            // lastIndex is the highest filled position in the pool just swapped in, so positions 0
            // to lastIndex inclusive are each processed once.
            for (int index = 0; index <= searchState.lastIndex; index++) {
                final PendingEntry entry = searchState.firstPool[index];
                // The chain end's level and fIndex pick the line that slotRouteCost routes
                // against. The entry's own flags and threat are passed as the mask and flags
                // arguments.
                final Spp anchor = (Spp) entry.chainEnd.value;
                if ((analyResult = slotRouteCost(entry.pickup, entry.dropoff, board.slots[anchor.level][anchor.fIndex],
                        entry.flags, entry.threat)) == -1 || analyResult == -2) {
                    return analyResult;
                }
                total += analyResult;
            }
        }

        // A countForcing result of -1 or 1 is returned as it is. Any other result lets total
        // decide. For example, total 3 with countForcing 0 gives 1, and total 0 gives 0.
        if ((analyResult = wireBuilder.countForcing()) != -1 && analyResult != 1) {
            if (total == 0) {
                return 0;
            }
            return 1;
        }
        return analyResult;
    }

    /**
     * Adds at most one edge, from an enemy capture to this pawn line. It returns 0 when this line
     * already has a capture node before its marker, when the enemy path of the same fIndex is
     * empty or starts with a capture, or when no suitable own node is found.
     */
    private int captureLineCost(final Line line) {
        final Link marker;
        if ((marker = line.marker) != null) {
            for (Link cur = line.getFirst().next(); cur != marker; cur = cur.next()) {
                if (((Spp) cur.value).hIndex != -1) {
                    return 0;
                }
            }
        }
        final Spp first = (Spp) line.getFirst().value;
        final int pieceIndex = first.fIndex;
        final int side = first.level;
        // The enemy line is the one in the slot with this line's own fIndex on the other side, and
        // the walk starts at its first move, skipping the head node.
        final Link opposing = board.slots[Indexes.sides[side]][pieceIndex].getFirst().next();
        if (opposing == null) {
            return 0;
        }
        if (((Spp) opposing.value).hIndex != -1) {
            return 0;
        }
        // Skips over non-capture nodes to the first node whose hIndex is not -1. The node before
        // it, which made the capture, is the capturer.
        Link scan = opposing.next();
        while (scan != null) {
            if (((Spp) scan.value).hIndex == -1) {
                scan = scan.next();
                continue;
            }
            final Spp capturer = (Spp) scan.previous().value;
            // A capturer standing on the midBound rank links to this line's first node; otherwise
            // it links to the first own node at or past its square in this side's direction.
            if (BoardTables.rankOf[capturer.gIndex] == Geometry.midBound[side]) {
                return gridInfo.addEdge(capturer.backwardArcs, first.backwardArcs, 1, config.col, 16, null);
            }
            for (Link own = line.getFirst().next(); own != marker && own != null; own = own.next()) {
                if (side == 0 && ((Spp) own.value).gIndex >= capturer.gIndex
                        || side == 1 && ((Spp) own.value).gIndex <= capturer.gIndex) {
                    return gridInfo.addEdge(capturer.backwardArcs, ((Spp) own.value).forwardArcs, 1, config.col, 16, null);
                }
            }
            // Only the first capture on the enemy path is examined. If no own node qualifies for
            // it, the method returns 0 without looking at later captures.
            break;
        }
        return 0;
    }

    /**
     * Scores a path from prev onward with nodePenalty. The first step of a slot-0 path also gets a
     * forward route, an occupancy check and a layerCost. It returns 1 when anything was added, 0
     * otherwise, and passes -1 or -2 through.
     */
    private int pathPenalty(Link prev) {
        Link next = prev.next();
        int total = 0;
        int analyResult;
        // When prev has a positive nCount, the pair jumps ahead: prev becomes next.next() and next
        // becomes the node after that. For example, in A(nCount 1)→B→C→D the first pair scored is
        // C→D, and B is never scored as next.
        for (; next != null && (((Spp) prev.value).nCount <= 0 || (next = (prev = next.next()).next()) != null);
                prev = next, next = next.next()) {
            if ((analyResult = nodePenalty(next)) == -1 || analyResult == -2) {
                return analyResult;
            }
            total += analyResult;
            final int side = ((Spp) prev.value).level;
            final Line kingLine = board.slots[side][0];
            // Applies only to the head node of slot 0's path, and only when the low value of slot
            // 0's line is non-zero. The phase of that low value picks a square from
            // Engine.pairTable, and sideOf gives the slot bound to that square.
            if (((Spp) prev.value).fIndex == 0 && prev.previous() == null && kingLine.getLow() != 0) {
                final int kind = Encoding.phaseOf[kingLine.getLow()];
                final int square = Engine.pairTable[side][kind];
                final int slot = RuleSet.squares.sideOf[square];
                if ((analyResult = forwardRouteCost(prev, next, board.slots[side][slot], config.col)) == -1
                        || analyResult == -2) {
                    return analyResult;
                }
                int sum = total + analyResult;
                // The pair square gets an occupancy edge as well, but only if some slot's second
                // node stands on it.
                if ((occupiedMask & 1L << square) != 0L) {
                    if ((analyResult = placeCost(prev, next, square, null, null)) == -1 || analyResult == -2) {
                        return analyResult;
                    }
                    sum += analyResult;
                }
                // Only -1 is tested here, because layerCost returns the regionCost and addEdge
                // results through edgeCost with only -1 singled out.
                if ((analyResult = layerCost(kind, side)) == -1) {
                    return analyResult;
                }
                total = sum + analyResult;
            }
        }
        if (total == 0) {
            return 0;
        }
        return 1;
    }

    /**
     * Kind 1 adds nothing. For any other kind the enemy's capacity masks are refreshed before
     * edgeCost reads them, so this call order is required.
     */
    private int layerCost(final int kind, final int side) {
        if (kind != 1) {
            final int enemy = Indexes.sides[side];
            capacityMap.update(enemy);
            return edgeCost(side, enemy, kind);
        }
        return 0;
    }

    /**
     * Returns 1 when any edge was added, 0 otherwise, or -1. Kind 4 uses the enemy masks at index
     * 1 and 2, kind 2 uses index 6, and every kind reaching here then handles the union of
     * masks[4] and captureMasks.
     */
    private int edgeCost(final int side, final int enemy, final int kind) {
        int result = 0;
        final Line kingLine = board.slots[side][0];
        final Link first = kingLine.getFirst().next();
        int analyResult;
        // first is slot 0's first move. first == second means that path is exactly one step long,
        // and in that case bucket 1 is passed to regionCost instead of 0.
        if (kind == 4) {
            final int mask1;
            if ((mask1 = capacityMap.masks[enemy][1]) != 0) {
                final boolean allowed;
                // The mask-1 region applies for a one-step path, or when the path ends on square
                // 15 at depth 2 or on square 7 at depth 3.
                if (first == kingLine.getSecond()) {
                    allowed = true;
                } else if (((Spp) kingLine.getSecond().value).gIndex == 15 && kingLine.depth == 2) {
                    allowed = true;
                } else {
                    allowed = ((Spp) kingLine.getSecond().value).gIndex == 7 && kingLine.depth == 3;
                }
                if (allowed) {
                    if ((analyResult = regionCost(enemy, mask1, first == kingLine.getSecond() ? 1 : 0)) == -1) {
                        return analyResult;
                    }
                    result = analyResult;
                }
            }
            final int mask2;
            // The mask-2 region applies for a one-step path, or for a two-step path whose first
            // move has sppCount 1 and ends on this side's lowBound rank.
            if ((mask2 = capacityMap.masks[enemy][2]) != 0 && (first == kingLine.getSecond()
                    || first.next() == kingLine.getSecond() && ((Spp) first.value).sppCount == 1
                    && BoardTables.rankOf[((Spp) kingLine.getSecond().value).gIndex] == Geometry.lowBound[side])) {
                if ((analyResult = regionCost(enemy, mask2, first == kingLine.getSecond() ? 1 : 0)) == -1) {
                    return analyResult;
                }
                result += analyResult;
            }
        } else {
            // Kinds other than 2 and 4 add nothing in this branch; they reach only the shared
            // union step below.
            final int mask6;
            if (kind == 2 && (mask6 = capacityMap.masks[enemy][6]) != 0 && (first == kingLine.getSecond()
                    || first.next() == kingLine.getSecond() && ((Spp) first.value).sppCount == 1
                    && BoardTables.rankOf[((Spp) kingLine.getSecond().value).gIndex] == Geometry.lowBound[side])) {
                if ((analyResult = regionCost(enemy, mask6, first == kingLine.getSecond() ? 1 : 0)) == -1) {
                    return analyResult;
                }
                result = analyResult;
            }
        }

        final int combinedMask;
        // For each enemy pawn slot set in the union, adds an edge from slot 0's head to the node
        // before that pawn's marker, with flag 4 and the full colour set.
        if ((combinedMask = capacityMap.masks[enemy][4] | capacityMap.captureMasks[enemy]) != 0) {
            for (int slot = 8; slot <= 15; slot++) {
                if ((combinedMask & 1 << slot) != 0) {
                    final Link before = board.slots[enemy][slot].marker.previous();
                    if ((analyResult = gridInfo.addEdge(((Spp) kingLine.getFirst().value).backwardArcs,
                            ((Spp) before.value).forwardArcs, 1, config.col, 4, null)) == -1) {
                        return analyResult;
                    }
                    result += analyResult;
                }
            }
        }
        if (result == 0) {
            return 0;
        }
        return 1;
    }

    /**
     * Links each masked pawn slot of side whose marker has a successor to the head of the other
     * side's slot 0, with colours narrowed to TABLE_LOW[enemy][bucket]. Unlike the other cost
     * methods it returns the raw sum of addEdge results, not 0 or 1.
     */
    private int regionCost(final int side, final int mask, final int bucket) {
        final int enemy = Indexes.sideOf(side);
        int result = 0;
        for (int slot = 8; slot <= 15; slot++) {
            Link marker;
            if ((mask & 1 << slot) != 0 && (marker = board.slots[side][slot].marker).next() != null) {
                final int colours = config.col & Tables.TABLE_LOW[enemy][bucket];
                final int addResult;
                if ((addResult = gridInfo.addEdge(((Spp) marker.value).backwardArcs,
                        ((Spp) board.slots[enemy][0].getFirst().value).backwardArcs, 1, colours, 4, null)) == -1) {
                    return addResult;
                }
                result += addResult;
            }
        }
        return result;
    }

    /**
     * Walks pairs the same way as pathPenalty, including the skip after a positive nCount. Each
     * pair gets nodePenalty for next, then crossingPairCost. The count passed along is fixed from
     * the start node's side.
     */
    private int reversePathPenalty(final Link start) {
        Link prev = start;
        Link next = start.next();
        final int count = board.counts[((Spp) prev.value).level];
        int total = 0;
        int analyResult;
        for (; next != null && (((Spp) prev.value).nCount <= 0 || (next = (prev = next.next()).next()) != null);
                prev = next, next = next.next()) {
            if ((analyResult = nodePenalty(next)) == -1 || analyResult == -2) {
                return analyResult;
            }
            final int sum = total + analyResult;
            if ((analyResult = crossingPairCost(prev, next, count)) == -1 || analyResult == -2) {
                return analyResult;
            }
            total = sum + analyResult;
        }
        if (total == 0) {
            return 0;
        }
        return 1;
    }

    /**
     * Scores a single node. If the node's square is bound to a slot, it adds a route edge from
     * that slot's line, adds the castling-partner checks for own squares, and finally adds an
     * occupancy check. It returns 1 when any edge was added and 0 otherwise.
     */
    private int nodePenalty(final Link link) {
        final Spp node = (Spp) link.value;
        final int side = node.level;
        final int enemy = Indexes.sides[side];
        // sideOf maps a square to a slot index, or -1 when no slot is bound there. With -1 only
        // the occupancy check at the end runs.
        final int slot = RuleSet.squares.sideOf[node.gIndex];
        int total = 0;
        final int square = node.gIndex;
        int analyResult;
        if (slot != -1) {
            // The square's colour equal to the node's side selects an own-side slot line. Any
            // other value selects the enemy slot of the same index.
            if (side == RuleSet.squares.colorAt[node.gIndex]) {
                final Line line = board.slots[side][slot];
                int low;
                // Castling moves of rook and king need no route edge
                if (slot != node.fIndex && ((low = line.getLow()) != 24 || node.fIndex != 2
                        || BoardTables.rankOf[square] != Geometry.lowBound[side]
                        || BoardTables.fileOf[square] != 4) && (low != 25 || node.fIndex != 3
                        || BoardTables.rankOf[square] != Geometry.lowBound[side]
                        || BoardTables.fileOf[square] != 4) && (low != 30 || node.fIndex != 0
                        || BoardTables.rankOf[square] != Geometry.lowBound[side]
                        || BoardTables.fileOf[square] != 0) && (low != 31 || node.fIndex != 0
                        || BoardTables.rankOf[square] != Geometry.lowBound[side]
                        || BoardTables.fileOf[square] != 7)) {
                    if ((analyResult = routeCost(null, link, line, config.col, true)) == -1 || analyResult == -2) {
                        return analyResult;
                    }
                    total = analyResult;
                }
                // The next two blocks only fire for the third node of a path, that is, a node with
                // exactly two predecessors.
                final int pieceIndex = node.fIndex;
                final int kingKind = initialKinds[side];
                // Engine.typeOf of initialKinds gives the slot index of the partner piece. The
                // test applies when this node is that piece landing on rookSquares for the cached
                // kind.
                if (Engine.typeOf[kingKind] == pieceIndex && link.previous() != null
                        && link.previous().previous() != null && link.previous().previous().previous() == null) {
                    final Line kingLine = board.slots[side][0];
                    if (node.gIndex == Engine.rookSquares[side][kingKind]) {
                        if (kingLine.getFirst().next() == kingLine.getSecond()) {
                            // The same iffMax threshold appears throughout the class. With a
                            // one-step slot-0 path, a node at the threshold cannot be ordered, so
                            // the call either fails with -1 or records a requirement of 2 and
                            // returns -2.
                            if (node.iffMax >= 2147483547) {
                                if (board.counts[side] < 2) {
                                    return -1;
                                }
                                reporter.board.getRecords().record(side, 0, false, 2);
                                return -2;
                            }
                        } else {
                            // The colours come from the bucket of the node's own iffMax. The edge
                            // goes from slot 0's first move to this node with flag 8 and layer
                            // value 2.
                            final int colours = Tables.TABLE_LOW[side][ruleTable.pickBucket(side, node.iffMax)] & config.col;
                            if ((analyResult = gridInfo.addEdge(((Spp) kingLine.getFirst().next().value).backwardArcs,
                                    node.forwardArcs, 2, colours, 8, null)) == -1 || analyResult == -2) {
                                return analyResult;
                            }
                        }
                    }
                }
                // Mirror of the block above: slot 0 itself reaching kingSquares, checked against
                // the partner slot given by typeOf. The -1/-2 path additionally requires that the
                // partner line has no partner.
                if (pieceIndex == 0 && Engine.typeOf[kingKind] > 0
                        && node.gIndex == Engine.kingSquares[side][Engine.typeOf[kingKind]] && link.previous() != null
                        && link.previous().previous() != null && link.previous().previous().previous() == null) {
                    final Line rookLine = board.slots[side][Engine.typeOf[kingKind]];
                    if (rookLine.getFirst().next() == rookLine.getSecond()) {
                        // Example: counts[side] of 1 returns -1. Counts of 2 or more records
                        // (side, partner slot, false, 2) and returns -2.
                        if (node.iffMax >= 2147483547 && rookLine.getPartner() < 0) {
                            if (board.counts[side] < 2) {
                                return -1;
                            }
                            reporter.board.getRecords().record(side, Engine.typeOf[kingKind], false, 2);
                            return -2;
                        }
                    } else {
                        final int colours = Tables.TABLE_LOW[side][ruleTable.pickBucket(side, node.iffMax)] & config.col;
                        if ((analyResult = gridInfo.addEdge(((Spp) rookLine.getFirst().next().value).backwardArcs,
                                node.forwardArcs, 2, colours, 8, null)) == -1 || analyResult == -2) {
                            return analyResult;
                        }
                    }
                }
            } else {
                // For an enemy-coloured square, the route edge is skipped only when that enemy
                // line is already partnered with this node's fIndex and ends on this square.
                final Line line = board.slots[enemy][slot];
                if (line.getPartner() != node.fIndex || ((Spp) line.getSecond().value).gIndex != node.gIndex) {
                    if ((analyResult = routeCost(null, link, line, config.col, true)) == -1 || analyResult == -2) {
                        return analyResult;
                    }
                    total = analyResult;
                }
            }
        }
        // The last node of a path is excluded here, as in the pawn walk; only squares the path
        // leaves again are tested against occupancy.
        if (link.next() != null && (occupiedMask & 1L << square) != 0L) {
            if ((analyResult = placeCost(link.previous(), link, square, null, null)) == -1 || analyResult == -2) {
                return analyResult;
            }
            total += analyResult;
        }
        if (total == 0) {
            return 0;
        }
        return 1;
    }

    /**
     * Adds edges for one step prev→next. It routes every slot whose square lies in the reach masks
     * of either end, resolves rising iffMax buckets with pairRegionCost, and calls placeCost for
     * each pierced square. It returns 1 when anything was added, 0 otherwise, or -1/-2.
     */
    private int crossingPairCost(final Link prev, final Link next, final int count) {
        int total = 0;
        final Spp from = (Spp) prev.value;
        // Union of the three ats2 levels of the start node. If it is empty, the bucket loop and
        // the two special checks are skipped, and only the to square is placed.
        final long pierced = from.ats2.levels[0].value | from.ats2.levels[1].value | from.ats2.levels[2].value;
        final int side = from.level;
        final Spp to = (Spp) next.value;
        final int toBucket = ruleTable.pickBucket(side, to.iffMax);
        int analyResult;
        if (pierced != 0L) {
            final int enemy = Indexes.sides[from.level];
            long ownDone = 0L;
            long enemyDone = 0L;
            // Buckets run downward from lookupIndex(count) to 0. ownDone and enemyDone make sure
            // each square is routed only once, at the highest bucket that reaches it.
            for (int bucket = Classifier.lookupIndex(count); bucket >= 0; bucket--) {
                final long reach = BoardTables.neighborMasks[from.gIndex] & from.ats0.levels[bucket].value;
                // Own-side squares both neighbouring from and within its ats0 level. The slot
                // equal to to.fIndex, the moving piece itself, is skipped below.
                final long own = reach & RuleSet.squares.sideMasks[side] & ~ownDone;
                final long other = reach & RuleSet.squares.sideMasks[enemy] & ~enemyDone;
                if (own != 0L) {
                    for (int slot = 0; slot <= 15; slot++) {
                        if (slot != to.fIndex && (own & 1L << RuleSet.squares.allPaths[side][slot]) != 0L) {
                            if ((analyResult = forwardRouteCost(prev, next, board.slots[side][slot],
                                    Tables.TABLE_LOW[side][bucket])) == -1 || analyResult == -2) {
                                return analyResult;
                            }
                            total += analyResult;
                        }
                    }
                    ownDone |= own;
                }
                if (other != 0L) {
                    for (int slot = 0; slot <= 15; slot++) {
                        if ((other & 1L << RuleSet.squares.allPaths[enemy][slot]) != 0L) {
                            if ((analyResult = forwardRouteCost(prev, next, board.slots[enemy][slot],
                                    Tables.TABLE_LOW[side][bucket])) == -1 || analyResult == -2) {
                                return analyResult;
                            }
                            total += analyResult;
                        }
                    }
                    enemyDone |= other;
                }
                // Squares reached by the destination node's ats1 level get a routeCost with no
                // prev node, so routeCost uses the fixed threshold as fromMax.
                final long toReach = to.ats1.levels[bucket].value;
                final long ownTo = toReach & RuleSet.squares.sideMasks[side] & ~ownDone;
                long otherPending = toReach & RuleSet.squares.sideMasks[enemy] & ~enemyDone;
                if (ownTo != 0L) {
                    for (int slot = 0; slot <= 15; slot++) {
                        if (slot != to.fIndex && (ownTo & 1L << RuleSet.squares.allPaths[side][slot]) != 0L) {
                            if ((analyResult = routeCost(null, next, board.slots[side][slot],
                                    Tables.TABLE_LOW[side][bucket], true)) == -1 || analyResult == -2) {
                                return analyResult;
                            }
                            total += analyResult;
                        }
                    }
                    ownDone |= ownTo;
                }
                if (otherPending != 0L) {
                    for (int slot = 0; slot <= 15; slot++) {
                        if ((otherPending & 1L << RuleSet.squares.allPaths[enemy][slot]) != 0L) {
                            if ((analyResult = routeCost(null, next, board.slots[enemy][slot],
                                    Tables.TABLE_LOW[side][bucket], true)) == -1 || analyResult == -2) {
                                return analyResult;
                            }
                            total += analyResult;
                        }
                    }
                    enemyDone |= otherPending;
                    otherPending = 0L;
                }
                // The from node's ats2 level is routed only for buckets at or below the
                // destination bucket. otherPending was cleared just before, so the enemy loop
                // below only fires when it was set here.
                if (bucket <= toBucket) {
                    final long fromReach = from.ats2.levels[bucket].value;
                    final long ownFrom = fromReach & RuleSet.squares.sideMasks[side] & ~ownDone;
                    otherPending = fromReach & RuleSet.squares.sideMasks[enemy] & ~enemyDone;
                    if (ownFrom != 0L) {
                        for (int slot = 0; slot <= 15; slot++) {
                            if (slot != to.fIndex
                                    && (ownFrom & 1L << RuleSet.squares.allPaths[side][slot]) != 0L) {
                                if ((analyResult = routeCost(prev, next, board.slots[side][slot],
                                        Tables.TABLE_LOW[side][bucket], true)) == -1 || analyResult == -2) {
                                    return analyResult;
                                }
                                total += analyResult;
                            }
                        }
                        ownDone |= ownFrom;
                    }
                }
                if (otherPending != 0L) {
                    for (int slot = 0; slot <= 15; slot++) {
                        if ((otherPending & 1L << RuleSet.squares.allPaths[enemy][slot]) != 0L) {
                            if ((analyResult = routeCost(prev, next, board.slots[enemy][slot],
                                    Tables.TABLE_LOW[side][bucket], true)) == -1 || analyResult == -2) {
                                return analyResult;
                            }
                            total += analyResult;
                        }
                    }
                    enemyDone |= otherPending;
                }
            }
            // The partner-slot via check and the crossing check run only when some square was
            // pierced. Their edge counts are not added to total.
            if (Engine.typeOf[initialKinds[side]] == from.fIndex
                    && ((analyResult = pairViaCost(prev, next)) == -1 || analyResult == -2)) {
                return analyResult;
            }
            if (from.fIndex == 1 && prev.previous() == null && initialKinds[side] == 4
                    && ((analyResult = crossingCost(prev, next)) == -1 || analyResult == -2)) {
                return analyResult;
            }
        }

        // When the bucket rises from from to to, the walk goes back from next.previous(). The
        // first node above fromBucket becomes lowLink and is scored at bucket 1. The first node at
        // the iffMax threshold becomes highLink, is scored at bucket 2, and stops the walk.
        final int fromBucket = ruleTable.pickBucket(side, from.iffMax);
        Link lowLink = null;
        Link highLink = null;
        if (fromBucket < toBucket) {
            Link scan = next.previous();
            // A target bucket of 1 needs only the nearest earlier node with non-zero iffMax, and
            // that node becomes lowLink.
            if (toBucket != 1) {
                boolean found = false;
                while (true) {
                    if (ruleTable.pickBucket(side, ((Spp) scan.value).iffMax) <= fromBucket) {
                        scan = scan.previous();
                        continue;
                    }
                    if (((Spp) scan.value).iffMax >= 2147483547) {
                        highLink = scan;
                        if ((analyResult = pairRegionCost(scan, next, 2)) == -1 || analyResult == -2) {
                            return analyResult;
                        }
                        total += analyResult;
                        break;
                    }
                    if (!found) {
                        lowLink = scan;
                        if ((analyResult = pairRegionCost(scan, next, 1)) == -1 || analyResult == -2) {
                            return analyResult;
                        }
                        total += analyResult;
                        found = true;
                    }
                    scan = scan.previous();
                }
            } else {
                while (((Spp) scan.value).iffMax == 0) {
                    scan = scan.previous();
                }
                lowLink = scan;
                if ((analyResult = pairRegionCost(scan, next, 1)) == -1 || analyResult == -2) {
                    return analyResult;
                }
                total += analyResult;
            }
        }

        // lowLink and highLink are passed on so that placeCost can reuse them instead of repeating
        // the walk back.
        if (pierced == 0L) {
            if ((analyResult = placeCost(prev, next, to.gIndex, lowLink, highLink)) == -1 || analyResult == -2) {
                return analyResult;
            }
            total += analyResult;
        } else {
            // Each set bit of pierced plus the to square is placed once, from the lowest to the
            // highest set bit. For example, bits 3 and 10 give placeCost on 3 and then 10, and
            // squares 4 to 9 are skipped by the bit test.
            final long squares = pierced | 1L << to.gIndex;
            final int highIndex = BoardTables.highestBit(squares);
            for (int square = BoardTables.lowestBit(squares); square <= highIndex; square++) {
                if ((squares & 1L << square) != 0L) {
                    if ((analyResult = placeCost(prev, next, square, lowLink, highLink)) == -1 || analyResult == -2) {
                        return analyResult;
                    }
                    total += analyResult;
                }
            }
        }
        if (total == 0) {
            return 0;
        }
        return 1;
    }

    /**
     * Two fixed square groups per side: a corner square and a target pair. When the level-0 ats2
     * reach of from covers the corner and either reaches a target or the step ends on one, an edge
     * is added from slot 10 (then slot 11) to slot 0's head. It returns 0, or -1 when addEdge
     * fails.
     */
    private int crossingCost(final Link prev, final Link next) {
        final Spp from = (Spp) prev.value;
        final int side = from.level;
        final int square = ((Spp) next.value).gIndex;
        final MutableLong reach = from.ats2.levels[0];
        final int corner = side == 0 ? 17 : 22;
        final int[] targets = side == 0 ? new int[]{18, 26} : new int[]{21, 29};
        // Side 0 uses corner 17 with targets 18 and 26, and side 1 uses 22 with 21 and 29. The
        // second check below repeats this with the next group.
        if ((reach.value & 1L << corner) != 0L && ((reach.value & (1L << targets[0] | 1L << targets[1])) != 0L
                || square == targets[0] || square == targets[1])) {
            final Line kingLine = board.slots[side][0];
            final Arc2 arc;
            if ((arc = findArc(board.slots[side][10])).index != -1) {
                final int colours = config.col & Tables.TABLE_LOW[side][0];
                final int addResult;
                if ((addResult = gridInfo.addEdge(arc, ((Spp) kingLine.getFirst().value).backwardArcs, 2, colours, 8,
                        from.backwardArcs)) == -1) {
                    return addResult;
                }
            }
        }
        // Same test for the second group, anchored on slot 11 instead of slot 10. Both groups can
        // add an edge in the same call.
        final int farCorner = side == 0 ? 25 : 30;
        final int[] farTargets = side == 0 ? new int[]{26, 34} : new int[]{29, 37};
        if ((reach.value & 1L << farCorner) != 0L && ((reach.value & (1L << farTargets[0] | 1L << farTargets[1])) != 0L
                || square == farTargets[0] || square == farTargets[1])) {
            final Line kingLine = board.slots[side][0];
            final Arc2 arc;
            if ((arc = findArc(board.slots[side][11])).index != -1) {
                final int colours = config.col & Tables.TABLE_LOW[side][0];
                final int addResult;
                if ((addResult = gridInfo.addEdge(arc, ((Spp) kingLine.getFirst().value).backwardArcs, 2, colours, 8,
                        from.backwardArcs)) == -1) {
                    return addResult;
                }
            }
        }
        return 0;
    }

    /**
     * For a line without moves that has a partner, returns the backward arcs of the partner path
     * node whose hIndex equals this line's fIndex. In every other case, including no matching
     * node, it returns the backward arcs of the line's own head.
     */
    private Arc2 findArc(final Line line) {
        if (line.getFirst() == line.getSecond() && line.getPartner() >= 0) {
            final Spp first = (Spp) line.getFirst().value;
            for (Link cur = board.slots[Indexes.sides[first.level]][line.getPartner()].getFirst().next(); cur != null;
                    cur = cur.next()) {
                if (((Spp) cur.value).hIndex == ((Spp) line.getFirst().value).fIndex) {
                    return ((Spp) cur.value).backwardArcs;
                }
            }
        }
        return ((Spp) line.getFirst().value).backwardArcs;
    }

    /**
     * Routes every own or enemy slot whose square is in from's ats2 reach at the given bucket,
     * with useNext false so that routeCost asks for an exchange check. It returns the raw sum, and
     * the via check runs only when own squares were hit.
     */
    private int pairRegionCost(final Link prev, final Link next, final int bucket) {
        int total = 0;
        final Spp from = (Spp) prev.value;
        final int side = from.level;
        final int enemy = Indexes.sides[side];
        final long reach = from.ats2.levels[bucket].value;
        final long own = reach & RuleSet.squares.sideMasks[side];
        final long other = reach & RuleSet.squares.sideMasks[enemy];
        int analyResult;
        if (own != 0L) {
            final int pieceIndex = ((Spp) next.value).fIndex;
            for (int slot = 0; slot <= 15; slot++) {
                if (slot != pieceIndex && (own & 1L << RuleSet.squares.allPaths[side][slot]) != 0L) {
                    if ((analyResult = routeCost(prev, next, board.slots[side][slot], Tables.TABLE_LOW[side][bucket],
                            false)) == -1 || analyResult == -2) {
                        return analyResult;
                    }
                    total += analyResult;
                }
            }
            if (Engine.typeOf[initialKinds[side]] == from.fIndex
                    && ((analyResult = pairViaCost(prev, next)) == -1 || analyResult == -2)) {
                return analyResult;
            }
        }
        if (other != 0L) {
            for (int slot = 0; slot <= 15; slot++) {
                if ((other & 1L << RuleSet.squares.allPaths[enemy][slot]) != 0L) {
                    if ((analyResult = routeCost(prev, next, board.slots[enemy][slot], Tables.TABLE_LOW[side][bucket],
                            false)) == -1 || analyResult == -2) {
                        return analyResult;
                    }
                    total += analyResult;
                }
            }
        }
        return total;
    }

    /**
     * Applies only when from is the second node of the typeOf partner's path. It returns 0 or a
     * failure code and never reports the number of edges it adds.
     */
    private int pairViaCost(final Link prev, final Link next) {
        final Spp from = (Spp) prev.value;
        final int side = from.level;
        final Spp to = (Spp) next.value;
        if (Engine.typeOf[initialKinds[side]] == from.fIndex && prev.previous() != null
                && prev.previous().previous() == null) {
            final Line kingLine = board.slots[side][0];
            // Tests whether from reaches slot 0's first move square at the bucket of to's iffMax.
            // Only then is slot 0's path compared or linked.
            if ((from.ats2.levels[ruleTable.pickBucket(side, to.iffMax)].value
                    & 1L << ((Spp) kingLine.getFirst().next().value).gIndex) != 0L) {
                if (kingLine.getFirst().next() == kingLine.getSecond()) {
                    if (to.iffMax >= 2147483547) {
                        if (board.counts[side] < 2) {
                            return -1;
                        }
                        reporter.board.getRecords().record(side, 0, false, 2);
                        return -2;
                    }
                } else {
                    final int colours = Tables.TABLE_LOW[side][ruleTable.pickBucket(side, to.iffMax)] & config.col;
                    final int addResult;
                    if ((addResult = gridInfo.addEdge(((Spp) kingLine.getFirst().next().value).backwardArcs,
                            to.forwardArcs, 2, colours, 8, null)) == -1 || addResult == -2) {
                        return addResult;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Adds one routing edge from the head chosen by planStart to next, plus an optional collision
     * edge. useNext selects evaluateRecapture, and otherwise evaluateExchange is used when prev
     * exists.
     */
    private int routeCost(final Link prev, final Link next, final Line line, final int colours,
                          final boolean useNext) {
        final int side;
        // Same-level lines that match isTurnViolation get no edge at all.
        if ((side = ((Spp) next.value).level) == ((Spp) line.getFirst().value).level && isTurnViolation(next, line)) {
            return 0;
        }
        int analyResult;
        // planStart returns 1 when an edge should be built. A 0, -1 or -2 from it is returned as
        // it is.
        if ((analyResult = planStart(prev == null ? null : (Spp) prev.value, next, line, colours)) != 1) {
            return analyResult;
        }
        // Layer value 2 when next and the head belong to the same level, and 1 otherwise. The same
        // rule decides the layers of the collision edge.
        final int sameSide = side == ((Spp) scratch.head.value).level ? 2 : 1;
        // With no prev, the fixed threshold stands in as the starting iffMax passed to lookupMin.
        // The resulting bucket is intersected with config.col and with the mask planStart stored.
        final int fromMax = prev == null ? 2147483547 : ((Spp) prev.value).iffMax;
        final int destSet = Tables.TABLE_LOW[side][ruleTable.lookupMin(side, fromMax, ((Spp) next.value).iffMax)]
                & config.col & scratch.mask;
        if ((analyResult = gridInfo.addEdge(((Spp) scratch.head.value).backwardArcs, ((Spp) next.value).forwardArcs,
                sameSide, destSet, 8 | scratch.flags, null)) != -1 && analyResult != -2) {
            int total = analyResult;
            // A collision edge is anchored on the head's backward arcs. Its result is added to
            // total before the 0/1 collapse.
            if (parameters.analyzeCollisionDetectorEnabled) {
                EdgeSnapshot entry = null;
                if (useNext) {
                    entry = collisionChecker.evaluateRecapture(next, scratch.head, scratch.track, destSet, scratch.flags);
                } else if (prev != null) {
                    entry = collisionChecker.evaluateExchange(prev, (Spp) next.value, scratch.head, scratch.track,
                            destSet);
                }
                if (entry != null) {
                    if (entry == MoveGenerator.RETRY) {
                        return -1;
                    }
                    if (entry == MoveGenerator.FAIL) {
                        return -2;
                    }
                    final int layers = entry.from.owner.level == entry.to.owner.level ? 2 : 1;
                    if ((analyResult = gridInfo.addEdge(entry.from, entry.to, layers, entry.graphIds, 8 | scratch.flags,
                            ((Spp) scratch.head.value).backwardArcs)) == -1 || analyResult == -2) {
                        return analyResult;
                    }
                    total += analyResult;
                }
            }
            if (total == 0) {
                return 0;
            }
            return 1;
        }
        return analyResult;
    }

    /**
     * Like routeCost, but the side and bucket come from prev, and the edge ends on prev's backward
     * arcs instead of next's forward arcs. The recapture check is made on prev.next().
     */
    private int forwardRouteCost(final Link prev, final Link next, final Line line, final int colours) {
        final int side;
        if ((side = ((Spp) prev.value).level) == ((Spp) line.getFirst().value).level && isTurnViolation(next, line)) {
            return 0;
        }
        int analyResult;
        if ((analyResult = planStart((Spp) prev.value, next, line, colours)) != 1) {
            return analyResult;
        }
        // head is read from scratch right after planStart wrote it, before any other call that
        // could change scratch.
        final Spp head = (Spp) scratch.head.value;
        final int sameSide = side == ((Spp) scratch.head.value).level ? 2 : 1;
        final int destSet = Tables.TABLE_LOW[side][ruleTable.pickBucket(side, ((Spp) prev.value).iffMax)]
                & config.col & scratch.mask;
        if ((analyResult = gridInfo.addEdge(head.backwardArcs, ((Spp) prev.value).backwardArcs, sameSide, destSet,
                8 | scratch.flags, null)) != -1 && analyResult != -2) {
            int total = analyResult;
            final EdgeSnapshot entry;
            // The recapture check is skipped entirely when the collision detector parameter is
            // off.
            if (parameters.analyzeCollisionDetectorEnabled && (entry = collisionChecker.evaluateRecapture(prev.next(),
                    scratch.head, scratch.track, destSet, scratch.flags)) != null) {
                if (entry == MoveGenerator.RETRY) {
                    return -1;
                }
                if (entry == MoveGenerator.FAIL) {
                    return -2;
                }
                final int layers = entry.from.owner.level == entry.to.owner.level ? 2 : 1;
                if ((analyResult = gridInfo.addEdge(entry.from, entry.to, layers, entry.graphIds, 8 | scratch.flags,
                        head.backwardArcs)) == -1 || analyResult == -2) {
                    return analyResult;
                }
                total += analyResult;
            }
            if (total == 0) {
                return 0;
            }
            return 1;
        }
        return analyResult;
    }

    /**
     * True only for the two pairings tested here: low 24 with fIndex 2, and low 25 with fIndex 3.
     * Callers then return 0 without adding an edge.
     */
    private static boolean isTurnViolation(final Link link, final Line track) {
        final int low;
        if ((low = track.getLow()) == 24 && ((Spp) link.value).fIndex == 2
                || low == 25 && ((Spp) link.value).fIndex == 3) {
            return true;
        }
        return false;
    }

    /**
     *	Finds the head to route from and stores it in the scratch space. Returns 1 when an edge
     *	should be added, 0 when not, and -1 or -2 on failure.
     */
    private int planStart(final Spp node, final Link next, final Line track, final int colours) {
        // Mask and flags are reset on every call, so no earlier plan's values can carry over. Only
        // the capture branch sets flags to 1024.
        scratch.mask = colours;
        scratch.flags = 0;
        final int side = ((Spp) next.value).level;
        final int pieceIndex = ((Spp) next.value).fIndex;
        final int trackSide = ((Spp) track.getFirst().value).level;
        // A track with a partner either routes from its own head, if it has moves, or from the
        // capture node found on the partner's path.
        if (track.getPartner() != -1) {
            if (track.getFirst() == track.getSecond()) {
                int partnerSide = Indexes.sides[trackSide];
                Line partner;
                // If the partner is the moving piece itself on the moving side, no edge is wanted.
                if (((Spp) (partner = board.slots[partnerSide][track.getPartner()]).getFirst().value).fIndex == pieceIndex
                        && partnerSide == side) {
                    return 0;
                }
                Link cur = partner.getFirst().next();
                int trackIndex;
                // For non-pawn tracks, the mask is cut to bucket 1 colours unless fIndex is 4 or 5
                // and its bit is set in context.indices.
                if (((Spp) track.getFirst().value).fIndex < 8
                        && ((trackIndex = ((Spp) track.getFirst().value).fIndex) != 4 && trackIndex != 5
                        || (context.indices[trackSide] & 1 << trackIndex) == 0)) {
                    scratch.mask &= Tables.TABLE_LOW[trackSide][1];
                }
                int wanted = ((Spp) track.getFirst().value).fIndex;
                while (cur != null) {
                    if (((Spp) cur.value).hIndex == wanted) {
                        // A capture that is the partner path's last node, where the partner in
                        // turn has a partner, moves the search down the chain to the next partner
                        // on the opposite side. The search then looks for that partner's fIndex
                        // instead.
                        if (cur.next() == null && partner.getPartner() != -1) {
                            wanted = ((Spp) partner.getFirst().value).fIndex;
                            if (Encoding.pieceTypes[partner.getLow()] != 6) {
                                scratch.mask &= Tables.TABLE_LOW[partnerSide][1];
                            }
                            partnerSide = Indexes.sides[partnerSide];
                            if (((Spp) (cur = (partner = board.slots[partnerSide][partner.getPartner()]).getFirst()
                                    .next()).value).fIndex == pieceIndex && ((Spp) cur.value).level == side) {
                                return 0;
                            }
                            continue;
                        }
                        // A capture node with an unset backward node (-1) cannot anchor an edge,
                        // so the result is 0.
                        if (((Spp) cur.value).backwardArcs.node == -1) {
                            return 0;
                        }
                        // Only a capture node with a successor becomes the head. A capture that
                        // ends the chain gives 0.
                        if (cur.next() != null) {
                            scratch.head = cur;
                            scratch.track = partner;
                            scratch.flags = 1024;
                            return 1;
                        }
                        return 0;
                    }
                    cur = cur.next();
                }
                // When no capture of the track is found, the track's own first node is the head.
                scratch.track = track;
                scratch.head = track.getFirst();
                return 1;
            }
            scratch.track = track;
            scratch.head = track.getFirst();
            return 1;
        }
        // No partner and no moves: a blocked track, handled by blockedLineCost, which may record a
        // requirement.
        if (track.getFirst() == track.getSecond()) {
            return blockedLineCost(node, next, track, colours);
        }
        int trackIndex;
        // Slot 0 entering a foreign track whose single move stays on its square, which is next's
        // square, with sppCount 2 and the full colour set. Fewer than 2 counts gives -1.
        // Otherwise, if the track's history has lastMove 2, a removal of 2 is set and -2 is
        // returned.
        if (pieceIndex == 0 && side != trackSide && track.getFirst().next() == track.getSecond()
                && ((Spp) track.getFirst().value).gIndex == ((Spp) track.getSecond().value).gIndex
                && ((Spp) track.getSecond().value).gIndex == ((Spp) next.value).gIndex
                && ((Spp) track.getFirst().value).sppCount == 2 && ((Spp) next.value).iffMax >= 2147483547
                && (config.col & colours) == config.col && track.getPartner() == -1
                && ((trackIndex = ((Spp) track.getFirst().value).fIndex) == 6 || trackIndex == 7 || trackIndex == 0)) {
            if (board.counts[trackSide] < 2) {
                return -1;
            }
            final PssState entry;
            final PssHistory history;
            if ((history = (entry = (PssState) board.state.cells.getCell(trackSide, trackIndex).getList().value)
                    .history).lastMove == 2) {
                reporter.board.getCurrent().setRemove(history, trackSide, 2);
                return -2;
            }
        }
        int analyResult;
        // Only a track of slot 0 with a known start node is checked further by sppCost, and only
        // its failure codes end the plan early.
        if (node != null && ((Spp) track.getFirst().value).fIndex == 0
                && ((analyResult = sppCost(node, (Spp) next.value, track, colours)) == -2 || analyResult == -1)) {
            return analyResult;
        }
        scratch.track = track;
        scratch.head = track.getFirst();
        return 1;
    }

    /**
     * For a slot-0 track whose single move stays in place, with VIA_MASKS_A fully set and both
     * ends at the threshold, checks three tiers needing 6, 4 and 2 counts. It returns -1 when
     * counts fall short, -2 after setting a removal, or 0.
     */
    private int sppCost(final Spp from, final Spp to, final Line track, final int colours) {
        final int side = ((Spp) track.getFirst().value).level;
        if (track.getFirst().next() == track.getSecond()
                && ((Spp) track.getFirst().value).gIndex == ((Spp) track.getSecond().value).gIndex
                && ((Spp) track.getFirst().value).sppCount == 2
                && (board.status.squareMask & VIA_MASKS_A[side]) == VIA_MASKS_A[side] && from.iffMax >= 2147483547
                && to.iffMax >= 2147483547 && (config.col & colours) == config.col) {
            // mask joins from's square, its ats2 reach at its own bucket, and to's square. The C/D
            // and B tiers are tested against it.
            final long mask = 1L << from.gIndex | from.ats2.levels[ruleTable.pickBucket(from.level, from.iffMax)].value
                    | 1L << to.gIndex;
            final PssHistory history;
            // The tiers apply only when the cell's history has lastMove 2. Example: counts 3 with
            // tier E returns -1, and counts 5 with tier C sets a removal of 4 and returns -2.
            if ((history = ((PssState) board.state.cells.getCell(side, 0).getList().value).history).lastMove == 2) {
                if ((board.status.squareMask & VIA_MASKS_E[side]) == VIA_MASKS_E[side]
                        && (BoardTables.fileOf[from.gIndex] >= 4 || BoardTables.fileOf[to.gIndex] >= 4)) {
                    if (board.counts[side] < 6) {
                        return -1;
                    }
                    reporter.board.getCurrent().setRemove(history, side, 6);
                    return -2;
                }
                if ((board.status.squareMask & VIA_MASKS_C[side]) == VIA_MASKS_C[side]
                        && (to.hIndex == 5 || (mask & VIA_MASKS_D[side]) == VIA_MASKS_D[side])) {
                    if (board.counts[side] < 4) {
                        return -1;
                    }
                    reporter.board.getCurrent().setRemove(history, side, 4);
                    return -2;
                }
                if ((mask & VIA_MASKS_B[side]) == VIA_MASKS_B[side]) {
                    if (board.counts[side] < 2) {
                        return -1;
                    }
                    reporter.board.getCurrent().setRemove(history, side, 2);
                    return -2;
                }
            }
        }
        return 0;
    }

    /**
     * Adds edges for a path step landing on an occupied square: a route from the line bound to
     * that square, plus lineCost edges from the nodes where the iffMax bucket rises. It returns 1
     * when anything was added and 0 otherwise.
     */
    private int placeCost(final Link prev, final Link next, final int square, final Link lowLink,
                          final Link highLink) {
        final Spp from = (Spp) prev.value;
        final Spp to = (Spp) next.value;
        final int side = ((Spp) next.value).level;
        final int fromBucket = ruleTable.pickBucket(side, from.iffMax);
        final int toBucket = ruleTable.pickBucket(side, to.iffMax);
        final int pieceIndex = ((Spp) next.value).fIndex;
        int total = 0;
        // slot is the line bound to the square and owner is the side standing there. A square
        // bound to the moving piece itself on its own side is skipped.
        final int slot = layerLimits[square];
        final int owner = context.context.board.sideAt[square];
        int analyResult;
        if (slot != -1 && (slot != pieceIndex || side != owner)) {
            final Line line = board.slots[owner][slot];
            if (side == owner) {
                // Own-side lines are routed only when they have no partner and the step is not one
                // of the three first-step exceptions for low values 24, 25, 30 and 31.
                if (slot != pieceIndex && line.getPartner() == -1
                        && (line.getLow() != 25 || pieceIndex != 3 || prev.previous() != null)
                        && (line.getLow() != 24 || pieceIndex != 2 || prev.previous() != null)
                        && (pieceIndex != 0 || prev.previous() != null || line.getLow() != 31 && line.getLow() != 30)) {
                    if ((analyResult = slotRouteCost(prev, next, line, config.col, 0)) == -1 || analyResult == -2) {
                        return analyResult;
                    }
                    total = analyResult;
                }
            } else if (((Spp) line.getSecond().value).hIndex != pieceIndex) {
                // An enemy line is routed unless its last node captures this piece, that is, its
                // hIndex equals pieceIndex.
                if ((analyResult = slotRouteCost(prev, next, line, config.col, 0)) == -1 || analyResult == -2) {
                    return analyResult;
                }
                total = analyResult;
            }
            // A rising bucket adds lineCost edges from earlier nodes. A target bucket of 1 uses
            // only the nearest non-zero node, and higher buckets may use both a low node and a
            // high node.
            if (fromBucket < toBucket) {
                if (toBucket == 1) {
                    Link low = lowLink;
                    if (lowLink == null) {
                        Link scan;
                        for (scan = next.previous(); ((Spp) scan.value).iffMax == 0; scan = scan.previous()) {
                        }
                        low = scan;
                    }
                    if ((analyResult = lineCost((Spp) low.value, to, line, config.col)) == -1 || analyResult == -2) {
                        return analyResult;
                    }
                    total += analyResult;
                } else {
                    Link high = highLink;
                    Link low = lowLink;
                    if (high == null) {
                        Link scan = next.previous();
                        boolean found = false;
                        while (true) {
                            if (ruleTable.pickBucket(side, ((Spp) scan.value).iffMax) <= fromBucket) {
                                scan = scan.previous();
                                continue;
                            }
                            if (((Spp) scan.value).iffMax >= 2147483547) {
                                high = scan;
                                break;
                            }
                            if (!found) {
                                low = scan;
                                found = true;
                            }
                            scan = scan.previous();
                        }
                    }
                    // low can stay null when the first node above fromBucket is already at the
                    // threshold. The high != low test keeps the same node from getting two edges.
                    if (low != null) {
                        if ((analyResult = lineCost((Spp) low.value, to, line, config.col)) == -1
                                || analyResult == -2) {
                            return analyResult;
                        }
                        total += analyResult;
                    }
                    if (high != null && high != low) {
                        if ((analyResult = lineCost((Spp) high.value, to, line, config.col)) == -1
                                || analyResult == -2) {
                            return analyResult;
                        }
                        total += analyResult;
                    }
                }
            }
        }
        if (total == 0) {
            return 0;
        }
        return 1;
    }

    /**
     * Routes mover next against the path of line, which ends at target. It may add a same-square
     * edge, a direct edge, or an edge from prev, may queue a path for board.moves[0], and may add
     * a collision edge. It returns 1, 0 or a failure code.
     */
    private int slotRouteCost(final Link prev, final Link next, final Line line, final int mask, final int flags) {
        final Spp target = (Spp) line.getSecond().value;
        if (line.getFirst().value == target) {
            return blockedLineCost(prev == null ? null : (Spp) prev.value, next, line, mask);
        }
        int analyResult;
        // A slot-0 target whose single move stays on its start square goes through sppCost, and
        // only its failure codes return early.
        if (target.fIndex == 0 && target.gIndex == ((Spp) line.getFirst().value).gIndex
                && line.getFirst().next() == line.getSecond()
                && ((analyResult = sppCost((Spp) prev.value, (Spp) next.value, line, mask)) == -2
                || analyResult == -1)) {
            return analyResult;
        }
        final int targetSide = target.level;
        final Spp mover = (Spp) next.value;
        final int moverSide = mover.level;
        // Kinds 2 and 3 use pieceTypes and all other kinds use defaultTypes. Type 6 keeps the full
        // colour set, and other types narrow allowed as follows.
        final int pieceType = target.kind != 2 && target.kind != 3
                ? Encoding.defaultTypes[line.getLow()] : Encoding.pieceTypes[line.getLow()];
        int allowed = config.col;
        if (pieceType != 6) {
            final Spp before;
            // A node before the target whose chain history has zeros plus run above 1 blocks any
            // edge. Otherwise flag bit 2 on that node picks bucket 0, and its absence picks bucket
            // 1.
            if ((before = (Spp) line.getSecond().previous().value).chain != null
                    && before.chain.history.zeros + before.chain.history.run > 1) {
                return 0;
            }
            final int bucket = (before.flags & 2) != 0 ? 0 : 1;
            allowed = Tables.TABLE_LOW[targetSide][bucket];
        }
        final boolean promoting = mover.fIndex >= 8 && mover.kind != 2 && mover.kind != 3;
        final int targetSquare = target.gIndex;
        final int moverSquare = mover.gIndex;
        int total = 0;
        final int sameSide = moverSide == targetSide ? 2 : 1;
        final boolean sameSquare = targetSquare == moverSquare;
        final int moverBucket = ruleTable.pickBucket(moverSide, mover.iffMax);
        final int colours;
        // An empty colour set ends the call before the collision check, with result 0.
        if ((colours = allowed & mask & config.col) == 0) {
            return 0;
        }
        // Promoting movers and movers already on the target square skip the distance estimate and
        // get the full colour set.
        final int legal = !promoting && target.gIndex != moverSquare
                ? allowedMask((Spp) prev.value, (Spp) next.value, target) : config.col;
        // Same square: the mover's backward arcs link to the target's forward arcs, with colours
        // narrowed to the mover's bucket. An unset backward node gives 0.
        if (sameSquare) {
            if (mover.backwardArcs.node == -1) {
                return 0;
            }
            final int edgeMask;
            if ((edgeMask = colours & legal & Tables.TABLE_LOW[moverSide][moverBucket]) == 0) {
                return 0;
            }
            if ((analyResult = gridInfo.addEdge(mover.backwardArcs, target.forwardArcs, sameSide, edgeMask,
                    4 | flags, null)) == -1 || analyResult == -2) {
                return analyResult;
            }
            total = analyResult;
        } else {
            int direct = 0;
            // With level-0 ats1 reach to the target, an adjacent target and a positive minBucket
            // give a direct edge. Without a direct edge, a bucket-0 edge is tried instead.
            if ((mover.ats1.levels[0].value & 1L << targetSquare) != 0L) {
                int edgeMask;
                if ((BoardTables.neighborMasks[mover.gIndex] & 1L << targetSquare) != 0L && mover.minBucket > 0
                        && (edgeMask = colours & legal & Tables.TABLE_LOW[moverSide][mover.minBucket]) != 0) {
                    if ((direct = gridInfo.addEdge(mover.forwardArcs, target.forwardArcs, sameSide, edgeMask,
                            4 | flags, null)) == -1 || direct == -2) {
                        return direct;
                    }
                    total = direct;
                }
                final int baseMask;
                if (direct == 0 && (baseMask = colours & legal & Tables.TABLE_LOW[moverSide][0]) != 0) {
                    if ((analyResult = gridInfo.addEdge(mover.forwardArcs, target.forwardArcs, sameSide, baseMask,
                            4 | flags, null)) == -1 || analyResult == -2) {
                        return analyResult;
                    }
                    total += analyResult;
                }
            }
            // direct is still 0 when only the bucket-0 edge was added, so the route from prev is
            // still tried in that case.
            if (direct == 0) {
                final Spp source = (Spp) prev.value;
                final int sourceBucket = ruleTable.pickBucket(moverSide, source.iffMax);
                int bucket = -1;
                // Picks the highest bucket at which the source reaches the target: its own bucket,
                // then one lower, then 0 when its bucket is 2. For example, bucket 2 with reach
                // only at level 0 gives 0.
                if ((source.ats2.levels[sourceBucket].value & 1L << targetSquare) != 0L) {
                    bucket = sourceBucket;
                } else if (sourceBucket > 0 && (source.ats2.levels[sourceBucket - 1].value & 1L << targetSquare) != 0L) {
                    bucket = sourceBucket - 1;
                } else if (sourceBucket == 2 && (source.ats2.levels[0].value & 1L << targetSquare) != 0L) {
                    bucket = 0;
                }
                if (bucket >= 0) {
                    final int edgeMask;
                    if ((edgeMask = colours & legal & Tables.TABLE_LOW[moverSide][bucket]) != 0) {
                        if ((analyResult = gridInfo.addEdge(source.backwardArcs, target.forwardArcs, sameSide, edgeMask,
                                4 | flags, null)) == -1 || analyResult == -2) {
                            return analyResult;
                        }
                        total += analyResult;
                    }
                    final int queueMask = edgeMask & Tables.TABLE_LOW[moverSide][moverBucket];
                    final Line moverLine = board.slots[moverSide][((Spp) next.value).fIndex];
                    // Queuing needs a source with sppCount 1, an unbounded mover, a non-empty
                    // queue mask, an unpartnered line, and a mover that is a piece or a marked
                    // pawn of kind 3. A slot-0 head source also needs the mover line's low value
                    // to be 0.
                    if (bucket >= 0 && source.sppCount == 1
                            && (source.fIndex != 0 || prev.previous() != null || moverLine.getLow() == 0)
                            && mover.isUnbounded() && queueMask != 0 && line.getPartner() == -1
                            && (mover.fIndex < 8 || moverLine.marker != null && mover.kind == 3)) {
                        // The queued path mask holds the squares strictly between target and
                        // mover, the mover's own square, and pathMasks for the pair.
                        final long path = BetweenMasks.betweenMasks[targetSquare][moverSquare] | 1L << moverSquare
                                | LineMasks.pathMasks[targetSquare][moverSquare];
                        board.moves[0].queue.add(target, mover, path, queueMask);
                    }
                }
            }
        }
        // The collision edge is anchored on prev's backward arcs, or on next's forward arcs when
        // prev is null. Its colours are limited to mask.
        if (parameters.analyzeCollisionDetectorEnabled && (((Spp) prev.value).flags & 2) == 0) {
            final int snapshotMask = allowed & mask & Tables.TABLE_LOW[moverSide][moverBucket] & config.col;
            final EdgeSnapshot entry;
            if ((entry = collisionChecker.evaluateMove(next, line, snapshotMask, flags)) != null) {
                if (entry == MoveGenerator.RETRY) {
                    return -1;
                }
                if (entry == MoveGenerator.FAIL) {
                    return -2;
                }
                final int layers = entry.from.owner.level == entry.to.owner.level ? 2 : 1;
                final Arc2 anchor = prev != null ? ((Spp) prev.value).backwardArcs : ((Spp) next.value).forwardArcs;
                if ((analyResult = gridInfo.addEdge(entry.from, entry.to, layers, entry.graphIds & mask, 4 | flags,
                        anchor)) == -1 || analyResult == -2) {
                    return analyResult;
                }
                total += analyResult;
            }
        }
        if (total == 0) {
            return 0;
        }
        return 1;
    }

    /**
     * Returns the colour set for a move from from to to that avoids target. The full colour set is
     * returned when bucket 0, or for types 3 to 5 bucket 1, already covers it, and otherwise a
     * bucket derived from a search estimate is used.
     */
    private int allowedMask(final Spp from, final Spp to, final Spp target) {
        final int side = from.level;
        final int pieceType = Encoding.pieceTypes[board.slots[side][from.fIndex].getLow()];
        // When the bucket-0 colours of this side already contain every colour in config.col, no
        // narrowing is possible.
        if ((Tables.TABLE_LOW[side][0] & config.col) == config.col) {
            return config.col;
        }
        if (pieceType != 5 && pieceType != 4 && pieceType != 3 || (Tables.TABLE_LOW[side][1] & config.col) != config.col) {
            final AttackPosition generator = board.generators[side].cells[pieceType];
            final long lowerMask = from.chain == null ? 0L : from.chain.history.getSumBits();
            final long upperMask = from.chain == null ? 0L : from.chain.history.getPriorBits();
            // The search blocks the chain's summed bits plus the target square. upperMask comes
            // from the chain's prior bits, and both masks are 0 without a chain.
            final int estimate = generator.searchAt(from.gIndex, to.gIndex, lowerMask | 1L << target.gIndex, false,
                    false, upperMask, 1);
            final int distance = estimate - from.sppCount;
            // Example: estimate 5 and sppCount 3 give distance 2. With counts 1 that picks bucket
            // 2, and with counts 4 bucket 1. A distance of exactly 1 picks bucket 0.
            final int bucket = distance == 1 ? 0 : distance > board.counts[side] ? 2 : 1;
            return Tables.TABLE_LOW[side][bucket];
        }
        return config.col;
    }

    /**
     * Adds one edge from from's backward arcs to the last node of line, with flag 4, when from
     * reaches that node's square at its own bucket and the narrowed colours are non-empty. The
     * addEdge result is returned unchanged.
     */
    private int lineCost(final Spp from, final Spp to, final Line line, final int mask) {
        final Spp target = (Spp) line.getSecond().value;
        if (line.getFirst().value == target) {
            return 0;
        }
        final int side = from.level;
        final int bucket = ruleTable.pickBucket(side, from.iffMax);
        // The same narrowing as in slotRouteCost applies here, further intersected with from's
        // bucket colours.
        if ((from.ats2.levels[bucket].value & 1L << target.gIndex) != 0L) {
            final int sameSide = side == target.level ? 2 : 1;
            final int pieceType = target.kind != 2 && target.kind != 3
                    ? Encoding.defaultTypes[line.getLow()] : Encoding.pieceTypes[line.getLow()];
            int allowed = config.col;
            if (pieceType != 6) {
                final int trackSide = ((Spp) line.getFirst().value).level;
                final Spp before;
                if ((before = (Spp) line.getSecond().previous().value).chain != null
                        && before.chain.history.zeros + before.chain.history.run > 1) {
                    return 0;
                }
                final int beforeBucket = (before.flags & 2) != 0 ? 0 : 1;
                allowed = Tables.TABLE_LOW[trackSide][beforeBucket];
            }
            final boolean promoting = to.fIndex >= 8 && to.kind != 2 && to.kind != 3;
            final int colours;
            if ((colours = allowed & mask
                    & (!promoting && target.gIndex != to.gIndex ? allowedMask(from, to, target) : config.col)
                    & Tables.TABLE_LOW[side][bucket] & config.col) != 0) {
                return gridInfo.addEdge(from.backwardArcs, target.forwardArcs, sameSide, colours, 4, null);
            }
        }
        return 0;
    }

    /**
     * Decides whether a blocked track, one without moves, must be recorded as a requirement. It
     * returns -2 after recording, -1 when counts are too small, and 0 when nothing applies.
     */
    private int blockedLineCost(final Spp from, final Link next, final Line track, final int colours) {
        final Spp target = (Spp) track.getSecond().value;
        final int side = target.level;
        final int pieceIndex;
        // Pawn-slot tracks whose partner ends on a kind-2 node, reached from a node without flag
        // bit 2, are checked first. If the mover is type 3 and this side has at most 1 count, a
        // capture check decides the result.
        if ((pieceIndex = ((Spp) track.getFirst().value).fIndex) >= 8 && track.getLow() == pieceIndex
                && track.getPartner() >= 0
                && ((Spp) board.slots[Indexes.sides[side]][track.getPartner()].getSecond().value).kind == 2
                && (from.flags & 2) == 0) {
            final int low = board.slots[from.level][from.fIndex].getLow();
            final int pieceType;
            if ((pieceType = from.kind != 2 && from.kind != 3 ? Encoding.defaultTypes[low] : Encoding.pieceTypes[low]) == 3
                    && board.counts[from.level] <= 1) {
                // Walks back from next while nodes have non-zero iffMax and flag bit 2 clear,
                // looking for from. If the walk stops without meeting from, the result is 0.
                Link scan = next;
                while (((Spp) scan.value).iffMax != 0 && (((Spp) scan.value).flags & 2) == 0) {
                    if (scan.value != from) {
                        scan = scan.previous();
                        continue;
                    }
                    final Line partner;
                    // Between the partner's last node and its capture of this pawn, any other
                    // capture node cancels the record and gives 0.
                    for (Link cur = (partner = board.slots[Indexes.sides[side]][track.getPartner()]).getSecond();
                            ((Spp) cur.value).hIndex != pieceIndex; cur = cur.previous()) {
                        if (((Spp) cur.value).hIndex != -1) {
                            return 0;
                        }
                    }
                    reporter.board.getRecords().record(((Spp) partner.getFirst().value).level,
                            ((Spp) partner.getSecond().value).fIndex, false, 2);
                    return -2;
                }
                return 0;
            }
        }
        // The remaining cases apply only when both ends are at the threshold, from counting as at
        // the threshold when it is null, and the colours cover config.col.
        final int nextSquare = ((Spp) next.value).gIndex;
        final int targetSquare;
        final boolean sameSquare = (targetSquare = target.gIndex) == nextSquare;
        if ((from == null || from.iffMax >= 2147483547) && ((Spp) next.value).iffMax >= 2147483547
                && (config.col & colours) == config.col) {
            // Without a partner: a move onto the same square needs 2 counts, or 4 when slot 0 of
            // the other side enters tracks 0, 6 or 7. Example: needed 4 and counts 3 gives -1.
            if (track.getPartner() == -1) {
                if (sameSquare) {
                    final int needed = ((Spp) next.value).fIndex == 0 && side != ((Spp) next.value).level
                            && (pieceIndex == 0 || pieceIndex == 6 || pieceIndex == 7) ? 4 : 2;
                    final boolean possible = board.counts[side] >= needed && target.fIndex < 8
                            && (board.status.pieceFlags[side] & 1 << pieceIndex) == 0;
                    if (!possible) {
                        return -1;
                    }
                    reporter.board.getRecords().record(((Spp) track.getFirst().value).level,
                            ((Spp) track.getSecond().value).fIndex, false, needed);
                    return -2;
                }
                // A different square with a known start: from unable to reach it gives 0, slot 0's
                // track goes through the tiered pin check, and other slots record 2.
                if (from != null) {
                    if (isUnreachable(from, targetSquare)) {
                        return 0;
                    }
                    final boolean possible = board.counts[side] >= 2 && target.fIndex < 8;
                    if (!possible) {
                        return -1;
                    }
                    if (pieceIndex == 0) {
                        if (!recordPinFailure(from, next, track)) {
                            return -1;
                        }
                    } else {
                        reporter.board.getRecords().record(((Spp) track.getFirst().value).level,
                                ((Spp) track.getSecond().value).fIndex, false, 2);
                    }
                    return -2;
                }
            } else {
                final int enemy = Indexes.sides[side];
                final Line partner;
                // With a partner, the checks apply only when the partner's last node captured this
                // piece and either the enemy has at most 1 count or that last node is a pawn whose
                // low equals its fIndex.
                if (((Spp) (partner = board.slots[enemy][track.getPartner()]).getSecond().value).hIndex == pieceIndex
                        && (board.counts[enemy] <= 1 || ((Spp) partner.getSecond().value).fIndex >= 8
                        && ((Spp) partner.getSecond().value).fIndex == partner.getLow())) {
                    // Same rule as without a partner, except that 4 counts are needed only for
                    // tracks 6 and 7.
                    if (sameSquare) {
                        final int needed = ((Spp) next.value).fIndex == 0 && side != ((Spp) next.value).level
                                && (pieceIndex == 6 || pieceIndex == 7) ? 4 : 2;
                        final boolean possible = board.counts[side] >= needed && target.fIndex < 8
                                && (board.status.pieceFlags[side] & 1 << pieceIndex) == 0;
                        if (!possible) {
                            return -1;
                        }
                        reporter.board.getRecords().record(((Spp) track.getFirst().value).level,
                                ((Spp) track.getSecond().value).fIndex, false, needed);
                        return -2;
                    }
                    if (from != null) {
                        final boolean possible = board.counts[side] >= 2 && target.fIndex < 8
                                && (board.status.pieceFlags[side] & 1 << pieceIndex) == 0;
                        if (isUnreachable(from, targetSquare)) {
                            return 0;
                        }
                        if (!possible) {
                            return -1;
                        }
                        reporter.board.getRecords().record(((Spp) track.getFirst().value).level,
                                ((Spp) track.getSecond().value).fIndex, false, 2);
                        return -2;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Tiered record for slot 0 with 8, 6, 4 and finally 2 counts. It returns false when the tier's
     * count is not met and true after recording. The last tier records 2 without checking counts.
     */
    private boolean recordPinFailure(final Spp from, final Link next, final Line track) {
        final int side = ((Spp) track.getFirst().value).level;
        final Spp to = (Spp) next.value;
        if ((board.status.squareMask & VIA_MASKS_E[side]) == VIA_MASKS_E[side]
                && (BoardTables.fileOf[from.gIndex] >= 4 || BoardTables.fileOf[to.gIndex] >= 4)) {
            if (board.counts[side] < 8) {
                return false;
            }
            reporter.board.getRecords().record(side, 0, false, 8);
            return true;
        }
        // mask is formed as in sppCost: from's square, its ats2 reach at its own bucket, and to's
        // square.
        final long mask = 1L << from.gIndex | from.ats2.levels[ruleTable.pickBucket(from.level, from.iffMax)].value
                | 1L << to.gIndex;
        if ((board.status.squareMask & VIA_MASKS_C[side]) == VIA_MASKS_C[side]
                && (to.hIndex == 5 || (mask & VIA_MASKS_D[side]) == VIA_MASKS_D[side])) {
            if (board.counts[side] < 6) {
                return false;
            }
            reporter.board.getRecords().record(side, 0, false, 6);
            return true;
        }
        if ((board.status.squareMask & VIA_MASKS_A[side]) == VIA_MASKS_A[side]
                && (mask & VIA_MASKS_B[side]) == VIA_MASKS_B[side]) {
            if (board.counts[side] < 4) {
                return false;
            }
            reporter.board.getRecords().record(side, 0, false, 4);
            return true;
        }
        reporter.board.getRecords().record(side, 0, false, 2);
        return true;
    }

    /**
     * False for unpromoted pawn-slot nodes, for nodes with flag bit 2, and when from's ats2 reach
     * at its own bucket contains the square. Only these three cases count as reachable.
     */
    private boolean isUnreachable(final Spp from, final int square) {
        if (from.fIndex >= 8 && from.kind != 2 && from.kind != 3 || (from.flags & 2) != 0
                || (from.ats2.levels[ruleTable.pickBucket(from.level, from.iffMax)].value & 1L << square) != 0L) {
            return false;
        }
        return true;
    }
}
