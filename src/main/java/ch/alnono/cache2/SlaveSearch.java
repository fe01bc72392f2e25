/*
 * Runs one color's half of a paired depth-first search that replays planned move chains on a board
 * held by the factory, and turns completed move sequences into strategies for the notifier. Each
 * SlaveSearch is linked through master to the other color's searcher. After every move it tries,
 * it calls master.searchSlot, so the two alternate plies, and the bucket index is always built
 * from both searchers' budgets. searchSlot chooses king, piece and pawn moves; the try* methods
 * apply a move through the factory, update per-slot budgets and masks, recurse, then restore every
 * field they touched. beginSearch has to run on both paired searchers before finishSearch starts
 * the recursion, and only the color-0 searcher resets the factory, sink, snapshot, accumulator and
 * hash index it was given.
 */
package ch.alnono.cache2;

import ch.alnono.commons.Indexes;
import ch.alnono.commons.bitboards.AttackTables;
import ch.alnono.commons.bitboards.BetweenMasks;
import ch.alnono.commons.bitboards.LineMasks;
import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.board.Geometry;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.commons.paths.NameTable;
import ch.alnono.commons.lists.Bucket;
import ch.alnono.commons.lists.Link;
import ch.alnono.commons.util.sync.BoardHelper;
import ch.alnono.commons.graph.Edge;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.path.BranchLists;
import ch.alnono.path.PathStack;
import ch.alnono.solver.SolutionReport;
import ch.alnono.chess.analysis.query.Condition;
import ch.alnono.commons.indexed.bits.BitMask;
import ch.alnono.search.graph.Classifier;
import ch.alnono.search.graph.Spp;
import ch.alnono.search.graph.Walker;
import ch.alnono.solver.core.model.graph.arcs.Arc2;
import ch.alnono.search.graph.ArcMask;
import ch.alnono.analysis.cache2.AttackPosition;
import ch.alnono.analysis.cache2.PieceAnalyzer;
import ch.alnono.pss.state.PssState;
import ch.alnono.cache.position.SearchNode;
import ch.alnono.nep.paths.Trellis;

/**
 * Instances work in pairs: master must point to the other color's searcher before a search,
 * because every move tried here continues in master.searchSlot and reads master.pendingHalfMoves
 * and master.candidateMask.
 */
public final class SlaveSearch {

	private AlnonoParameters parameters;
	
	private int color;
	private int opponentColor;

	/**
	 * The other color's searcher. Moves made here continue the recursion in it, captures clear the
	 * taken slot from its candidateMask, and its pendingHalfMoves supplies the other half of every
	 * bucket index.
	 */
	public SlaveSearch master;

	/**
	 * Its value, cut to 16 bits and stripped of this color's count bits from the report, gives the
	 * starting candidateMask in beginSearch.
	 */
	private Weight playerState;
	private SolutionReport board;
	/**
	 * When set, a planned link reached with spare distance on an unbounded link is pruned, or
	 * keeps that spare distance in the slot info, instead of returning it to pendingHalfMoves.
	 */
	private boolean pathSplit;

	private Condition position;
	private PieceAnalyzer pieceTable;
	private AttackPosition attackTable, defenseTable;
	/**
	 * Castling mode read from slot 0's walker in beginSearch. Value 1 disables castling; 2 castles
	 * with slot 3 on home-rank squares 5 to 7; any other value castles with slot 2 on squares 0, 2
	 * and 3.
	 */
	private int kind;
	/**
	 * Indexed by color and pointing at ownTypes or opponentTypes, so Trellis construction can read
	 * both colors' slot types.
	 */
	private int[][] slotsByColor;
	private int[] ownTypes, opponentTypes;
	/**
	 * Bit set over opponent slot indexes that the line tests treat as attackers along a line: bits
	 * 1 to 5 always, plus every slot whose opponent type is 2, 3 or 4. isReachable and
	 * reachableMask test it against the slot index found in the low bits of a board value.
	 */
	private int attackerMask;
	private Walker[] ownSlots, opponentSlots;
	/**
	 * Per slot, the square of the walker's last link. A slot with no next link that stands on this
	 * square counts as finished in markSlot. Off-plan moves of a chainless slot pass this square
	 * as their next reference.
	 */
	private final int[] homeSquares;

	private SearchNode factory;
	/**
	 * Per slot, the next planned link of each chain, or null once the chain is used up. The try
	 * methods advance an entry and put it back afterwards. foeLinks is the other color's array of
	 * the constructor pair; a null entry there marks a victim whose chain is done.
	 */
	private Link[] ownLinks, foeLinks;
	/**
	 * Bits of slots that made an off-plan move and have not since followed a planned link.
	 * canLeave skips its arc test for them, and chainAt requires the bit.
	 */
	private int busyMask;
	/**
	 * candidateMask holds the slots still allowed to move. flagMask holds the slots whose walker
	 * reported isActive in beginSearch.
	 */
	private int candidateMask, flagMask;

	/**
	 * Spare half-move budget for this color, starting at the condition's count. Each off-plan move
	 * adds its gap, which may be negative, and callers descend only while the sum stays at least
	 * zero. Every change is undone after the recursion.
	 */
	private int pendingHalfMoves;

	/**
	 * Path of (slot, target square) pairs. Each tried move pushes one pair and pops it on return;
	 * the size drives the sync-depth test.
	 */
	private PathStack sink;

	private final SolutionSet notifier;

	/**
	 * Five castleMask words of arc sources that the arc tests read. Each move ORs sources in, and
	 * the five words are saved and restored around the recursion.
	 */
	private final ArcMask snapshot;

	/**
	 * Collects mask1 bits of committed links. isMoveAllowed ignores any blocker bit present here.
	 */
	private final BitMask accumulator;

	/**
	 * Holds the current bucket index, which selects the typeMasks and condition entries used by
	 * canLeave and isMoveAllowed. hasher.bucketIndex always takes color 0's budget first and color
	 * 1's second.
	 */
	private SquareLabel hashHolder;

	/**
	 * Its marks bits flag slots whose reference was reset by markSlot after an off-plan move with
	 * a negative gap. Following a planned link clears the bit again.
	 */
	private MoveBuffer moveBits;

	/**
	 * Per-slot bookkeeping: the reference square, the distance walked since it, the distance
	 * available before the next reference, that next reference, and the whiteSide flag taken from
	 * link flag bit 0x2.
	 */
	private ReferenceSquareInfo[] slotInfo;

	private final Classifier hasher;

	private boolean publishEnabled;
	/**
	 * At the sync depth, tryAdvance decides whether this searcher explores a node. checkNodeCount
	 * receives the final count.
	 */
	private final SyncCounter syncGate;
	/**
	 * Number of nodes reached at the sync depth in the current search; beginSearch resets it.
	 */
	private long nodeCount;
	private long moveCount, lastPublished;
	/**
	 * Counts eligible searchSlot calls between two publications of the current state.
	 */
	private int publishCounter;
	/**
	 * Its stopped flag ends the search wherever it is read. publishState writes slot data into it
	 * under its monitor.
	 */
	private final SearchTables sharedState;

	private final BoardHelper strategyMetrics;

	/**
	 * Stores the collaborators and fixes the color-dependent layout: linksA holds color 0's links
	 * and linksB color 1's, and slotsByColor maps each color to its type array. The sixteen
	 * slot-info objects are allocated once here and reinitialised by each beginSearch.
	 */
	public SlaveSearch(SolutionReport report, int color, 
			Link[] linksA, Link[] linksB, 
			SearchNode factory, ArcMask snapshot, 
			BitMask accumulator, PathStack sink, SolutionSet notifier, SquareLabel hashHolder, Classifier hasher, 
			SearchTables sharedState, AlnonoParameters parameters, 
			Weight playerState, SyncCounter syncGate, boolean publishEnabled)
	{
		this.board = report;
		this.color = color;
		this.factory = factory;
		this.playerState = playerState;
		this.notifier = notifier;
		this.accumulator = accumulator;
		this.snapshot = snapshot;
		this.hashHolder = hashHolder;
		this.hasher = hasher;
		this.sharedState = sharedState;
		this.parameters = parameters;
		this.syncGate = syncGate;
		this.publishEnabled = publishEnabled;
		// The metrics helper exists only when publishing is enabled.
		strategyMetrics = publishEnabled ? new BoardHelper(parameters) : null;
		this.sink = sink;
		this.moveBits = new MoveBuffer();

		this.opponentColor = Indexes.opposite[color];

		this.homeSquares = new int[16];

		// Links
		if (color == 0) {
			this.ownLinks = linksA;
			this.foeLinks = linksB;
		} else {
			this.foeLinks = linksA;
			this.ownLinks = linksB;
		}
		this.slotsByColor = new int[2][];
		this.ownTypes = new int[16];
		this.opponentTypes = new int[16];
		slotsByColor[color] = ownTypes;
		slotsByColor[opponentColor] = opponentTypes;

		// Init slots
		this.slotInfo = new ReferenceSquareInfo[16];
		for (int i = 0; i <= 15; i++) {
			slotInfo[i] = new ReferenceSquareInfo();
		}

		// Other
		this.publishCounter = parameters.publishStrategiesInterval - 1;
		this.lastPublished = 0;
		// Path splitting is on when split info exists for this color and its depth reaches the
		// solver depth for the color. For example, split depth 6 with solver depth 5 turns it on;
		// split depth 4 does not.
		this.pathSplit = parameters.pathSplitInfoByColor[color] != null 
			&& parameters.pathSplitInfoByColor[color].depth >= board.solverInfo.depths[color];
	}

	/**
	 * Counts one move both here and in the paired searcher.
	 */
	public final void advanceCounters() {
		master.moveCount++;
		moveCount++;
	}

	/**
	 * Prepares this searcher for a new condition and returns the current move counter. The
	 * condition supplies this color's piece tables (boards 6 and 1 become attackTable and
	 * defenseTable), the walkers of both colors and the half-move budgets. Each slot's info is
	 * seeded from the first link of its walker, and the link after it goes into ownLinks.
	 */
	public final long beginSearch(Condition condition, BranchLists branches) {
		// Start state
		this.position = condition;
		this.nodeCount = 0;
		// Reset to bits 1 to 5 before the loop adds opponent slots of types 2, 3 and 4.
		this.attackerMask = 0x3e;
		this.pieceTable = condition.getNodes()[color];
		this.attackTable = pieceTable.boards[6];
		this.defenseTable = pieceTable.boards[1];

		// Only the color-0 searcher initialises the factory, sets the bucket index from both
		// colors' counts, and clears the sink, the snapshot and the accumulator.
		if (color == 0) {
			long savedMoves = moveCount;

			// Init factory
			factory.init(condition, branches);

			// Hash index
			hasher.values = condition.getIndexes();
			hashHolder.index = hasher.bucketIndex(condition.getCount(0), condition.getCount(1));

			sink.reset();
			snapshot.clear();
			accumulator.bits = 0;
		}

		// Grab slots
		this.ownSlots = condition.getCells()[color];
		this.opponentSlots = condition.getCells()[opponentColor];

		// Starts from slots enabled by playerState and not excluded by this color's count mask.
		// The loop below may drop more slots.
		this.candidateMask = playerState.value & (~board.counts[color]) & 0xffff;
		this.kind = Encoding.phaseOf[ownSlots[0].getLow()];
		this.pendingHalfMoves = condition.getCount(color);

		this.busyMask = 0;
		moveBits.marks.bits = 0;
		this.flagMask = 0;
		int maxMoves = condition.getCount(color);
		for (int i = 0; i <= 15; i++) {
			// Give references
			Walker slot = ownSlots[i];
			int startSq = NameTable.initial[color][i].square;
			int refSq, nextRef, availDistance;
			boolean whiteSide;
			// A walker whose first and second links coincide has no planned moves. Its reference
			// and next reference are both the start square, and no distance is available.
			if (slot.getFirst() == slot.getSecond()) {
				refSq = nextRef = startSq;
				availDistance = 0;
				whiteSide = false;
			} else {		     
				// Otherwise the first link's rCount is the distance available before the next
				// link's square, and bit 0x2 of its flags sets whiteSide.
				Spp first = (Spp) slot.getFirst().data;
				refSq = startSq;
				nextRef = ((Spp) first.nextSpp.data).gIndex;
				availDistance = first.rCount;
				whiteSide = (0x2 & first.flags) != 0;
			}
			slotInfo[i].init(refSq, nextRef, availDistance, whiteSide);
			ownLinks[i] = slot.getFirst().next();
			homeSquares[i] = ((Spp) slot.getSecond().data).gIndex;

			// Active walkers are remembered so that tryMoveAssigned can apply its special
			// continuation to them.
			if (ownSlots[i].isActive()) {
				flagMask |= (1 << i);
			}
			// With a count of at most 1, slots without any planned move are removed from
			// candidateMask.
			if (maxMoves <= 1 && slot.getFirst() == slot.getSecond()) {
				candidateMask &= ~(1 << i);
			}

			// Grab types
			ownTypes[i] = Encoding.pieceTypes[ownSlots[i].getLow()];
			opponentTypes[i] = Encoding.pieceTypes[opponentSlots[i].getLow()];

			// Determine attacking pieces
			if (opponentTypes[i] == 2 || opponentTypes[i] == 3 || opponentTypes[i] == 4) {
				attackerMask |= (1 << i);
			}
		}

		return moveCount;
	}


	/**
	 * Runs the whole search unless the parameters ask for simulated play, then reports the node
	 * count to the sync gate. Finally it adds BranchLists.NONE to the notifier, which also happens
	 * after a stop.
	 */
	public final void finishSearch() {
		if (publishEnabled) {
			boolean printStrategyMetrics = parameters.printStrategyMetrics;
		}

		if (!parameters.simulatePlaying) {
			searchSlot(-1);
			// The count is reported only when several slave players share a strategy, the search
			// was not stopped, and at least one sync node was seen.
			if (!sharedState.stopped && parameters.numSlavePlayersPerStrategy > 1 && nodeCount > 0) {
				syncGate.checkNodeCount(nodeCount);
			}
		}

		notifier.add(BranchLists.NONE);
	}

	/**
	 * Plays one ply for this color. slotIndex describes the check given by the other side's last
	 * move, as returned by findBestMoveSlot: -1 for no check, Integer.MAX_VALUE for two checking
	 * pieces, or the opponent slot giving check. In double check only the king moves. In single
	 * check the king moves, the checker is captured, or a piece is placed between.
	 */
	private void searchSlot(int slotIndex) {
		// Tested on every ply, so a stop set by acceptStrategy unwinds the recursion without
		// trying further moves.
		if (sharedState.stopped) return;

		// Publish state
		if (parameters.publishStrategiesInterval > 0 && color == 0 
				&& publishEnabled && publishCounter < parameters.publishStrategiesInterval 
				&& moveCount != lastPublished && ++publishCounter == parameters.publishStrategiesInterval) {
			// publishCounter starts at interval minus one and advances only when moveCount changed
			// since the last publication, so the first such call publishes. With interval 5 the
			// counter goes from 4 to 5, publishes and resets to 0; the fifth eligible call after
			// that publishes again.
			publishCounter = 0;
			publishState();
		}

		// Check synchronicity
		if (sink.size() == parameters.slavePlayerHalfMoveSyncDepth && !syncGate.tryAdvance(++nodeCount)) {
			return;
		}

		if (slotIndex != -1) {
			// Double check: only a king move is searched.
			if (slotIndex == Integer.MAX_VALUE) {
				if ((candidateMask & 1) != 0 
						&& (kind == 1 || ownLinks[0] == null || ownLinks[0].prev() != null)) {
					searchOwnChain(slotIndex);
				}
			} else {
				if ((candidateMask & 1) != 0 
						&& (kind == 1 || ownLinks[0] == null || ownLinks[0].prev() != null)) {
					searchOwnChain(slotIndex);
				}
				// Capture of the checking piece on its square.
				tryAssign(slotIndex);
				// Checkers of type 5 or 6 are never blocked. For other types, searchFreeSlots
				// tries the squares between the king and the checker.
				if (opponentTypes[slotIndex] != 5 && opponentTypes[slotIndex] != 6) {
					searchFreeSlots(slotIndex);
				}
			}
		} else {
			// No check: king moves including castling, then slots 1 to 7, then pawn slots 8 to 15.
			searchOwnChain(-1);
			searchMidSlots();
			searchUpperSlots();
		}
	}

	/**
	 * Copies both colors' counts, walker bounds and the remaining links of every slot into
	 * sharedState while holding its monitor. Each bucket is cleared and refilled from the walker's
	 * chain.
	 */
	private void publishState() {
		lastPublished = moveCount;
		synchronized (sharedState) {
			for (int c = 0; c <= 1; c++) {
				sharedState.bestValue[c] = position.getCount(c);
				for (int j = 0; j <= 15; j++) {
					Bucket dest = sharedState.entries[c][j];
					dest.clear();
					Walker slot = position.getCell(c, j);
					sharedState.depths[c][j] = slot.getHigh();
					sharedState.lowerBounds[c][j] = slot.getLow();
					sharedState.upperBounds[c][j] = slot.getDepth();

					Link rover = slot.getFirst();
					Link end = slot.getSecond();
					// For slots 8 to 15, links before the first kind-2 link that capture nothing
					// (negative hIndex) are left out unless they are the last link. For every
					// slot, links whose iffMax is below this color's count are left out.
					boolean acceptingWhites = j >= 8;
					// The walk starts after the first link and stops once the walker's last link
					// has been handled.
					while (rover != null && rover != end) {
						rover = rover.next();
						if (((Spp) rover.data).kind == 2) acceptingWhites = false;

						if ((rover != end && acceptingWhites && ((Spp) rover.data).hIndex < 0) || ((Spp) rover.data).iffMax < position.getCount(color)) {
							continue;
						}

						// Each kept link becomes a PssState entry holding its square, its hIndex
						// and its kind.
						Link offered = dest.add();
						PssState data = (PssState) offered.data;
						data.sequence = ((Spp) rover.data).gIndex;
						data.vMt = ((Spp) rover.data).hIndex;
						data.sign = ((Spp) rover.data).kind;
					}
				}
			}
		}
	}

	/**
	 * Runs in the other side's searcher after a flagged slot lands on the offset34 rank. The slot
	 * named by the moved walker's high value captures it through tryMoveChain's flagged capture.
	 * This requires that the capturer may leave, that its planned square lies inside its reachable
	 * mask, and that the planned link's forward arcs allow the move.
	 */
	private void tryRecapture(int slotIndex) {
		Walker attacker = opponentSlots[slotIndex];
		int capturerSlot = attacker.getHigh();
		if (canLeave(capturerSlot)) {
			int kingSq = factory.pieceSquare(color, 0);
			int pawnSq = factory.pawnSquare(color, capturerSlot);
			// reachableMask returns -1 when no line piece stands behind the capturer, so any
			// planned square passes; otherwise the capturer is limited to that line.
			long validMoves = reachableMask(pawnSq, kingSq);
			Link chain = currentChain(capturerSlot);
			if ((validMoves & (1L << ((Spp) chain.data).gIndex)) != 0 && isMoveAllowed(capturerSlot, ((Spp) chain.data).forwardArcs)) {
				tryMoveChain(capturerSlot, pawnSq, 0, chain, true);
			}
		}
	}

	/**
	 * Tries to capture the checking piece with the slot named by the checker's walker (getHigh; a
	 * value of 0 is excluded). This is done only when the checker's walker has no next link and
	 * the checker stands on its final square. The capturer's current planned link must also target
	 * exactly this checker through hIndex.
	 */
	private void tryAssign(int slotIndex) {
		Walker attacker = opponentSlots[slotIndex];
		if (attacker.getHigh() > 0 && foeLinks[slotIndex] == null 
				&& ((slotIndex < 8 && factory.pieceSquare(opponentColor, slotIndex) == ((Spp) attacker.getSecond().data).gIndex)
						|| (slotIndex >= 8 && factory.pawnSquare(opponentColor, slotIndex) == ((Spp) attacker.getSecond().data).gIndex))) {
			int capturerSlot = attacker.getHigh();
			Link chain = currentChain(capturerSlot);
			if (((Spp) chain.data).hIndex == slotIndex) {
				// Piece capturers use their slot type's table; the checker must be one table step
				// away with empty squares between.
				if (capturerSlot < 8) {
					int pivot1 = factory.pieceSquare(color, capturerSlot);
					int type1 = Encoding.slotTypes[capturerSlot];
					AttackPosition table1 = pieceTable.boards[type1];
					int tile = ((Spp) attacker.getSecond().data).gIndex;
					if (table1.distance[pivot1][tile] == 1
							&& factory.areEmpty(BetweenMasks.betweenMasks[pivot1][tile])) {
						int kingSq = factory.pieceSquare(color, 0);
						// The capture is skipped when the capturer stands on fileMasks of its king
						// with nothing between and isReachable returns true for it.
						if ((LineMasks.fileMasks[kingSq] & (1L << pivot1)) == 0 
								|| !factory.areEmpty(BetweenMasks.betweenMasks[kingSq][pivot1])
								|| !isReachable(pivot1, kingSq)) {
							if (canLeave(capturerSlot) && isMoveAllowed(capturerSlot, ((Spp) chain.data).forwardArcs)) {
								tryMoveLinkHashed(capturerSlot, pivot1, chain);
							}
						}
					}
				} else {
					int tableType, eligibility;
					// Promoted pawn slots capture with their own type's table and eligibility 3.
					// Others use table 6, with eligibility 1 when the planned link has kind 2,
					// which then goes through the promoting capture.
					if (factory.isPromoted(color, capturerSlot)) {
						tableType = ownTypes[capturerSlot];
						eligibility = 3;
					} else {
						tableType = 6;
						eligibility = ((Spp) chain.data).kind == 2 ? 1 : 0;
					}

					int pivot1 = factory.pawnSquare(color, capturerSlot);
					AttackPosition table1 = pieceTable.boards[tableType];
					int tile = ((Spp) attacker.getSecond().data).gIndex;
					if (table1.distance[pivot1][tile] == 1
							&& factory.areEmpty(BetweenMasks.betweenMasks[pivot1][tile])) {
						int kingSq = factory.pieceSquare(color, 0);
						if ((LineMasks.fileMasks[kingSq] & (1L << pivot1)) == 0 
								|| !factory.areEmpty(BetweenMasks.betweenMasks[kingSq][pivot1])
								|| !isReachable(pivot1, kingSq)) {
							if (canLeave(capturerSlot) && isMoveAllowed(capturerSlot, ((Spp) chain.data).forwardArcs)) {
								if (eligibility == 1) {
									tryMoveChainFlagged(capturerSlot, pivot1, chain);
								} else {
									tryMoveChain(capturerSlot, pivot1, eligibility, chain, false);
								}
							}
						}
					}
				}
			}
		}
	}


	/**
	 * Tries to block a single check by moving a piece or pawn onto a square strictly between this
	 * king and the checker. Each candidate slot tests every such square it reaches in one step. It
	 * stops for that slot once the isReachable test matches. Moves onto the planned square follow
	 * the chain; the others are off-plan moves charged with their gap.
	 */
	private void searchFreeSlots(int slotIndex) {
		int attackerSq = slotIndex < 8 ? factory.pieceSquare(opponentColor, slotIndex) : factory.pawnSquare(opponentColor, slotIndex);
		int kingSq = factory.pieceSquare(color, 0);
		long routeSq;
		// An empty between mask means the checker is adjacent, so nothing can be placed between.
		if ((routeSq = BetweenMasks.betweenMasks[kingSq][attackerSq]) != 0) {
			// Pieces
			for (int i = 1; i < 8; i++) {
				if (((1 << i) & candidateMask) != 0) {
					int pivotSq1 = factory.pieceSquare(color, i);

					// Find chain
					Link chain = currentChain(i);

					// Handle routes
					AttackPosition table = pieceTable.boards[Encoding.slotTypes[i]];
					for (int tile : BetweenMasks.betweenSquares[kingSq][attackerSq]) {
						if (table.distance[pivotSq1][tile] == 1) {
							// Disturbs defended path
							if ((LineMasks.fileMasks[kingSq] & (1L << pivotSq1)) != 0
									&& factory.areEmpty(BetweenMasks.betweenMasks[kingSq][pivotSq1])
									&& isReachable(pivotSq1, kingSq)) break;

							// Without a next link, the slot's final square serves as next
							// reference and the gap is measured from its current square.
							if (chain == null) {
								int startSq = homeSquares[i];
								int offset = slotInfo[i].distanceForSquare(table, pivotSq1);
								int gap = slotInfo[i].gapBeforeSquare(table, offset, tile);
								// A move is tried only while budget plus gap stays non-negative.
								// The budget is changed for the recursion and restored afterwards.
								// For example, budget 2 with gap -2 descends with 0, while gap -3
								// is rejected.
								if (pendingHalfMoves + gap >= 0 && factory.areEmpty(BetweenMasks.betweenMasks[pivotSq1][tile])) {
									pendingHalfMoves += gap;
									tryMoveSlot(i, pivotSq1, tile, gap, startSq);
									pendingHalfMoves -= gap;
								}
							} else {
								int reference = ((Spp) chain.data).gIndex;
								int offset = slotInfo[i].distanceFor(table, pivotSq1);

								// With no budget left, the planned square elsewhere, offset 1 and
								// whiteSide clear, this square is not tried for the slot.
								if (pendingHalfMoves != 0 || reference == tile || offset != 1 || slotInfo[i].whiteSide) {
									if (reference == tile) {
										// Reconnect
										if (((Spp) chain.data).hIndex == -1) {
											if (factory.areEmpty(BetweenMasks.betweenMasks[pivotSq1][tile])
													&& canLeave(i) && isMoveAllowed(i, ((Spp) chain.data).forwardArcs)) {
												tryMoveLink(i, pivotSq1, chain);
											}
										} else {
											int gap = slotInfo[i].gapBefore(table, offset, tile);
											if (pendingHalfMoves + gap >= 0 
													&& factory.areEmpty(BetweenMasks.betweenMasks[pivotSq1][tile])
													&& canLeave(i)) {
												pendingHalfMoves += gap;
												tryMoveSlot(i, pivotSq1, tile, gap, ((Spp) chain.data).pCount);
												pendingHalfMoves -= gap;
											}
										}
									} else {
										// Open squares
										int gap = slotInfo[i].gapBefore(table, offset, tile);
										if (pendingHalfMoves + gap >= 0 
												&& factory.areEmpty(BetweenMasks.betweenMasks[pivotSq1][tile])
												&& canLeave(i)) {
											pendingHalfMoves += gap;
											tryMoveSlot(i, pivotSq1, tile, gap, ((Spp) chain.data).pCount);
											pendingHalfMoves -= gap;
										}
									}
								}
							}
						}
					}
				}
			}

			// Upper
			for (int i = 8; i <= 15; i++) {
				// Besides being a candidate, a pawn slot must be busy, chainless, or allowed by
				// the backward arcs of the link it stands on.
				if (((1 << i) & candidateMask) != 0 
						&& ((busyMask & (1 << i)) != 0 || ownLinks[i] == null || isMoveAllowed(i, ((Spp) ownLinks[i].prev().data).backwardArcs))) {
					int pivotSq1 = factory.pawnSquare(color, i);

					// Find chain
					Link chain = currentChain(i);

					// Handle routes
					if (factory.isPromoted(color, i)) {
						// Promoted pawn slots block like pieces, using their own type's table and
						// eligibility 3 through tryMoveCounted.
						AttackPosition table = pieceTable.boards[ownTypes[i]];
						for (int tile : BetweenMasks.betweenSquares[kingSq][attackerSq]) {
							if (table.distance[pivotSq1][tile] == 1) {
								// Disturbs defended path
								if ((LineMasks.fileMasks[kingSq] & (1L << pivotSq1)) != 0
										&& factory.areEmpty(BetweenMasks.betweenMasks[kingSq][pivotSq1])
										&& isReachable(pivotSq1, kingSq)) break;

								if (chain == null) {
									int startSq = homeSquares[i];
									int offset = slotInfo[i].distanceForSquare(table, pivotSq1);
									int gap = slotInfo[i].gapBeforeSquare(table, offset, tile);
									if (pendingHalfMoves + gap >= 0 && factory.areEmpty(BetweenMasks.betweenMasks[pivotSq1][tile])) {
										pendingHalfMoves += gap;
										tryMoveCounted(i, pivotSq1, tile, 3, gap, startSq);
										pendingHalfMoves -= gap;
									}
								} else {
									int reference = ((Spp) chain.data).gIndex;
									// Here the skip test uses the table distance to the planned
									// square instead of the slot's offset.
									if (pendingHalfMoves != 0 || reference == tile || table.distance[pivotSq1][reference] != 1 || slotInfo[i].whiteSide) {
										int offset = slotInfo[i].distanceFor(table, pivotSq1);

										if (reference == tile) {
											// Reconnect
											if (((Spp) chain.data).hIndex == -1) {
												if (factory.areEmpty(BetweenMasks.betweenMasks[pivotSq1][tile])
														&& canLeave(i) && isMoveAllowed(i, ((Spp) chain.data).forwardArcs)) {
													tryMoveAssigned(i, pivotSq1, 3, chain);
												}
											} else {
												int gap = slotInfo[i].gapBefore(table, offset, tile);
												if (pendingHalfMoves + gap >= 0 
														&& factory.areEmpty(BetweenMasks.betweenMasks[pivotSq1][tile])
														&& canLeave(i)) {
													pendingHalfMoves += gap;
													tryMoveCounted(i, pivotSq1, tile, 3, gap, ((Spp) chain.data).pCount);
													pendingHalfMoves -= gap;
												}
											}
										} else {
											// Open squares
											int gap = slotInfo[i].gapBefore(table, offset, tile);
											if (pendingHalfMoves + gap >= 0 && factory.areEmpty(BetweenMasks.betweenMasks[pivotSq1][tile])
													&& canLeave(i)) {
												pendingHalfMoves += gap;
												tryMoveCounted(i, pivotSq1, tile, 3, gap, ((Spp) chain.data).pCount);
												pendingHalfMoves -= gap;
											}
										}
									}
								}
							}
						}
					} else if (chain != null) {
						// Unpromoted pawns need a chain and block only with a step on their own
						// file that attackTable reaches in one move.
						for (int tile : BetweenMasks.betweenSquares[kingSq][attackerSq]) {
							if (attackTable.distance[pivotSq1][tile] == 1 
									&& BoardTables.files[pivotSq1] == BoardTables.files[tile]) {
								// Disturbs defended path
								if ((LineMasks.fileMasks[kingSq] & (1L << pivotSq1)) != 0
										&& factory.areEmpty(BetweenMasks.betweenMasks[kingSq][pivotSq1])
										&& isReachable(pivotSq1, kingSq)) break;

								int reference = ((Spp) chain.data).gIndex;

								// A null edge means the planned square is not one pawn move away.
								// In that case only the single step forward is tried, with gap 0.
								Edge part = attackTable.edge[pivotSq1][reference];
								if (part == null) {
									if (tile == pivotSq1 + Geometry.offset1m1[color]) {
										tryMoveCounted(i, pivotSq1, pivotSq1 + Geometry.offset1m1[color], 0, 0, ((Spp) chain.data).pCount);
									}
								} else if (pendingHalfMoves != 0 || reference == tile || ((Spp) ownLinks[i].prev().data).sppCount != 1 || attackTable.distance[pivotSq1][reference] != 1) {
									// On the planned square a non-capturing link is followed, by
									// promotion when the link has kind 2.
									if (reference == tile) {
										// Reconnect
										if (((Spp) chain.data).hIndex == -1
												&& factory.areEmpty(BetweenMasks.betweenMasks[pivotSq1][tile])
												&& canLeave(i) && isMoveAllowed(i, ((Spp) chain.data).forwardArcs)) {
											if (((Spp) chain.data).kind == 2) {
												tryMoveFlagged(i, pivotSq1, chain);
											} else {
												tryMoveAssigned(i, pivotSq1, 0, chain);
											}
										}
									} else if (attackTable.distance[tile][reference] == 1 
											&& !ownSlots[i].isActive() 
											&& canLeave(i)) {
										// A pawn whose previous link has sppCount 2 (moves of its step) replaces a
										// planned two-step with a one-step block at no budget
										// cost. Other step counts change the budget by sppCount
										// minus 2.
										int gap = ((Spp) ownLinks[i].prev().data).sppCount - 2;
										if (pendingHalfMoves + gap >= 0) {
											pendingHalfMoves += gap;
											tryMoveCounted(i, pivotSq1, tile, 0, gap, ((Spp) chain.data).pCount);
											pendingHalfMoves -= gap;
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}


	/**
	 * Generates king moves. With no next link, the king may step to any masked defenseTable edge
	 * square that is empty and not attacked. At the first link of its chain, with kind allowing
	 * castling, only castling is tried, and only without check. Otherwise either the planned
	 * square alone (fast path) or every edge is tried, following the chain on the planned square.
	 */
	private void searchOwnChain(int slotIndex) {
		if ((candidateMask & 1) != 0 && canLeave(0)) {
			int kingSq = factory.pieceSquare(color, 0);

			Link chain;
			if ((chain = currentChain(0)) == null) {
				int startSq = homeSquares[0];
				int offset = slotInfo[0].distanceForSquare(defenseTable, kingSq);
				for (Edge part : defenseTable.edgesByColor[kingSq]) {
					if ((defenseTable.edgeMask[kingSq] & (1 << part.bit)) != 0) {
						int follow = part.to;
						int gap = slotInfo[0].gapBeforeSquare(defenseTable, offset, follow);
						// Each target must be empty and not attacked by the opponent; the king's
						// origin square is passed as the extra argument to the attack test.
						if (pendingHalfMoves + gap >= 0 && factory.isEmpty(follow) && !factory.attacks(opponentColor, follow, 1L << part.from)) {
							pendingHalfMoves += gap;
							tryMoveSlot(0, part.from, follow, gap, startSq);
							pendingHalfMoves -= gap;
						}
					}
				}
				return;
			}

			// A null prev().prev() means the planned link is the first after the walker's start.
			if (kind != 1 && chain.prev().prev() == null) {
				if (slotIndex == -1) {
					// Eligible for castling
					Link rookChain = currentChain(Encoding.rookSlots[kind]);
					// Castling needs the king's planned link allowed, the rook slot free to leave,
					// and the rook link's forward arcs allowed under slot 0's mark bit.
					if (isMoveAllowed(0, ((Spp) chain.data).forwardArcs) 
							&& canLeave(Encoding.rookSlots[kind])
							&& isMoveAllowed(0, ((Spp) rookChain.data).forwardArcs)) {
						tryCastling();
					}
				}
			} else {
				int offset = slotInfo[0].distanceFor(defenseTable, kingSq);
				int reference = ((Spp) chain.data).gIndex;
				// Fast path: with no spare budget, offset 1 and whiteSide clear, only the step to
				// the planned square is tried, and only when that square is not attacked.
				if (pendingHalfMoves == 0 && offset == 1 && !slotInfo[0].whiteSide) {
					// Fast detach only for same distance and preference
					if (!factory.attacks(opponentColor, reference, 1L << kingSq)) {
						Edge part = defenseTable.edge[kingSq][reference];
						if (part != null) {
							tryMoveLinkDirect(chain, part);
						}
					}
				} else {
					for (Edge part : defenseTable.edgesByColor[kingSq]) {
						if ((defenseTable.edgeMask[kingSq] & (1 << part.bit)) != 0) {
							int follow = part.to;

							// An edge to the planned square follows the chain; any other edge is
							// an off-plan step charged with its gap.
							if (follow == reference) {
								// Reconnect
								if (!factory.attacks(opponentColor, follow, 1L << part.from)) {
									tryMoveLinkDirect(chain, part);
								}
							} else {
								// Open squares
								int gap = slotInfo[0].gapBefore(defenseTable, offset, follow);
								if (pendingHalfMoves + gap >= 0 && factory.isEmpty(follow) && !factory.attacks(opponentColor, follow, 1L << part.from)) {
									pendingHalfMoves += gap;
									tryMoveSlot(0, part.from, follow, gap, ((Spp) chain.data).pCount);
									pendingHalfMoves -= gap;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Tries castling on the side given by kind. Both the king and rook links advance together,
	 * both slot infos point at the castled squares, the other side searches, and afterwards
	 * everything returns to fixed pre-castling values.
	 */
	private void tryCastling() {
		int homeRank = Geometry.homeRank[color];
		int home = BoardTables.castlingSquares[homeRank][4];
		if (kind == 2) {
			int target = BoardTables.castlingSquares[homeRank][5];
			int turnstone = BoardTables.castlingSquares[homeRank][6];
			int rookSq = BoardTables.castlingSquares[homeRank][7];
			// The squares the king passes must be empty and not attacked by the opponent.
			if (factory.areEmpty(1L << target | 1L << turnstone) 
					&& !factory.isAttacked(opponentColor, target)
					&& !factory.isAttacked(opponentColor, turnstone)) {
				// Code 3 continues below the castling only if the notifier accepts the joined
				// strategy. Code 4 records a strategy and ends this branch. Any code other than 1,
				// 3 or 4 abandons castling.
				switch (factory.castle(color, 2)) {
				case 1:
					break;
				case 3:
					sink.push(0, ((Spp) ownLinks[0].data).gIndex);
					boolean ok = !checkStrategy();
					sink.pop();
					if (ok) {
						factory.undoCastle(color, 2);
						return;
					}
					break;
				case 4:
					sink.push(0, ((Spp) ownLinks[0].data).gIndex);
					applyStrategyStep();
					sink.pop();
					factory.undoCastle(color, 2);
					return;
				default:
					return;
				}

				// Remember forward masks
				long castleMaskA = snapshot.castleMaskA.bits;
				// The five snapshot words are saved so that the arcs added for the king and rook
				// links can be removed after the recursion.
				long castleMaskB = snapshot.castleMaskB.bits;
				long castleMaskC = snapshot.castleMaskC.bits;
				long castleMaskD = snapshot.castleMaskD.bits;
				long castleMaskE = snapshot.castleMaskE.bits;

				sink.push(0, ((Spp) ownLinks[0].data).gIndex);
				Link target1 = ownLinks[0];
				Link turnstone1 = ownLinks[3];
				Spp targetSpp = (Spp) target1.data;
				Spp turnstoneSpp = (Spp) turnstone1.data;
				// Adds the forward arcs of both planned links in one call, then advances both
				// chains.
				snapshot.add(targetSpp.forwardArcs.source, turnstoneSpp.forwardArcs.source);
				ownLinks[0] = ownLinks[0].next();
				ownLinks[3] = ownLinks[3].next();

				// Check detection treats the castling as the rook's move; the result tells the
				// other side which check it must answer.
				int newSlotIndex = findBestMoveSlot(3, rookSq, target, 0, false);

				// King drive
				slotInfo[0].reference = turnstone;
				// If the king's chain ends here, no distance remains and the next reference stays
				// on the castled square. Otherwise the used link's rCount and the next link's
				// pCount take over.
				if (ownLinks[0] == null) {
					slotInfo[0].availableDistance = 0;
					slotInfo[0].nextReference = turnstone;
				} else {
					slotInfo[0].availableDistance = targetSpp.rCount;
					slotInfo[0].nextReference = ((Spp) ownLinks[0].data).pCount;
				}

				// Rook drive
				slotInfo[3].reference = target;
				if (ownLinks[3] == null) {
					slotInfo[3].availableDistance = 0;
					slotInfo[3].nextReference = target;
				} else {
					slotInfo[3].availableDistance = turnstoneSpp.rCount;
					slotInfo[3].nextReference = ((Spp) ownLinks[3].data).pCount;
				}

				// Recurse
				master.searchSlot(newSlotIndex);

				// Restore all
				snapshot.castleMaskA.bits = castleMaskA;
				snapshot.castleMaskB.bits = castleMaskB;
				snapshot.castleMaskC.bits = castleMaskC;
				snapshot.castleMaskD.bits = castleMaskD;
				snapshot.castleMaskE.bits = castleMaskE;
				factory.undoCastle(color, 2);
				sink.pop();
				ownLinks[0] = target1;
				ownLinks[3] = turnstone1;
				// Slot info is reset to constants (king at home with one step available, rook on
				// its square) rather than to saved values.
				slotInfo[0].reference = home;
				slotInfo[0].availableDistance = 1;
				slotInfo[0].nextReference = turnstone;
				slotInfo[3].reference = rookSq;
				slotInfo[3].availableDistance = 0;
				slotInfo[3].nextReference = target;
			}
			return;
		}

		// Other side: squares 0, 2 and 3 and rook slot 2, the same sequence with castle code 4.
		int target = BoardTables.castlingSquares[homeRank][0];
		int turnstone = BoardTables.castlingSquares[homeRank][2];
		int rookSq = BoardTables.castlingSquares[homeRank][3];
		// Every square between home and square 0 must be empty, and squares 2 and 3 must not be
		// attacked.
		if (factory.areEmpty(BetweenMasks.betweenMasks[home][target])
				&& !factory.isAttacked(opponentColor, turnstone)
				&& !factory.isAttacked(opponentColor, rookSq)) {
			switch (factory.castle(color, 4)) {
			case 1:
				break;
			case 3:
				sink.push(0, ((Spp) ownLinks[0].data).gIndex);
				boolean ok = !checkStrategy();
				sink.pop();
				if (ok) {
					factory.undoCastle(color, 4);
					return;
				}
				break;
			case 4:
				sink.push(0, ((Spp) ownLinks[0].data).gIndex);
				applyStrategyStep();
				sink.pop();
				factory.undoCastle(color, 4);
				return;
			default:
				return;
			}

			// Remember forward masks
			long castleMaskA = snapshot.castleMaskA.bits;
			long castleMaskB = snapshot.castleMaskB.bits;
			long castleMaskC = snapshot.castleMaskC.bits;
			long castleMaskD = snapshot.castleMaskD.bits;
			long castleMaskE = snapshot.castleMaskE.bits;

			sink.push(0, ((Spp) ownLinks[0].data).gIndex);
			Link target1 = ownLinks[0];
			Link turnstone1 = ownLinks[2];
			Spp targetSpp = (Spp) target1.data;
			Spp turnstoneSpp = (Spp) turnstone1.data;
			snapshot.add(targetSpp.forwardArcs.source, turnstoneSpp.forwardArcs.source);
			ownLinks[0] = ownLinks[0].next();
			ownLinks[2] = ownLinks[2].next();

			int newSlotIndex = findBestMoveSlot(2, target, rookSq, 0, false);

			// King drive
			slotInfo[0].reference = turnstone;
			if (ownLinks[0] == null) {
				slotInfo[0].availableDistance = 0;
				slotInfo[0].nextReference = turnstone;
			} else {
				slotInfo[0].availableDistance = targetSpp.rCount;
				slotInfo[0].nextReference = ((Spp) ownLinks[0].data).pCount;
			}

			// Rook drive
			slotInfo[2].reference = rookSq;
			if (ownLinks[2] == null) {
				slotInfo[2].availableDistance = 0;
				slotInfo[2].nextReference = rookSq;
			} else {
				slotInfo[2].availableDistance = turnstoneSpp.rCount;
				slotInfo[2].nextReference = ((Spp) ownLinks[2].data).pCount;
			}

			// Recurse
			master.searchSlot(newSlotIndex);

			// Restore all
			snapshot.castleMaskA.bits = castleMaskA;
			snapshot.castleMaskB.bits = castleMaskB;
			snapshot.castleMaskC.bits = castleMaskC;
			snapshot.castleMaskD.bits = castleMaskD;
			snapshot.castleMaskE.bits = castleMaskE;
			factory.undoCastle(color, 4);
			sink.pop();
			ownLinks[0] = target1;
			ownLinks[2] = turnstone1;
			slotInfo[0].reference = home;
			slotInfo[0].availableDistance = 1;
			slotInfo[0].nextReference = turnstone;
			slotInfo[2].reference = target;
			slotInfo[2].availableDistance = 0;
			slotInfo[2].nextReference = rookSq;
		}
	}

	/**
	 * Generates moves for slots 1 to 7. A slot needs candidacy and canLeave. The rook kept for
	 * castling (slot 2 for kind 4, slot 3 for kind 2) is held back while its chain is at its first
	 * link. Targets are limited by reachableMask, chainless slots make only off-plan moves, and
	 * the others follow the planned square or deviate with a gap.
	 */
	private void searchMidSlots() {
		int kingSq = factory.pieceSquare(color, 0);
		for (int i = 1; i < 8; i++) {
			if (((1 << i) & candidateMask) != 0 && canLeave(i)
					&& (kind != 4 || i != 2 || ownLinks[i] == null || ownLinks[i].prev().prev() != null)
					&& (kind != 2 || i != 3 || ownLinks[i] == null || ownLinks[i].prev().prev() != null)) {

				int pivotSq = factory.pieceSquare(color, i);
				Link chain = currentChain(i);

				// Find routes
				long routeSq;
				// -1 lets every square through; otherwise only the line squares from reachableMask
				// pass.
				if ((routeSq = reachableMask(pivotSq, kingSq)) != 0) {
					AttackPosition table = pieceTable.boards[Encoding.slotTypes[i]];
					if (chain == null) {
						int startSq = homeSquares[i];
						int offset = slotInfo[i].distanceForSquare(table, pivotSq);
						for (Edge part : table.edgesByColor[pivotSq]) {
							if ((table.edgeMask[pivotSq] & (1 << part.bit)) != 0) {
								int follow = part.to;
								int gap = slotInfo[i].gapBeforeSquare(table, offset, follow);
								if (pendingHalfMoves + gap >= 0 && (routeSq & (1L << follow)) != 0 && factory.areEmpty(part.betweenMask)) {
									pendingHalfMoves += gap;
									tryMoveSlot(i, part.from, follow, gap, startSq);
									pendingHalfMoves -= gap;
								}
							}
						}
					} else {
						int reference = ((Spp) chain.data).gIndex;
						int offset = slotInfo[i].distanceFor(table, pivotSq);
						// Fast path as for the king: only the planned edge is tried, through
						// tryMoveLinkExt.
						if (pendingHalfMoves == 0 && offset == 1 && !slotInfo[i].whiteSide) {
							// Fast detach only for same distance and preference
							Edge part;
							if ((routeSq & (1L << reference)) != 0 && (part = table.edge[pivotSq][reference]) != null) {
								tryMoveLinkExt(i, chain, part);
							}
						} else {
							for (Edge part : table.edgesByColor[pivotSq]) {
								if ((table.edgeMask[pivotSq] & (1 << part.bit)) != 0 && (routeSq & (1L << part.to)) != 0) {
									int follow = part.to;
									if (follow == reference) {
										// Reconnect
										tryMoveLinkExt(i, chain, part);
									} else {
										// Open squares
										int gap = slotInfo[i].gapBefore(table, offset, follow);
										if (pendingHalfMoves + gap >= 0 && factory.areEmpty(part.betweenMask)) {
											pendingHalfMoves += gap;
											tryMoveSlot(i, part.from, follow, gap, ((Spp) chain.data).pCount);
											pendingHalfMoves -= gap;
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Generates pawn-slot moves. Chainless slots move only when promoted, as off-plan moves.
	 * Promoted slots with a chain act like pieces through tryMoveChainExt. Unpromoted pawns step
	 * forward when the planned square is not one move away, or else follow their planned link,
	 * with an extra single step from the start rank.
	 */
	private void searchUpperSlots() {
		int kingSq = factory.pieceSquare(color, 0);
		for (int i = 8; i <= 15; i++) {
			if (((1 << i) & candidateMask) != 0 && canLeave(i)) {
				Link chain = currentChain(i);
				int pivotSq = factory.pawnSquare(color, i);

				long routeSq;
				if ((routeSq = reachableMask(pivotSq, kingSq)) != 0) {
					if (chain == null) {
						if (factory.isPromoted(color, i)) {
							AttackPosition table = pieceTable.boards[ownTypes[i]];
							int startSq = homeSquares[i];
							int offset = slotInfo[i].distanceForSquare(table, pivotSq);
							for (Edge part : table.edgesByColor[pivotSq]) {
								if ((table.edgeMask[pivotSq] & (1 << part.bit)) != 0) {
									int follow = part.to;
									int gap = slotInfo[i].gapBeforeSquare(table, offset, follow);
									if (pendingHalfMoves + gap >= 0 && (routeSq & (1L << follow)) != 0 && factory.areEmpty(part.betweenMask)) {
										pendingHalfMoves += gap;
										tryMoveCounted(i, part.from, follow, 3, gap, startSq);
										pendingHalfMoves -= gap;
									}
								}
							}
						}
					} else {
						int reference = ((Spp) chain.data).gIndex;

						if (factory.isPromoted(color, i)) {
							AttackPosition table = pieceTable.boards[ownTypes[i]];
							int offset = slotInfo[i].distanceFor(table, pivotSq);
							if (pendingHalfMoves == 0 && offset == 1 && !slotInfo[i].whiteSide) {
								// Fast detach only for same distance and preference
								Edge part;
								// For promoted slots the shortcut looks up the edge to the
								// planned square, which the route test also uses.
								if ((routeSq & (1L << reference)) != 0 && (part = table.edge[pivotSq][reference]) != null) {
									tryMoveChainExt(i, chain, part);
								}
							} else {
								for (Edge part : table.edgesByColor[pivotSq]) {
									if ((table.edgeMask[pivotSq] & (1 << part.bit)) != 0 && (routeSq & (1L << part.to)) != 0) {
										int follow = part.to;
										if (follow == reference) {
											// Reconnect
											tryMoveChainExt(i, chain, part);
										} else {
											// Open squares
											int gap = slotInfo[i].gapBefore(table, offset, follow);
											if (pendingHalfMoves + gap >= 0 && factory.areEmpty(part.betweenMask)) {
												pendingHalfMoves += gap;
												tryMoveCounted(i, part.from, follow, 3, gap, ((Spp) chain.data).pCount);
												pendingHalfMoves -= gap;
											}
										}
									}
								}
							}
						} else {
							Edge attackPart;
							// No edge to the planned square: only the one-square step forward is
							// tried, free of gap, if the route mask allows it.
							if ((attackPart = attackTable.edge[pivotSq][reference]) == null) {
								int follow = pivotSq + Geometry.offset1m1[color];
								if ((routeSq & (1L << follow)) != 0) {
									Edge stepPart = attackTable.edge[pivotSq][follow];
									if (factory.areEmpty(stepPart.betweenMask)) {
										tryMoveCounted(i, pivotSq, follow, 0, 0, ((Spp) chain.data).pCount);
									}
								}
							} else if ((routeSq & (1L << reference)) != 0) {
								// With hIndex -1 the planned move captures nothing and is followed
								// directly, by promotion for kind 2. Otherwise it is played as a
								// capture only when the victim's chain is done and the victim
								// stands on the planned square.
								int hIndex = ((Spp) chain.data).hIndex;
								if (hIndex == -1) {
									// Reconnect
									if (factory.areEmpty(attackPart.betweenMask) && isMoveAllowed(i, ((Spp) chain.data).forwardArcs)) {
										if (((Spp) chain.data).kind == 2) {
											tryMoveFlagged(i, pivotSq, chain);
										} else {
											tryMoveAssigned(i, pivotSq, 0, chain);
										}
									}
								} else if (foeLinks[hIndex] == null 
										&& (hIndex < 8 && factory.pieceSquare(opponentColor, hIndex) == reference 
												|| hIndex >= 8 && factory.pawnSquare(opponentColor, hIndex) == reference)
										&& isMoveAllowed(i, ((Spp) chain.data).forwardArcs)) {
									if (((Spp) chain.data).kind == 2) {
										tryMoveChainFlagged(i, pivotSq, chain);
									} else {
										tryMoveChain(i, pivotSq, 0, chain, false);
									}
								}

								// A pawn on its start rank (offset16) whose planned square lies
								// on the offset34 rank may also try a one-step advance. The budget
								// changes by the previous link's sppCount (moves of its step) minus 2.
								if (BoardTables.ranks[pivotSq] == Geometry.offset16[color] 
										&& BoardTables.ranks[reference] == Geometry.offset34[color] && !ownSlots[i].isActive()) {
									int follow = pivotSq + Geometry.offset1m1[color];
									int gap = ((Spp) ownLinks[i].prev().data).sppCount - 2;
									if (pendingHalfMoves + gap >= 0 && (routeSq & (1L << follow)) != 0 && factory.isEmpty(follow)) {
										pendingHalfMoves += gap;
										tryMoveCounted(i, pivotSq, follow, 0, gap, ((Spp) chain.data).pCount);
										pendingHalfMoves -= gap;
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Follows a promoted pawn's planned link along part. A non-capturing link goes to
	 * tryMoveAssigned. A capturing link whose square is empty becomes an off-plan counted move
	 * with its gap. Otherwise the capture is made when the victim's chain is finished and the
	 * victim stands on the square.
	 */
	private void tryMoveChainExt(int slotIndex, Link chain, Edge part) {
		int hIndex;
		if ((hIndex = ((Spp) chain.data).hIndex) == -1) {
			if (factory.areEmpty(part.betweenMask) && isMoveAllowed(slotIndex, ((Spp) chain.data).forwardArcs)) {
				tryMoveAssigned(slotIndex, part.from, 3, chain);
			}
			return;
		}
		if (factory.isEmpty(part.to)) {
			AttackPosition table = pieceTable.boards[ownTypes[slotIndex]];
			int offset = slotInfo[slotIndex].distanceFor(table, part.from);
			int gap = slotInfo[slotIndex].gapBefore(table, offset, part.to);
			if (pendingHalfMoves + gap >= 0 && factory.areEmpty(part.pathMask)) {
				pendingHalfMoves += gap;
				tryMoveCounted(slotIndex, part.from, part.to, 3, gap, ((Spp) chain.data).pCount);
				pendingHalfMoves -= gap;
			}
			return;
		}
		if (foeLinks[hIndex] == null && factory.areEmpty(part.pathMask) 
				&& (hIndex < 8 && factory.pieceSquare(opponentColor, hIndex) == part.to 
						|| hIndex >= 8 && factory.pawnSquare(opponentColor, hIndex) == part.to)
				&& isMoveAllowed(slotIndex, ((Spp) chain.data).forwardArcs)) {
			tryMoveChain(slotIndex, part.from, 3, chain, false);
		}
	}

	/**
	 * Same three-way dispatch for slots 1 to 7, using their slot type's table and the untyped
	 * factory calls: plain link, off-plan move onto an empty planned capture square, or a
	 * tryMoveLinkHashed capture.
	 */
	private void tryMoveLinkExt(int slotIndex, Link chain, Edge part) {
		int hIndex;
		if ((hIndex = ((Spp) chain.data).hIndex) == -1) {
			if (factory.areEmpty(part.betweenMask) && isMoveAllowed(slotIndex, ((Spp) chain.data).forwardArcs)) {
				tryMoveLink(slotIndex, part.from, chain);
			}
			return;
		}
		if (factory.isEmpty(part.to)) {
			AttackPosition table = pieceTable.boards[Encoding.slotTypes[slotIndex]];
			int offset = slotInfo[slotIndex].distanceFor(table, part.from);
			int gap = slotInfo[slotIndex].gapBefore(table, offset, part.to);
			if (pendingHalfMoves + gap >= 0 && factory.areEmpty(part.pathMask)) {
				pendingHalfMoves += gap;
				tryMoveSlot(slotIndex, part.from, part.to, gap, ((Spp) chain.data).pCount);
				pendingHalfMoves -= gap;
			}
			return;
		}
		if (foeLinks[hIndex] == null && factory.areEmpty(part.pathMask) 
				&& (hIndex < 8 && factory.pieceSquare(opponentColor, hIndex) == part.to 
						|| hIndex >= 8 && factory.pawnSquare(opponentColor, hIndex) == part.to)
				&& isMoveAllowed(slotIndex, ((Spp) chain.data).forwardArcs)) {
			tryMoveLinkHashed(slotIndex, part.from, chain);
		}
	}

	/**
	 * King version of the dispatch, on slot 0 with defenseTable; only emptiness of the target
	 * square is tested, with no between-square mask.
	 */
	private void tryMoveLinkDirect(Link chain, Edge part) {
		int hIndex;
		if ((hIndex = ((Spp) chain.data).hIndex) == -1) {
			if (factory.isEmpty(part.to) && isMoveAllowed(0, ((Spp) chain.data).forwardArcs)) {
				tryMoveLink(0, part.from, chain);
			}
			return;
		}
		if (factory.isEmpty(part.to)) {
			int offset = slotInfo[0].distanceFor(defenseTable, part.from);
			int gap = slotInfo[0].gapBefore(defenseTable, offset, part.to);
			if (pendingHalfMoves + gap >= 0) {
				pendingHalfMoves += gap;
				tryMoveSlot(0, part.from, part.to, gap, ((Spp) chain.data).pCount);
				pendingHalfMoves -= gap;
			}
			return;
		}
		if (foeLinks[hIndex] == null 
				&& (hIndex < 8 && factory.pieceSquare(opponentColor, hIndex) == part.to 
						|| hIndex >= 8 && factory.pawnSquare(opponentColor, hIndex) == part.to)
				&& isMoveAllowed(0, ((Spp) chain.data).forwardArcs)) {
			tryMoveLinkHashed(0, part.from, chain);
		}
	}

	// Result codes of the factory moves: 1 continues the search, 3 checks the stored strategy, 4 records a strategy
	private void tryMoveSlot(int slotIndex, int start, int end, int gap, int nextReference) {
		// Off-plan move from start to end that does not consume the slot's planned link. The slot
		// becomes busy and keeps its place in the chain. A negative gap re-anchors its reference
		// square through markSlot.
		switch (factory.move(color, slotIndex, start, end)) {
		case 1:
			break;
		// Continues below the move only when the notifier accepts the joined strategy. A
		// rejection, which also sets stopped, undoes the move and returns.
		case 3:
			sink.push(slotIndex, end);
			boolean ok = !checkStrategy();
			sink.pop();
			if (ok) {
				factory.undoMove(color, slotIndex, start, end);
				return;
			}
			break;
		// Records the strategy, undoes the move and falls through to return.
		case 4:
			sink.push(slotIndex, end);
			applyStrategyStep();
			sink.pop();
			factory.undoMove(color, slotIndex, start, end);
		default:
			return;
		}

		// Member push
		sink.push(slotIndex, end);
		int savedBusyMask = busyMask;
		long savedForwardMaskA = 0, savedForwardMaskB = 0, savedForwardMaskC = 0, savedForwardMaskD = 0, savedForwardMaskE = 0;
		long savedRetroMask = accumulator.bits;

		// Remember forward masks
		if (ownLinks[slotIndex] != null) {
			// The snapshot words change only when the slot still has a next link, so they are
			// saved and restored under the same test.
			savedForwardMaskA = snapshot.castleMaskA.bits;
			savedForwardMaskB = snapshot.castleMaskB.bits;
			savedForwardMaskC = snapshot.castleMaskC.bits;
			savedForwardMaskD = snapshot.castleMaskD.bits;
			savedForwardMaskE = snapshot.castleMaskE.bits;

			Spp movSpp = (Spp) ownLinks[slotIndex].prev().data;
			// Leaving the planned path adds the backward arcs of the link the slot stood on to the
			// snapshot.
			snapshot.add(movSpp.backwardArcs.source);
		}

		busyMask |= (1 << slotIndex);

		int savedHashIndex = hashHolder.index;
		int savedCandidateMask = candidateMask;
		int savedMoveBits = moveBits.marks.bits;
		int savedDistance = 0, savedReference = 0, savedAvailableDistance = 0, savedNextReference = 0;
		ReferenceSquareInfo slot = slotInfo[slotIndex];
		// Negative gap: the slot's reference moves to end. availableDistance becomes the larger of
		// the distance left (available minus walked) and the table distance from end to
		// nextReference. For example, available 4, walked 1 and table distance 2 give 3.
		if (gap < 0) {
			savedDistance = slot.distance;
			savedReference = slot.reference;
			savedAvailableDistance = slot.availableDistance;
			savedNextReference = slot.nextReference;
			markSlot(slotIndex, end, gap, Math.max(savedAvailableDistance - savedDistance, pieceTable.boards[Encoding.slotTypes[slotIndex]].distance[end][nextReference]), nextReference);
		} else {
			// Non-negative gap: the move only counts as one more step toward the current
			// reference.
			slot.distance++;
		}

		// Recurse
		master.searchSlot(findBestMoveSlot(slotIndex, start, end, 0, false));

		// Restore all
		accumulator.bits = savedRetroMask;

		// Only markSlot changes candidateMask, the hash index and the marks, so they are restored
		// only on that path.
		if (gap < 0) {
			candidateMask = savedCandidateMask;
			hashHolder.index = savedHashIndex;
			moveBits.marks.bits = savedMoveBits;
			slot.distance = savedDistance;
			slot.reference = savedReference;
			slot.availableDistance = savedAvailableDistance;
			slot.nextReference = savedNextReference;
		} else {
			slot.distance--;
		}

		if (ownLinks[slotIndex] != null) {
			snapshot.castleMaskA.bits = savedForwardMaskA;
			snapshot.castleMaskB.bits = savedForwardMaskB;
			snapshot.castleMaskC.bits = savedForwardMaskC;
			snapshot.castleMaskD.bits = savedForwardMaskD;
			snapshot.castleMaskE.bits = savedForwardMaskE;
		}

		busyMask = savedBusyMask;

		// Undo move
		factory.undoMove(color, slotIndex, start, end);
		sink.pop();
	}

	/**
	 * Follows the slot's planned link to its square. Arriving with spare distance on an unbounded
	 * link is pruned or rebudgeted. Then the slot info is re-anchored at end (flag-4 links only
	 * count a step), the link's forward arcs and mask1 are committed, the chain advances, and the
	 * other side searches.
	 */
	private void tryMoveLink(int slotIndex, int start, Link link) {
		Spp movSpp = (Spp) link.data;
		int end = movSpp.gIndex;
		switch (factory.move(color, slotIndex, start, end)) {
		case 1:
			break;
		case 3:
			sink.push(slotIndex, end);
			boolean ok = !checkStrategy();
			sink.pop();
			if (ok) {
				factory.undoMove(color, slotIndex, start, end);
				return;
			}
			break;
		case 4:
			sink.push(slotIndex, end);
			applyStrategyStep();
			sink.pop();
			factory.undoMove(color, slotIndex, start, end);
		default:
			return;
		}

		// Tight pruning
		ReferenceSquareInfo slot;
		// Spare steps left when the link is reached: availableDistance minus (distance + 1). For
		// example, available 3 after 0 steps leaves 2.
		int advancedDistance = (slot = slotInfo[slotIndex]).availableDistance - (slot.distance + 1);
		int savedHashIndex = hashHolder.index;
		int savedHalfMoves = pendingHalfMoves;
		int extraDistance = 0;
		if (advancedDistance > 0 && movSpp.isUnbounded()) {
			// Under path splitting the spare steps stay with this slot, which is allowed only on
			// the chain's last link; earlier links are pruned.
			if (pathSplit) {
				if (link.next() != null) {
					factory.undoMove(color, slotIndex, start, end);
					return;
				}
				extraDistance = advancedDistance;
			} else {
				// Without splitting the spare steps return to the budget. If the budget is still
				// at most 1 and the link's backward arcs have node -1, the move is dropped. For
				// example, budget 0 plus 1 spare gives 1 and is dropped.
				pendingHalfMoves += advancedDistance;
				if (pendingHalfMoves <= 1 && movSpp.backwardArcs.node == -1) {
					pendingHalfMoves -= advancedDistance;
					factory.undoMove(color, slotIndex, start, end);
					return;
				}
				// The bucket index is rebuilt with the new budget, color 0's budget always first.
				hashHolder.index = color == 0 ? hasher.bucketIndex(pendingHalfMoves, master.pendingHalfMoves) : hasher.bucketIndex(master.pendingHalfMoves, pendingHalfMoves);
			}
		}

		// Save status
		int savedDistance = slot.distance;
		int savedReference = slot.reference;
		int savedAvailableDistance = slot.availableDistance;
		int savedNextReference = slot.nextReference;
		boolean savedWhiteSide = slot.whiteSide;

		// Link push
		int savedMoveBits = moveBits.marks.bits;
		// Following a planned link clears any markSlot mark for this slot.
		moveBits.marks.bits &= ~(1 << slotIndex);

		// Commit slots
		slot.whiteSide = (2 & movSpp.flags) != 0;
		// Flag bit 4 keeps the current reference and only counts a step. Otherwise the link's
		// square becomes the new reference, and its rCount plus any kept spare becomes the
		// available distance.
		if ((4 & movSpp.flags) != 0) {
			slot.distance++;
		} else {
			slot.distance = 0;
			slot.reference = end;
			slot.availableDistance = movSpp.rCount + extraDistance;
			slot.nextReference = ((Spp) movSpp.nextSpp.data).gIndex;
		}

		Link member = ownLinks[slotIndex];

		// Remember forward masks
		int savedBusyMask = busyMask;
		long savedForwardMaskA = snapshot.castleMaskA.bits;
		long savedForwardMaskB = snapshot.castleMaskB.bits;
		long savedForwardMaskC = snapshot.castleMaskC.bits;
		long savedForwardMaskD = snapshot.castleMaskD.bits;
		long savedForwardMaskE = snapshot.castleMaskE.bits;
		long savedRetroMask = accumulator.bits;

		// Add forward forbidding by link
		snapshot.add(movSpp.forwardArcs.source);
		accumulator.bits |= movSpp.mask1;

		// Execute hypothetic move
		ownLinks[slotIndex] = link.next();
		// The slot is back on its chain, so it is no longer busy.
		busyMask &= ~(1 << slotIndex);
		sink.push(slotIndex, end);

		// Recurse
		master.searchSlot(findBestMoveSlot(slotIndex, start, end, 0, false));

		// Restore all
		pendingHalfMoves = savedHalfMoves;
		hashHolder.index = savedHashIndex;

		snapshot.castleMaskA.bits = savedForwardMaskA;
		snapshot.castleMaskB.bits = savedForwardMaskB;
		snapshot.castleMaskC.bits = savedForwardMaskC;
		snapshot.castleMaskD.bits = savedForwardMaskD;
		snapshot.castleMaskE.bits = savedForwardMaskE;
		accumulator.bits = savedRetroMask;
		busyMask = savedBusyMask;

		// Undo hypothesis
		factory.undoMove(color, slotIndex, start, end);
		sink.pop();
		ownLinks[slotIndex] = member;

		// Undo link push
		slot.whiteSide = savedWhiteSide;
		moveBits.marks.bits = savedMoveBits;

		// Restoring mirrors the commit: flag-4 links only undo the step count.
		if ((4 & movSpp.flags) != 0) {
			slot.distance--;
			return;
		}
		slot.distance = savedDistance;
		slot.reference = savedReference;
		slot.availableDistance = savedAvailableDistance;
		slot.nextReference = savedNextReference;
	}

	/**
	 * Capture variant of tryMoveLink. The planned link's hIndex names the opponent slot removed
	 * through factory.capture, and that slot is taken out of the other searcher's candidates
	 * during the recursion. Under path splitting, any spare distance on an unbounded link prunes
	 * the move.
	 */
	private void tryMoveLinkHashed(int slotIndex, int start, Link link) {
		Spp movSpp = (Spp) link.data;
		int end = movSpp.gIndex;
		int deactivation = movSpp.hIndex;
		switch (factory.capture(color, slotIndex, start, end, deactivation)) {
		case 1:
			break;
		case 3:
			sink.push(slotIndex, end);
			boolean ok = !checkStrategy();
			sink.pop();
			if (ok) {
				factory.undoCapture(color, slotIndex, start, end, deactivation);
				return;
			}
			break;
		case 4:
			sink.push(slotIndex, end);
			applyStrategyStep();
			sink.pop();
			factory.undoCapture(color, slotIndex, start, end, deactivation);
		default:
			return;
		}

		// Tight pruning
		ReferenceSquareInfo slot;
		int advancedDistance = (slot = slotInfo[slotIndex]).availableDistance - (slot.distance + 1);
		int savedHashIndex = hashHolder.index;
		int savedHalfMoves = pendingHalfMoves;
		if (advancedDistance > 0 && movSpp.isUnbounded()) {
			if (pathSplit) {
				factory.undoCapture(color, slotIndex, start, end, deactivation);
				return;
			}

			pendingHalfMoves += advancedDistance;
			if (pendingHalfMoves <= 1 && movSpp.backwardArcs.node == -1) {
				pendingHalfMoves -= advancedDistance;
				factory.undoCapture(color, slotIndex, start, end, deactivation);
				return;
			}

			hashHolder.index = color == 0 ? hasher.bucketIndex(pendingHalfMoves, master.pendingHalfMoves) : hasher.bucketIndex(master.pendingHalfMoves, pendingHalfMoves);
		}

		// Save status
		int savedDistance = slot.distance;
		int savedReference = slot.reference;
		int savedAvailableDistance = slot.availableDistance;
		int savedNextReference = slot.nextReference;
		boolean savedWhiteSide = slot.whiteSide;

		// Link push
		int savedMoveBits = moveBits.marks.bits;
		moveBits.marks.bits &= ~(1 << slotIndex);

		// Commit slots
		slot.whiteSide = (2 & movSpp.flags) != 0;
		if ((4 & movSpp.flags) != 0) {
			slot.distance++;
		} else {
			slot.distance = 0;
			slot.reference = end;
			slot.availableDistance = movSpp.rCount;
			slot.nextReference = ((Spp) movSpp.nextSpp.data).gIndex;
		}

		Link member = ownLinks[slotIndex];

		// Remember forward masks
		int savedBusyMask = busyMask;
		long savedForwardMaskA = snapshot.castleMaskA.bits;
		long savedForwardMaskB = snapshot.castleMaskB.bits;
		long savedForwardMaskC = snapshot.castleMaskC.bits;
		long savedForwardMaskD = snapshot.castleMaskD.bits;
		long savedForwardMaskE = snapshot.castleMaskE.bits;
		long savedRetroMask = accumulator.bits;

		// Add forward forbidding by link
		snapshot.add(movSpp.forwardArcs.source);
		accumulator.bits |= movSpp.mask1;

		// Execute hypothetic move
		ownLinks[slotIndex] = link.next();
		busyMask &= ~(1 << slotIndex);
		sink.push(slotIndex, end);
		int savedCandidateMask = master.candidateMask;
		master.candidateMask &= ~(1 << deactivation);

		// Recurse
		master.searchSlot(findBestMoveSlot(slotIndex, start, end, 0, false));

		// Restore all
		pendingHalfMoves = savedHalfMoves;
		hashHolder.index = savedHashIndex;

		snapshot.castleMaskA.bits = savedForwardMaskA;
		snapshot.castleMaskB.bits = savedForwardMaskB;
		snapshot.castleMaskC.bits = savedForwardMaskC;
		snapshot.castleMaskD.bits = savedForwardMaskD;
		snapshot.castleMaskE.bits = savedForwardMaskE;
		accumulator.bits = savedRetroMask;
		busyMask = savedBusyMask;
		master.candidateMask = savedCandidateMask;

		// Undo hypothesis
		factory.undoCapture(color, slotIndex, start, end, deactivation);
		sink.pop();
		ownLinks[slotIndex] = member;

		// Undo link push
		slot.whiteSide = savedWhiteSide;
		moveBits.marks.bits = savedMoveBits;

		if ((4 & movSpp.flags) != 0) {
			slot.distance--;
			return;
		}
		slot.distance = savedDistance;
		slot.reference = savedReference;
		slot.availableDistance = savedAvailableDistance;
		slot.nextReference = savedNextReference;
	}


	/**
	 * Typed counterpart of tryMoveSlot, using moveTyped and undoMoveTyped. eligibility chooses
	 * markSlot's distance table (table 6 when 0, the slot's own type otherwise) and is passed on
	 * to findBestMoveSlot.
	 */
	private void tryMoveCounted(int slotIndex, int start, int end, int eligibility, int gap, int nextReference) {
		switch (factory.moveTyped(color, slotIndex, start, end)) {
		case 1:
			break;
		case 3:
			sink.push(slotIndex, end);
			boolean ok = !checkStrategy();
			sink.pop();
			if (ok) {
				factory.undoMoveTyped(color, slotIndex, start, end);
				return;
			}
			break;
		case 4:
			sink.push(slotIndex, end);
			applyStrategyStep();
			sink.pop();
			factory.undoMoveTyped(color, slotIndex, start, end);
		default:
			return;
		}

		// Member push
		sink.push(slotIndex, end);
		int savedBusyMask = busyMask;
		long savedForwardMaskA = 0, savedForwardMaskB = 0, savedForwardMaskC = 0, savedForwardMaskD = 0, savedForwardMaskE = 0;
		long savedRetroMask = accumulator.bits;

		// Remember forward masks
		if (ownLinks[slotIndex] != null) {
			savedForwardMaskA = snapshot.castleMaskA.bits;
			savedForwardMaskB = snapshot.castleMaskB.bits;
			savedForwardMaskC = snapshot.castleMaskC.bits;
			savedForwardMaskD = snapshot.castleMaskD.bits;
			savedForwardMaskE = snapshot.castleMaskE.bits;

			Spp movSpp = (Spp) ownLinks[slotIndex].prev().data;
			snapshot.add(movSpp.backwardArcs.source);
		}

		busyMask |= (1 << slotIndex);

		int savedHashIndex = hashHolder.index;
		int savedCandidateMask = candidateMask;
		int savedMoveBits = moveBits.marks.bits;
		int savedDistance = 0, savedReference = 0, savedAvailableDistance = 0, savedNextReference = 0;
		ReferenceSquareInfo slot = slotInfo[slotIndex];
		if (gap < 0) {
			savedDistance = slot.distance;
			savedReference = slot.reference;
			savedAvailableDistance = slot.availableDistance;
			savedNextReference = slot.nextReference;
			markSlot(slotIndex, end, gap, Math.max(savedAvailableDistance - savedDistance, pieceTable.boards[eligibility == 0 ? 6 : ownTypes[slotIndex]].distance[end][nextReference]), nextReference);
		} else {
			slot.distance++;
		}

		// Recurse
		master.searchSlot(findBestMoveSlot(slotIndex, start, end, eligibility, false));

		// Restore all
		accumulator.bits = savedRetroMask;

		if (gap < 0) {
			candidateMask = savedCandidateMask;
			hashHolder.index = savedHashIndex;
			moveBits.marks.bits = savedMoveBits;
			slot.distance = savedDistance;
			slot.reference = savedReference;
			slot.availableDistance = savedAvailableDistance;
			slot.nextReference = savedNextReference;
		} else {
			slot.distance--;
		}

		if (ownLinks[slotIndex] != null) {
			snapshot.castleMaskA.bits = savedForwardMaskA;
			snapshot.castleMaskB.bits = savedForwardMaskB;
			snapshot.castleMaskC.bits = savedForwardMaskC;
			snapshot.castleMaskD.bits = savedForwardMaskD;
			snapshot.castleMaskE.bits = savedForwardMaskE;
		}

		busyMask = savedBusyMask;

		// Undo move
		factory.undoMoveTyped(color, slotIndex, start, end);
		sink.pop();
	}

	/**
	 * Typed counterpart of tryMoveLink. For a slot flagged active in beginSearch that lands on the
	 * offset34 rank, the only continuation is the other side's tryRecapture, and only when
	 * canReach finds no line uncovered to the opponent king. In every other case the other side
	 * searches normally.
	 */
	private void tryMoveAssigned(int slotIndex, int start, int eligibility, Link link) {
		Spp movSpp = (Spp) link.data;
		int end = movSpp.gIndex;
		switch (factory.moveTyped(color, slotIndex, start, end)) {
		case 1:
			break;
		case 3:
			sink.push(slotIndex, end);
			boolean ok = !checkStrategy();
			sink.pop();
			if (ok) {
				factory.undoMoveTyped(color, slotIndex, start, end);
				return;
			}
			break;
		case 4:
			sink.push(slotIndex, end);
			applyStrategyStep();
			sink.pop();
			factory.undoMoveTyped(color, slotIndex, start, end);
		default:
			return;
		}

		// Tight pruning
		ReferenceSquareInfo slot;
		int advancedDistance = (slot = slotInfo[slotIndex]).availableDistance - (slot.distance + 1);
		int savedHashIndex = hashHolder.index;
		int savedHalfMoves = pendingHalfMoves;
		int extraDistance = 0;
		if (advancedDistance > 0 && movSpp.isUnbounded()) {
			if (pathSplit) {
				if (link.next() != null) {
					factory.undoMoveTyped(color, slotIndex, start, end);
					return;
				}
				extraDistance = advancedDistance;
			} else {
				pendingHalfMoves += advancedDistance;
				if (pendingHalfMoves <= 1 && movSpp.backwardArcs.node == -1) {
					pendingHalfMoves -= advancedDistance;
					factory.undoMoveTyped(color, slotIndex, start, end);
					return;
				}

				savedHashIndex = hashHolder.index;
				hashHolder.index = color == 0 ? hasher.bucketIndex(pendingHalfMoves, master.pendingHalfMoves) : hasher.bucketIndex(master.pendingHalfMoves, pendingHalfMoves);
			}
		}

		// Save status
		int savedDistance = slot.distance;
		int savedReference = slot.reference;
		int savedAvailableDistance = slot.availableDistance;
		int savedNextReference = slot.nextReference;
		boolean savedWhiteSide = slot.whiteSide;

		// Link push
		int savedMoveBits = moveBits.marks.bits;
		moveBits.marks.bits &= ~(1 << slotIndex);

		// Commit slots
		slot.whiteSide = (2 & movSpp.flags) != 0;
		if ((4 & movSpp.flags) != 0) {
			slot.distance++;
		} else {
			slot.distance = 0;
			slot.reference = end;
			slot.availableDistance = movSpp.rCount + extraDistance;
			slot.nextReference = ((Spp) movSpp.nextSpp.data).gIndex;
		}

		Link member = ownLinks[slotIndex];

		// Remember forward masks
		int savedBusyMask = busyMask;
		long savedForwardMaskA = snapshot.castleMaskA.bits;
		long savedForwardMaskB = snapshot.castleMaskB.bits;
		long savedForwardMaskC = snapshot.castleMaskC.bits;
		long savedForwardMaskD = snapshot.castleMaskD.bits;
		long savedForwardMaskE = snapshot.castleMaskE.bits;
		long savedRetroMask = accumulator.bits;

		// Add forward forbidding by link
		snapshot.add(movSpp.forwardArcs.source);
		accumulator.bits |= movSpp.mask1;

		// Execute hypothetic move
		ownLinks[slotIndex] = link.next();
		busyMask &= ~(1 << slotIndex);
		sink.push(slotIndex, end);

		// Recurse
		if ((flagMask & (1 << slotIndex)) != 0 && Geometry.offset34[color] == BoardTables.ranks[end]) {
			if (!canReach(start, end)) {
				master.tryRecapture(slotIndex);
			}
		} else {
			master.searchSlot(findBestMoveSlot(slotIndex, start, end, eligibility, false));
		}

		// Restore all
		pendingHalfMoves = savedHalfMoves;
		hashHolder.index = savedHashIndex;

		snapshot.castleMaskA.bits = savedForwardMaskA;
		snapshot.castleMaskB.bits = savedForwardMaskB;
		snapshot.castleMaskC.bits = savedForwardMaskC;
		snapshot.castleMaskD.bits = savedForwardMaskD;
		snapshot.castleMaskE.bits = savedForwardMaskE;
		accumulator.bits = savedRetroMask;
		busyMask = savedBusyMask;

		// Undo hypothesis
		factory.undoMoveTyped(color, slotIndex, start, end);
		sink.pop();
		ownLinks[slotIndex] = member;

		// Undo link push
		slot.whiteSide = savedWhiteSide;
		moveBits.marks.bits = savedMoveBits;

		if ((4 & movSpp.flags) != 0) {
			slot.distance--;
			return;
		}
		slot.distance = savedDistance;
		slot.reference = savedReference;
		slot.availableDistance = savedAvailableDistance;
		slot.nextReference = savedNextReference;
	}

	/**
	 * Promotion along the planned link through factory.promote. No spare-distance pruning is
	 * applied, and check detection uses the slot's current type (eligibility 1).
	 */
	private void tryMoveFlagged(int slotIndex, int start, Link link) {
		Spp movSpp = (Spp) link.data;
		int end = movSpp.gIndex;
		switch (factory.promote(color, slotIndex, start, end)) {
		case 1:
			break;
		case 3:
			sink.push(slotIndex, end);
			boolean ok = !checkStrategy();
			sink.pop();
			if (ok) {
				factory.undoPromote(color, slotIndex, start, end);
				return;
			}
			break;
		case 4:
			sink.push(slotIndex, end);
			applyStrategyStep();
			sink.pop();
			factory.undoPromote(color, slotIndex, start, end);
		default:
			return;
		}

		// Save status
		ReferenceSquareInfo slot = slotInfo[slotIndex];
		int savedDistance = slot.distance;
		int savedReference = slot.reference;
		int savedAvailableDistance = slot.availableDistance;
		int savedNextReference = slot.nextReference;
		boolean savedWhiteSide = slot.whiteSide;

		// Link push
		slot.whiteSide = (2 & movSpp.flags) != 0;
		int savedMoveBits = moveBits.marks.bits;
		moveBits.marks.bits &= ~(1 << slotIndex);

		// Commit slots
		if ((4 & movSpp.flags) != 0) {
			slot.distance++;
		} else {
			slot.distance = 0;
			slot.reference = end;
			slot.availableDistance = movSpp.rCount;
			slot.nextReference = ((Spp) movSpp.nextSpp.data).gIndex;
		}

		Link member = ownLinks[slotIndex];

		// Remember forward masks
		int savedBusyMask = busyMask;
		long savedForwardMaskA = snapshot.castleMaskA.bits;
		long savedForwardMaskB = snapshot.castleMaskB.bits;
		long savedForwardMaskC = snapshot.castleMaskC.bits;
		long savedForwardMaskD = snapshot.castleMaskD.bits;
		long savedForwardMaskE = snapshot.castleMaskE.bits;
		long savedRetroMask = accumulator.bits;

		// Add forward forbidding by link
		snapshot.add(movSpp.forwardArcs.source);
		accumulator.bits |= movSpp.mask1;

		// Execute hypothetic move
		ownLinks[slotIndex] = link.next();
		busyMask &= ~(1 << slotIndex);
		sink.push(slotIndex, end);
		master.searchSlot(findBestMoveSlot(slotIndex, start, end, 1, false));

		// Restore all
		snapshot.castleMaskA.bits = savedForwardMaskA;
		snapshot.castleMaskB.bits = savedForwardMaskB;
		snapshot.castleMaskC.bits = savedForwardMaskC;
		snapshot.castleMaskD.bits = savedForwardMaskD;
		snapshot.castleMaskE.bits = savedForwardMaskE;
		accumulator.bits = savedRetroMask;
		busyMask = savedBusyMask;

		// Undo hypothesis
		factory.undoPromote(color, slotIndex, start, end);
		sink.pop();
		ownLinks[slotIndex] = member;

		// Undo link push
		slot.whiteSide = savedWhiteSide;
		moveBits.marks.bits = savedMoveBits;

		if ((4 & movSpp.flags) != 0) {
			slot.distance--;
			return;
		}
		slot.distance = savedDistance;
		slot.reference = savedReference;
		slot.availableDistance = savedAvailableDistance;
		slot.nextReference = savedNextReference;
	}

	/**
	 * Capture along the planned link, as captureEnPassant when deactivationFlagged and as
	 * captureTyped otherwise; every undo path uses the matching undo call. Spare distance on an
	 * unbounded link prunes the move under path splitting or is rebudgeted. The captured slot
	 * leaves the other side's candidates for the recursion.
	 */
	private void tryMoveChain(int slotIndex, int start, int eligibility, Link link, boolean deactivationFlagged) {
		Spp movSpp = (Spp) link.data;
		int target1 = movSpp.gIndex;
		int deactivation = movSpp.hIndex;
		switch (deactivationFlagged ? factory.captureEnPassant(color, slotIndex, start, target1, deactivation) 
				: factory.captureTyped(color, slotIndex, start, target1, deactivation)) {
		case 1:
			break;
		case 3:
			sink.push(slotIndex, target1);
			boolean ok = !checkStrategy();
			sink.pop();
			if (ok) {
				if (deactivationFlagged) {
					factory.undoCaptureEnPassant(color, slotIndex, start, target1, deactivation);
					return;
				}
				factory.undoCaptureTyped(color, slotIndex, start, target1, deactivation);
				return;
			}
			break;
		case 4:
			sink.push(slotIndex, target1);
			applyStrategyStep();
			sink.pop();
			if (deactivationFlagged) {
				factory.undoCaptureEnPassant(color, slotIndex, start, target1, deactivation);
				return;
			}
			factory.undoCaptureTyped(color, slotIndex, start, target1, deactivation);
		default:
			return;
		}

		// Tight pruning
		ReferenceSquareInfo slot;
		int advancedDistance = (slot = slotInfo[slotIndex]).availableDistance - (slot.distance + 1);
		int savedHashIndex = hashHolder.index;
		int savedHalfMoves = pendingHalfMoves;
		if (advancedDistance > 0 && movSpp.isUnbounded()) {
			if (pathSplit) {
				if (deactivationFlagged) {
					factory.undoCaptureEnPassant(color, slotIndex, start, target1, deactivation);
					return;
				}
				factory.undoCaptureTyped(color, slotIndex, start, target1, deactivation);
				return;
			}

			pendingHalfMoves += advancedDistance;
			if (pendingHalfMoves <= 1 && movSpp.backwardArcs.node == -1) {
				pendingHalfMoves -= advancedDistance;
				if (deactivationFlagged) {
					factory.undoCaptureEnPassant(color, slotIndex, start, target1, deactivation);
					return;
				}
				factory.undoCaptureTyped(color, slotIndex, start, target1, deactivation);
				return;
			}
			hashHolder.index = color == 0 ? hasher.bucketIndex(pendingHalfMoves, master.pendingHalfMoves) : hasher.bucketIndex(master.pendingHalfMoves, pendingHalfMoves);
		}

		// Save status
		int savedDistance = slot.distance;
		int savedReference = slot.reference;
		int savedAvailableDistance = slot.availableDistance;
		int savedNextReference = slot.nextReference;
		boolean savedWhiteSide = slot.whiteSide;

		// Chain push
		slot.whiteSide = (2 & movSpp.flags) != 0;
		int savedMoveBits = moveBits.marks.bits;
		moveBits.marks.bits &= ~(1 << slotIndex);

		// Commit slots
		if ((4 & movSpp.flags) != 0) {
			slot.distance++;
		} else {
			slot.distance = 0;
			slot.reference = target1;
			slot.availableDistance = movSpp.rCount;
			slot.nextReference = ((Spp) movSpp.nextSpp.data).gIndex;
		}

		Link member = ownLinks[slotIndex];

		// Remember forward masks
		int savedBusyMask = busyMask;
		long savedForwardMaskA = snapshot.castleMaskA.bits;
		long savedForwardMaskB = snapshot.castleMaskB.bits;
		long savedForwardMaskC = snapshot.castleMaskC.bits;
		long savedForwardMaskD = snapshot.castleMaskD.bits;
		long savedForwardMaskE = snapshot.castleMaskE.bits;
		long savedRetroMask = accumulator.bits;

		// Add forward forbidding by link
		snapshot.add(movSpp.forwardArcs.source);
		accumulator.bits |= movSpp.mask1;

		// Execute hypothetic move
		ownLinks[slotIndex] = link.next();
		busyMask &= ~(1 << slotIndex);
		sink.push(slotIndex, target1);

		// The captured piece can no longer move
		int savedCandidateMask = master.candidateMask;
		master.candidateMask &= ~(1 << deactivation);
		// deactivationFlagged lets findBestMoveSlot also test the line opened by the removed
		// piece.
		master.searchSlot(findBestMoveSlot(slotIndex, start, target1, eligibility, deactivationFlagged));

		// Restore all
		pendingHalfMoves = savedHalfMoves;
		hashHolder.index = savedHashIndex;

		snapshot.castleMaskA.bits = savedForwardMaskA;
		snapshot.castleMaskB.bits = savedForwardMaskB;
		snapshot.castleMaskC.bits = savedForwardMaskC;
		snapshot.castleMaskD.bits = savedForwardMaskD;
		snapshot.castleMaskE.bits = savedForwardMaskE;
		accumulator.bits = savedRetroMask;
		busyMask = savedBusyMask;
		master.candidateMask = savedCandidateMask;

		// Undo hypothesis
		if (deactivationFlagged) {
			factory.undoCaptureEnPassant(color, slotIndex, start, target1, deactivation);
		} else {
			factory.undoCaptureTyped(color, slotIndex, start, target1, deactivation);
		}
		sink.pop();
		ownLinks[slotIndex] = member;

		// Undo chain push
		slot.whiteSide = savedWhiteSide;
		moveBits.marks.bits = savedMoveBits;

		if ((4 & movSpp.flags) != 0) {
			slot.distance--;
			return;
		}
		slot.distance = savedDistance;
		slot.reference = savedReference;
		slot.availableDistance = savedAvailableDistance;
		slot.nextReference = savedNextReference;
	}

	/**
	 * Promoting capture through promoteCapturing. As in tryMoveFlagged there is no spare-distance
	 * pruning, and the victim slot is removed from the other side's candidates during the
	 * recursion.
	 */
	private void tryMoveChainFlagged(int slotIndex, int start, Link link) {
		Spp movSpp = (Spp) link.data;
		int target = movSpp.gIndex;
		int deactivation = movSpp.hIndex;

		switch (factory.promoteCapturing(color, slotIndex, start, target, deactivation)) {
		case 1:
			break;
		case 3:
			sink.push(slotIndex, target);
			boolean ok = !checkStrategy();
			sink.pop();
			if (ok) {
				factory.undoPromoteCapturing(color, slotIndex, start, target, deactivation);
				return;
			}
			break;
		case 4:
			sink.push(slotIndex, target);
			applyStrategyStep();
			sink.pop();
			factory.undoPromoteCapturing(color, slotIndex, start, target, deactivation);
		default:
			return;
		}

		// Save status
		ReferenceSquareInfo slot = slotInfo[slotIndex];
		int savedDistance = slot.distance;
		int savedReference = slot.reference;
		int savedAvailableDistance = slot.availableDistance;
		int savedNextReference = slot.nextReference;
		boolean savedWhiteSide = slot.whiteSide;

		// Chain push
		int savedMoveBits = moveBits.marks.bits;
		moveBits.marks.bits &= ~(1 << slotIndex);
		slot.whiteSide = (2 & movSpp.flags) != 0;

		// Commit slots
		if ((4 & movSpp.flags) != 0) {
			slot.distance++;
		} else {
			slot.distance = 0;
			slot.reference = target;
			slot.availableDistance = movSpp.rCount;
			slot.nextReference = ((Spp) movSpp.nextSpp.data).gIndex;
		}

		Link member = ownLinks[slotIndex];

		// Remember forward masks
		int savedBusyMask = busyMask;
		long savedForwardMaskA = snapshot.castleMaskA.bits;
		long savedForwardMaskB = snapshot.castleMaskB.bits;
		long savedForwardMaskC = snapshot.castleMaskC.bits;
		long savedForwardMaskD = snapshot.castleMaskD.bits;
		long savedForwardMaskE = snapshot.castleMaskE.bits;
		long savedRetroMask = accumulator.bits;

		// Add forward forbidding by link
		snapshot.add(movSpp.forwardArcs.source);
		accumulator.bits |= movSpp.mask1;

		// Execute hypothetic move
		ownLinks[slotIndex] = link.next();
		busyMask &= ~(1 << slotIndex);
		sink.push(slotIndex, target);

		// Recurse
		int savedCandidateMask = master.candidateMask;
		master.candidateMask &= ~(1 << deactivation);
		master.searchSlot(findBestMoveSlot(slotIndex, start, target, 1, false));

		// Restore all
		snapshot.castleMaskA.bits = savedForwardMaskA;
		snapshot.castleMaskB.bits = savedForwardMaskB;
		snapshot.castleMaskC.bits = savedForwardMaskC;
		snapshot.castleMaskD.bits = savedForwardMaskD;
		snapshot.castleMaskE.bits = savedForwardMaskE;
		accumulator.bits = savedRetroMask;
		busyMask = savedBusyMask;
		master.candidateMask = savedCandidateMask;

		// Undo hypothesis
		factory.undoPromoteCapturing(color, slotIndex, start, target, deactivation);
		sink.pop();
		ownLinks[slotIndex] = member;

		// Undo chain push
		slot.whiteSide = savedWhiteSide;
		moveBits.marks.bits = savedMoveBits;

		if ((4 & movSpp.flags) != 0) {
			slot.distance--;
			return;
		}
		slot.distance = savedDistance;
		slot.reference = savedReference;
		slot.availableDistance = savedAvailableDistance;
		slot.nextReference = savedNextReference;
	}

	/**
	 * A slot may leave its square when it is busy, has no next link, or is marked. Otherwise the
	 * backward arcs of the link it stands on must allow the current snapshot under the bucket's
	 * root entry.
	 */
	private boolean canLeave(int slotIndex) {
		if ((busyMask & (1 << slotIndex)) == 0 && ownLinks[slotIndex] != null
				&& (moveBits.marks.bits & (1 << slotIndex)) == 0) {
			return ((Spp) ownLinks[slotIndex].prev().data).backwardArcs.typeMasks[hashHolder.index].allows(snapshot, 
					position.getRoot().entries[hashHolder.index].mask);
		}
		return true;
	}

	/**
	 * A planned move is allowed when its forward arcs accept the snapshot (a test skipped for
	 * marked slots) and every blocker of the arc owner within the target's bucket mask is present
	 * in the accumulator.
	 */
	private boolean isMoveAllowed(int slotIndex, Arc2 forwardChainier) {
		return (((moveBits.marks.bits & (1 << slotIndex)) != 0
				|| forwardChainier.typeMasks[hashHolder.index].allows(snapshot, position.getRoot().entries[hashHolder.index].mask))
				&& (forwardChainier.owner.blockers.bits & 
						position.getTarget().entries[hashHolder.index].mask & ~accumulator.bits) == 0);
	}

	/**
	 * Re-anchors a slot after an off-plan move with a negative gap and marks it. It may drop
	 * finished slots once the budget runs low, recomputes the bucket index from both budgets, and
	 * commits the arcs and mask of the link the slot still plans to reach.
	 */
	private void markSlot(int slotIndex, int square, int gap, int availableDistance, int nextReference) {
		ReferenceSquareInfo slot = slotInfo[slotIndex];
		slot.distance = 0;
		slot.reference = square;
		slot.availableDistance = availableDistance;
		slot.nextReference = nextReference;
		moveBits.marks.bits |= 1 << slotIndex;

		// Exclude square helpers
		if (pendingHalfMoves <= 1 && pendingHalfMoves - gap >= 2) {
			// Runs when this move brought the budget from at least 2 down to at most 1
			// (pendingHalfMoves already includes gap). Other slots whose chains are done and that
			// stand on their final square then leave the candidates. For example, 3 with gap -2
			// gives 1 and triggers it; 1 with gap -1 does not.
			for (int i = 0; i <= 15; i++) {
				int member;
				if (i != slotIndex && ownLinks[i] == null 
						&& (member = i < 8 ? factory.pieceSquare(color, i) : factory.pawnSquare(color, i)) == homeSquares[i]) {
					candidateMask &= ~(1 << i);
				}
			}
		}

		hashHolder.index = color == 0 ? hasher.bucketIndex(pendingHalfMoves, master.pendingHalfMoves) 
				: hasher.bucketIndex(master.pendingHalfMoves, pendingHalfMoves);

		Link chain;
		// chainAt requires the busy bit, which tryMoveSlot and tryMoveCounted set before calling
		// here.
		if ((chain = chainAt(slotIndex)) != null) {
			Spp movSpp = (Spp) chain.data;
			snapshot.add(movSpp.forwardArcs.source);
			Spp moveSpp = (Spp) ownLinks[slotIndex].prev().data;
			long mask;
			// mask0's bits are kept out of the accumulator under these conditions: the link
			// directly ahead is this one with a non-empty mask1; the previous link's square lies
			// between this square and the planned square, or this square lies between the previous
			// and planned squares; and the square is outside achSq.
			if ((mask = movSpp.mask1) != 0 && ownLinks[slotIndex].data == movSpp
					&& ((BetweenMasks.betweenMasks[square][movSpp.gIndex] & (1L << moveSpp.gIndex)) != 0
							|| (BetweenMasks.betweenMasks[moveSpp.gIndex][movSpp.gIndex] & (1L << square)) != 0)
					&& (movSpp.achSq.squares & (1L << square)) == 0) {
				accumulator.bits |= (mask & ~movSpp.mask0);
				return;
			}
			accumulator.bits |= mask;
		}
	}

	/**
	 * Gives the link whose arcs and mask a marked slot commits: the current link's nextSpp when
	 * its iffMax is below Integer.MAX_VALUE - 100, else the link itself.
	 */
	private Link chainAt(int slotIndex) {
		Link chain;
		if ((chain = ownLinks[slotIndex]) == null) return null;
		// Precondition: only busy slots may get here.
		if ((busyMask & (1 << slotIndex)) == 0) throw new IllegalStateException("");
		return ((Spp) chain.data).iffMax < Integer.MAX_VALUE - 100 ? ((Spp) chain.data).nextSpp : chain;
	}

	/**
	 * Gives the planned link the move generators aim at: the ownLinks entry, redirected as in
	 * chainAt only for slots marked by markSlot.
	 */
	private Link currentChain(int slotIndex) {
		Link chain;
		if ((chain = ownLinks[slotIndex]) == null) return null;

		return (moveBits.marks.bits & (1 << slotIndex)) != 0
				? ((Spp) chain.data).iffMax < Integer.MAX_VALUE - 100 ? ((Spp) chain.data).nextSpp : chain
						: chain;
	}

	/**
	 * Returns true when the first occupied square on rayPaths[end][start] holds an opponent slot
	 * from attackerMask whose type, through pieceTypeAt, moves along this line: type 2 always, 4
	 * on a diagonal, 3 otherwise. An own piece, any other opponent piece, or an unoccupied path
	 * mask gives false.
	 */
	private boolean isReachable(int start, int end) {
		long pathTable;
		if (!factory.areEmpty(pathTable = LineMasks.pathMasks[end][start])) {
			boolean diagonal = (LineMasks.diagonalMasks[end] & (1L << start)) != 0;
			for (int tile : LineMasks.rayPaths[end][start]) {
				if (!factory.isEmpty(tile)) {
					// Board values carry the color in bit 9 and the slot index in the low five
					// bits.
					int intruder = factory.pieceAt(tile);
					// Under attack
					if (color != (intruder & 0x200) >> 9) {
						int type = intruder & 31;
						if ((attackerMask & (1 << type)) != 0) {
							if ((type = pieceTypeAt(type)) == 2 
									|| diagonal && type == 4
									|| !diagonal && type == 3) {
								return true;
							}
							return false;
						}
					}

					// Not reachable
					return false;
				}
			}
		}

		return false;
	}

	/**
	 * Destination mask for a piece at start relative to its king at end. It is restricted only
	 * when start lies on fileMasks[end], the squares between are empty, and the first occupied ray
	 * square holds a matching opponent line piece. Then it is the scanned ray squares plus those
	 * between start and end. Every other case returns -1, which allows all squares.
	 */
	private long reachableMask(int start, int end) {
		if ((LineMasks.fileMasks[end] & (1L << start)) != 0 
				&& factory.areEmpty(BetweenMasks.betweenMasks[end][start])) {
			long pathTable;
			if (!factory.areEmpty(pathTable = LineMasks.pathMasks[end][start])) {
				boolean diagonal = (LineMasks.diagonalMasks[end] & (1L << start)) != 0;
				long freeTable = 0;
				for (int tile : LineMasks.rayPaths[end][start]) {
					freeTable |= (1L << tile);
					if (!factory.isEmpty(tile)) {
						int intruder = factory.pieceAt(tile);
						// Under attack
						if (color != (intruder & 0x200) >> 9) {
							int type = intruder & 31;
							int pinType;
							if ((attackerMask & (1 << type)) != 0 
									&& ((pinType = pieceTypeAt(type)) == 2 
											|| diagonal && pinType == 4
											|| !diagonal && pinType == 3)) {
								return freeTable | BetweenMasks.betweenMasks[start][end];
							}
							return -1;
						}

						// Not reachable
						return -1;
					}
				}
			}

			return -1;
		}

		// Square is locked out
		return -1;
	}

	/**
	 * Type of an opponent slot: slots below 8 and unpromoted pawn slots use the fixed slot type,
	 * promoted pawn slots their recorded type.
	 */
	private int pieceTypeAt(int slotIndex) {
		if (slotIndex < 8) {
			return Encoding.slotTypes[slotIndex];
		}
		if (factory.isPromoted(opponentColor, slotIndex)) {
			return opponentTypes[slotIndex];
		}
		return Encoding.slotTypes[slotIndex];
	}

	/**
	 * Works out which check the move of slotIndex from start to end gives the opponent king, in
	 * the encoding searchSlot expects: -1 for none, slotIndex for a direct check, the
	 * findMoveSource slot for an uncovered check, Integer.MAX_VALUE for both. eligibility 0 uses
	 * the fixed slot type, 1 the slot's current type with one combined test, and other values the
	 * current type with per-type cases.
	 */
	private int findBestMoveSlot(int slotIndex, int start, int end, int eligibility, boolean deactivationFlagged) {
		int foeKingSq = factory.pieceSquare(opponentColor, 0);

		if (eligibility == 1) {
			int checkingSlot = -1;
			int type = ownTypes[slotIndex];
			// Direct check by the current type: types 2, 3 and 4 need the king on their lines with
			// empty squares between (or adjacent), and type 5 uses the attack table.
			if (type == 2 && ((LineMasks.rankAndFileMasks[foeKingSq] & (1L << end)) != 0
					|| (LineMasks.diagonalMasks[foeKingSq] & (1L << end)) != 0)
					&& (BetweenMasks.betweenMasks[end][foeKingSq] == 0 
					|| factory.areEmpty(BetweenMasks.betweenMasks[end][foeKingSq]))
					|| type == 3 && (LineMasks.rankAndFileMasks[foeKingSq] & (1L << end)) != 0
					&& (BetweenMasks.betweenMasks[end][foeKingSq] == 0 
					|| factory.areEmpty(BetweenMasks.betweenMasks[end][foeKingSq]))
					|| type == 4 && (LineMasks.diagonalMasks[foeKingSq] & (1L << end)) != 0
					&& (BetweenMasks.betweenMasks[end][foeKingSq] == 0 
					|| factory.areEmpty(BetweenMasks.betweenMasks[end][foeKingSq]))
					|| type == 5 && AttackTables.attacks[foeKingSq][0][5][end]) {
				checkingSlot = slotIndex;
			}

			// An uncovered check needs start on a line of the king with nothing between, and
			// findMoveSource to find an own line piece behind start.
			int discoveredSlot;
			if ((LineMasks.rankAndFileMasks[foeKingSq] & (1L << start)) == 0
					&& (LineMasks.diagonalMasks[foeKingSq] & (1L << start)) == 0
					|| BetweenMasks.betweenMasks[start][foeKingSq] != 0 
					&& !factory.areEmpty(BetweenMasks.betweenMasks[start][foeKingSq])
					|| (discoveredSlot = findMoveSource(start, end, foeKingSq)) == -1) {
				return checkingSlot;
			}
			if (checkingSlot != -1) return Integer.MAX_VALUE;
			return discoveredSlot;
		}

		switch (eligibility == 0 ? Encoding.slotTypes[slotIndex] : ownTypes[slotIndex]) {
		// Type 1 can only uncover a check.
		case 1:
			if ((LineMasks.rankAndFileMasks[foeKingSq] & (1L << start)) == 0 
					&& (LineMasks.diagonalMasks[foeKingSq] & (1L << start)) == 0
					|| !factory.areEmpty(BetweenMasks.betweenMasks[start][foeKingSq])) {
				return -1;
			}
			return findMoveSource(start, end, foeKingSq);
		// Type 2 reports direct checks along ranks, files or diagonals and never an uncovered
		// check.
		case 2:
			if ((LineMasks.rankAndFileMasks[foeKingSq] & (1L << end)) == 0 
					&& (LineMasks.diagonalMasks[foeKingSq] & (1L << end)) == 0
					|| BetweenMasks.betweenMasks[end][foeKingSq] != 0 
					&& !factory.areEmpty(BetweenMasks.betweenMasks[end][foeKingSq])) {
				return -1;
			}
			return slotIndex;
		// Type 3 checks directly along ranks and files, and an uncovered check is tested only when
		// start is on a diagonal of the king.
		case 3: {
			int checkingSlot = -1;
			if ((LineMasks.rankAndFileMasks[foeKingSq] & (1L << end)) != 0
					&& (BetweenMasks.betweenMasks[end][foeKingSq] == 0 
					|| factory.areEmpty(BetweenMasks.betweenMasks[end][foeKingSq]))) {
				checkingSlot = slotIndex;
			}

			int discoveredSlot;
			if ((LineMasks.diagonalMasks[foeKingSq] & (1L << start)) != 0
					&& (BetweenMasks.betweenMasks[start][foeKingSq] == 0 
					|| factory.areEmpty(BetweenMasks.betweenMasks[start][foeKingSq]))
					&& (discoveredSlot = findMoveSource(start, end, foeKingSq)) != -1) {
				if (checkingSlot != -1) return Integer.MAX_VALUE;
				return discoveredSlot;
			}

			return checkingSlot;
		}
		// Type 4 mirrors type 3: direct on diagonals, uncovered only from a rank or file.
		case 4: {
			int checkingSlot = -1;
			if ((LineMasks.diagonalMasks[foeKingSq] & (1L << end)) != 0
					&& (BetweenMasks.betweenMasks[end][foeKingSq] == 0 
					|| factory.areEmpty(BetweenMasks.betweenMasks[end][foeKingSq]))) {
				checkingSlot = slotIndex;
			}

			int discoveredSlot;
			if ((LineMasks.rankAndFileMasks[foeKingSq] & (1L << start)) != 0
					&& (BetweenMasks.betweenMasks[start][foeKingSq] == 0 
					|| factory.areEmpty(BetweenMasks.betweenMasks[start][foeKingSq]))
					&& (discoveredSlot = findMoveSource(start, end, foeKingSq)) != -1) {
				if (checkingSlot != -1) return Integer.MAX_VALUE;
				return discoveredSlot;
			}

			return checkingSlot;
		}
		// Type 5 checks through the attack table and can uncover along any line.
		case 5: {
			int checkingSlot = -1;
			if (AttackTables.attacks[foeKingSq][0][5][end]) {
				checkingSlot = slotIndex;
			}

			int discoveredSlot;
			if ((LineMasks.rankAndFileMasks[foeKingSq] & (1L << start)) == 0
					&& (LineMasks.diagonalMasks[foeKingSq] & (1L << start)) == 0
					|| BetweenMasks.betweenMasks[start][foeKingSq] != 0 
					&& !factory.areEmpty(BetweenMasks.betweenMasks[start][foeKingSq])
					|| (discoveredSlot = findMoveSource(start, end, foeKingSq)) == -1) {
				return checkingSlot;
			}
			if (checkingSlot != -1) return Integer.MAX_VALUE;
			return discoveredSlot;
		}
		// Remaining types use this color's entry of attack table 6 for direct checks.
		default: {
			int checkingSlot = -1;
			if (AttackTables.attacks[foeKingSq][color][6][end]) {
				checkingSlot = slotIndex;
			}

			int discoveredSlot;
			if ((LineMasks.rankAndFileMasks[foeKingSq] & (1L << start)) == 0
					&& (LineMasks.diagonalMasks[foeKingSq] & (1L << start)) == 0
					|| BetweenMasks.betweenMasks[start][foeKingSq] != 0 
					&& !factory.areEmpty(BetweenMasks.betweenMasks[start][foeKingSq])
					|| (discoveredSlot = findMoveSource(start, end, foeKingSq)) == -1) {
				if (deactivationFlagged) {
					// Square of the pawn taken en passant
					int passedSq = end - Geometry.offset1m1[color];
					int passedSlot;
					if (((LineMasks.rankAndFileMasks[foeKingSq] & (1L << passedSq)) != 0 
							|| (LineMasks.diagonalMasks[foeKingSq] & (1L << passedSq)) != 0)
							&& (BetweenMasks.betweenMasks[passedSq][foeKingSq] == 0 
									|| factory.areEmpty(BetweenMasks.betweenMasks[passedSq][foeKingSq]))
							&& (passedSlot = findMoveSource(passedSq, end, foeKingSq)) != -1) {
						if (checkingSlot != -1) return Integer.MAX_VALUE;
						return passedSlot;
					}
				}
				return checkingSlot;
			}
			if (checkingSlot != -1) return Integer.MAX_VALUE;
			return discoveredSlot;
		}
		}
	}

	/**
	 * True when start lies on an open line to the opponent king and findMoveSource finds an own
	 * line piece behind it, so leaving start uncovers a check.
	 */
	private boolean canReach(int start, int end) {
		int foeKingSq = factory.pieceSquare(opponentColor, 0);
		if ((LineMasks.rankAndFileMasks[foeKingSq] & (1L << start)) == 0
				&& (LineMasks.diagonalMasks[foeKingSq] & (1L << start)) == 0
				|| BetweenMasks.betweenMasks[start][foeKingSq] != 0 
				&& !factory.areEmpty(BetweenMasks.betweenMasks[start][foeKingSq])) {
			return false;
		}
		if (findMoveSource(start, end, foeKingSq) != -1) {
			return true;
		}
		return false;
	}

	/**
	 * Walks rayPathsAlias[foeKingSq][start] to the first occupied square. It returns that square's
	 * slot if the square is not end and holds an own slot matching the line: slot 1 on any line,
	 * slots 4 and 5 on diagonals, slots 2 and 3 otherwise, or a promoted pawn slot of type 2, or
	 * of type 4 on a diagonal and 3 otherwise. Anything else gives -1.
	 */
	private int findMoveSource(int start, int end, int foeKingSq) {
		boolean diagonal = (LineMasks.diagonalMasks[foeKingSq] & (1L << start)) != 0;
		for (int tile : LineMasks.rayPathsAlias[foeKingSq][start]) {
			if (factory.isEmpty(tile)) continue;

			if (tile != end) {
				int piece = factory.pieceAt(tile);
				if (color == (piece & 0x200) >> 9) {
					int member;
					if ((member = piece & 0x1f) == 1
							|| diagonal && (member == 4 || member == 5) 
							|| !diagonal && (member == 2 || member == 3)) {
						return member;
					}
					if (member >= 8 && ownTypes[member] >= 2 && ownTypes[member] <= 4 
							&& factory.isPromoted(color, member) && (ownTypes[member] == 2 || diagonal 
									== (ownTypes[member] == 4))) {
						return member;
					}
				}
			}
			// Only the first occupied square counts.
			break;
		}

		return -1;
	}

	/**
	 * Builds a strategy from the current sink path, records it in the factory and offers it to the
	 * notifier.
	 */
	private void applyStrategyStep() {
		Trellis strategy = Trellis.fromSequence(sink, slotsByColor);
		factory.record(strategy);
		acceptStrategy(strategy);
	}

	/**
	 * Joins the current path with the factory's last recorded strategy and offers the result.
	 * Returns true when the notifier accepted it.
	 */
	private boolean checkStrategy() {
		Trellis lm = factory.lastStrategy();
		return acceptStrategy(Trellis.join(sink, lm, slotsByColor));
	}

	/**
	 * A refusal from the notifier sets sharedState.stopped, which halts every searcher that reads
	 * it.
	 */
	private boolean acceptStrategy(Trellis newMm) {
		if (!notifier.add(newMm.getBranches())) {
			sharedState.stopped = true;
			return false;
		}
		return true;
	}

	@Override
	public final String toString() {
		return factory.toString() + "\n" + sink.toString();
	}
}
