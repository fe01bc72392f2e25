/*
 * Drives a two-sided recursive search over castling, pawn matching and victim tasks. The
 * constructor builds each side's position, mover, tables, seeker and pawn matching search, and
 * links the two seekers to each other. run loads the frame caches, may merge enforced paths from
 * the filters, builds the strategy tables and enters the search with side 0. seekPart, seekSide
 * and seekNext each push an encoder at pieces[depth + 1], raise depth, run it and lower depth
 * again, so slots 0 to depth hold the active chain. At syncDepth these steps and adjustCosts go
 * ahead only if sync.advanceIfNewer agrees; seekNext runs one pending task at a time and hands
 * strategy to the listener once none remains.
 */
package ch.alnono.chess.castling;

import ch.alnono.engine.core.search.task.BaseEncoder;
import ch.alnono.engine.core.search.task.ObjectPool;
import ch.alnono.chess.engine.search.cage.BishopRookCage;
import ch.alnono.game.task.square.FinalSquareTask;
import ch.alnono.game.task.distance.DistanceTableTask;
import ch.alnono.game.task.officer.OfficerFateTask;
import ch.alnono.game.task.officer.PawnCollisionTask;
import ch.alnono.victimsearch.AssignVictimSearch;
import ch.alnono.victimsearch.VictimSearch;
import ch.alnono.b.c.b.b.pawnmatching.PawnMatchingSearch;
import ch.alnono.b.c.b.b.promotion.PromotionSearch;
import ch.alnono.cache.pass.Placement;
import ch.alnono.cache.pass.SearchNode;
import ch.alnono.search.node.Node;
import ch.alnono.chess.state.Position;
import ch.alnono.seek.api.SeekMarker;
import ch.alnono.engine.seek.solver.grid.NodeGrid;
import ch.alnono.engine.seek.progress.ProgressListener;
import ch.alnono.chess.movegen.PositionAnalyzer;
import ch.alnono.chess.movegen.PositionKey;
import ch.alnono.analysis.position.table.PawnTable;
import ch.alnono.search.strategy.StrategyPattern;
import ch.alnono.solver2.SeekingListener;
import ch.alnono.commons.pieces.PieceTypes;
import ch.alnono.commons.lists.Link;
import ch.alnono.commons.util.sync.BoardHelper;
import ch.alnono.commons.util.sync.VolatileFlag;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.search.state.condition.PpmContext;
import ch.alnono.search.state.condition.PathMerger;
import ch.alnono.seeker.choice.SeekPartChoices;
import ch.alnono.seeker.choice.SeekSync;

import java.util.ArrayList;

public final class SeekController {
	public final PositionAnalyzer data;
	public final Position[] sides;
	/** Other name of sides, as the victim search reads it. */
	public final Position[] positions;
	public final Position leftSide;
	public final Position rightSide;
	public final NodeGrid strategy;
	/** Other name of strategy. */
	public final NodeGrid castleMaskC;
	/** Other name of strategy, as the older engine's tasks read it (003 PieceScheduler.layout). */
	public final NodeGrid layout;
	public final PositionState[] seekers;
	/** Other name of seekers. */
	public final PositionState[] players;
	/**
	 * Stack of running encoders: each new one takes slot depth + 1, so the first one pushed sits
	 * in slot 0; PieceCache snapshots this array.
	 */
	public final BaseEncoder[] pieces;
	public final CastlingMover[] sidePieces;
	/** Other name of sidePieces. */
	public final CastlingMover[] openers;
	/** Other name of sidePieces, as the older engine's castling tasks read it. */
	public final CastlingMover[] handlers;
	public final PawnTable[] frameCaches;
	public final StrategyPattern[] costs;
	/** Other name of costs, as the older engine's PromotionVariant reads it. */
	public final StrategyPattern[] frames;
	public final int[][] tables;
	/** Other name of tables. */
	public final int[][] pool;
	/** Other name of tables (the partition of each man), as the older engine's PromotionMove reads it. */
	public final int[][] groupIndex;
	/** Other name of tables (the slice of each man), as the victim search reads it. */
	public final int[][] pathIds;
	public final PpmContext[] filters;
	/**
	 * Both entries stay null until the first adjustCosts creates the side pools.
	 */
	private ObjectPool[] pools;
	private ObjectPool leftPool;
	private ObjectPool rightPool;
	private PawnMatchingSearch leftSeek;
	private PawnMatchingSearch rightSeek;
	/** The two pawn matching searches, white first. */
	public final PawnMatchingSearch[] searches;
	private PawnCollisionTask leftGuard;
	private PawnCollisionTask rightGuard;
	private BishopRookCage leftCage;
	private BishopRookCage rightCage;
	private SeekSync sync;
	/** The buffers of adjustCosts' fill, one per side, on the seekers' castling tables. */
	private SearchBuffer[] fills;
	public final SeekPartChoices pieceCache;
	/** Other name of pieceCache, as the victim search reads it. */
	public final SeekPartChoices trace;
	public final AlnonoParameters params;
	private StrategyTable leftStrategies;
	private StrategyTable rightStrategies;
	private VolatileFlag fastMode;
	private PieceCache metrics;
	private SeekMarker pathRecorder;
	private ProgressListener listener;
	private BoardHelper random;
	/**
	 * Holds -1 while nothing runs; each step raises it around its encoder's run.
	 */
	private int depth;
	private long cycleBase;
	/**
	 * Encoders pushed since the last 20000 mark; cycleBase adds each full 20000 and metricCycles
	 * counts those rounds.
	 */
	private int pieceCount;
	private int metricCycles;
	/**
	 * Counts only calls made at syncDepth, because each gate increments it only after its depth
	 * test.
	 */
	private long callCount;
	private final int syncDepth;

    //Constructor 1
	public SeekController(PositionAnalyzer info, PpmContext leftFilter, PpmContext rightFilter, SeekSync sync, PieceCache metrics, VolatileFlag fastMode, AlnonoParameters params) {
        // Missing filters are replaced by PpmContext.create(side, null), and capacity 80 sizes the
        // pieces stack, matching PieceCache's 80 slots.
        this(info, new PpmContext[]{leftFilter != null ? leftFilter : PpmContext.create(0, null), rightFilter != null ? rightFilter : PpmContext.create(1, null)}, 80, sync, metrics, fastMode, params);
	}
	// Constructor 2
	private SeekController(PositionAnalyzer info, PpmContext[] filters, int capacity, SeekSync sync, PieceCache metrics, VolatileFlag fastMode, AlnonoParameters params) {
		this.fastMode = fastMode;
		this.params = params;
		data = info;
		this.filters = filters;
		this.metrics = metrics;
		random = new BoardHelper(params);
		// A missing sync gets a fresh SeekSync of its own.
		this.sync = (sync != null) ? sync : new SeekSync(params, info);
		/* sides */
		sides = new Position[2];
		positions = sides;
		sides[0] = new Position(0, data);
		sides[1] = new Position(1, data);
		leftSide = sides[0];
		rightSide = sides[1];
		strategy = NodeGrid.create(data, sides);
		castleMaskC = strategy;
		layout = strategy;
		pieces = new BaseEncoder[capacity];
		depth = -1;
		sidePieces = new CastlingMover[2];
		sidePieces[0] = new CastlingMover(0, strategy, leftSide);
		sidePieces[1] = new CastlingMover(1, strategy, rightSide);
		openers = sidePieces;
		handlers = sidePieces;
		tables = new int[2][16];
		pool = tables;
		groupIndex = tables;
		pathIds = tables;

		for(int side = 0; side <= 1; side++) {
			// Only the first 8 of each side's 16 ints come from PARTITION_OF_MAN; the upper 8 stay
			// 0.
			System.arraycopy(PieceTypes.PARTITION_OF_MAN[side], 0, tables[side], 0, 8);
		}

		frameCaches = new PawnTable[2];
		// Each side's table gets an equal integer share: the total size divided by
		// numStrategySeekers.
		frameCaches[0] = new PawnTable(0, params.pieceFrameCacheSize / params.numStrategySeekers);
		frameCaches[1] = new PawnTable(1, params.pieceFrameCacheSize / params.numStrategySeekers);
		seekers = new PositionState[2];
		// One copy of partitionList goes to both seekers, so they share the same list.
		ArrayList seekerList = new ArrayList<>(data.partitionList);
		seekers[0] = createSeeker(0, seekerList);
		seekers[1] = createSeeker(1, seekerList);
		players = seekers;
		// Links the seekers crosswise, each pointing at the other.
		seekers[0].parent = seekers[1];
		seekers[1].parent = seekers[0];
		costs = new StrategyPattern[2];
		frames = costs;
		pools = new ObjectPool[2];
		pools[0] = leftPool;
		pools[1] = rightPool;
		leftGuard = new PawnCollisionTask(this, 0);
		rightGuard = new PawnCollisionTask(this, 1);
		leftCage = new BishopRookCage(this, 0);
		rightCage = new BishopRookCage(this, 1);
		CastlingTables atbSummaryL = new CastlingTables();
		CastlingTables atbSummaryR = new CastlingTables();

		// For each of the six kinds 0 to 5, attackTableA holds the number of squares in that
		// side's piece set of the kind.
		for(int kind = 0; kind <= 5; kind++) {
			atbSummaryL.attackTableA[kind] = data.sides[0].pieceSets[kind].squares.length;
			atbSummaryR.attackTableA[kind] = data.sides[1].pieceSets[kind].squares.length;
		}

		leftSeek = new PawnMatchingSearch(this, 0, atbSummaryL);
		rightSeek = new PawnMatchingSearch(this, 1, atbSummaryR);
		searches = new PawnMatchingSearch[] {leftSeek, rightSeek};
		pieceCache = new SeekPartChoices(sides);
		trace = pieceCache;
		// One less than the parameter because depth is 0-based: a setting of 3 gives 2, which is
		// the third nested level.
		syncDepth = params.strategySeekingSyncDepth - 1;
	}
	
	private PositionState createSeeker(int side, ArrayList costs) {
		return new PositionState(data, strategy, side, sides[side], tables[side], costs);
	}
	
	public final void run() {
		frameCaches[0].load(data.partitionList, data.sides[0].pieceStates);
		frameCaches[1].load(data.partitionList, data.sides[1].pieceStates);

		PpmContext leftFilter = filters[0];
		PpmContext rightFilter = filters[1];

		// The enforced-path step runs only when at least one filter has entries.
		if(((leftFilter != null) && leftFilter.hasEntries()) || ((rightFilter != null) && rightFilter.hasEntries())) {
            PathMerger merger = new PathMerger(filters, data, strategy);

			int leftMisses = merger.mergeEnforcedPaths(0, sides[0]);
			int rightMisses = merger.mergeEnforcedPaths(1, sides[1]);
			long result = 0L;

			// Each seeker evaluates with its own filter and the other side's miss count. The two
			// results are OR-ed, and only a combined value of exactly 2 ends run; 0, 1 or 3 go on
			// to the search.
			result |= seekers[0].evaluate(leftFilter, rightMisses);
			result |= seekers[1].evaluate(rightFilter, leftMisses);

			if(result == 2L) {
				return;
			}
		}

		leftSeek.cursor.validate();
		rightSeek.cursor.validate();

		/* Create side-specific strategy lookup tables */
		leftStrategies = new StrategyTable(data, 0, seekers[0]);
		rightStrategies = new StrategyTable(data, 1, seekers[1]);

		// Control comes back here only after the whole nested search below it has unwound.
		seekSide(0);

		// In fast mode the node count is not handed to sync.
		if(!fastMode.flag) {
			sync.setNodeCount(callCount);
		}

		if(listener != null) {
			listener.seekFinished();
		}
	}
	
	public final void seekPart(int side, PositionKey keys, Link link, int keyBase, int keyMask) {
		// The depth test comes first, so callCount grows and sync is asked only at syncDepth; at
		// any other depth the step always runs.
		if((depth != syncDepth) || sync.advanceIfNewer(++callCount, this)) {
			BaseEncoder enc;

			// A non-negative keyBase takes an AssignVictimSearch from the side's channel coders,
			// and a negative one takes a VictimSearch from its scale coders; both get the same
			// path arguments.
			if(keyBase >= 0) {
				if(side == 0) {
					AssignVictimSearch leftCtx = leftPool.getChannelCoder();
					leftCtx.assignPath(keys, link, keyBase, keyMask);
					enc = leftCtx;
				} else {
					AssignVictimSearch rightCtx = rightPool.getChannelCoder();
					rightCtx.assignPath(keys, link, keyBase, keyMask);
					enc = rightCtx;
				}
			} else if(side == 0) {
				VictimSearch leftVictim = leftPool.getScaleCoder();
				leftVictim.assignPath(keys, link, keyBase, keyMask);
				enc = leftVictim;
			} else {
				VictimSearch rightVictim = rightPool.getScaleCoder();
				rightVictim.assignPath(keys, link, keyBase, keyMask);
				enc = rightVictim;
			}

			pieces[depth + 1] = enc;
		
			// Every 20000 pushed encoders, cycleBase moves on by 20000. Every
			// collectSeekPartMetricsAfterXCycles such rounds, a metrics snapshot is taken; for
			// example, a setting of 5 snapshots once per 100000 encoders.
			if(++pieceCount == 20000) {
				cycleBase += pieceCount;
				pieceCount = 0;

				if(++metricCycles == params.collectSeekPartMetricsAfterXCycles) {
					metricCycles = 0;
					recordMetrics();
				}
			}

			// depth is raised around run so nested calls write the next slot. It is restored
			// before the encoder goes back to the pool chosen by its index.
			depth++;
			enc.run();
			depth--;
			ObjectPool pool = pools[enc.index];
			VictimSearch victim = (VictimSearch) enc;
			pool.release(enc.poolSlot);
		}
	}
	
	/**
	 * Runs a side's pawn matching search, which is reused rather than taken from a pool. The count
	 * goes up without the 20000 check, so no metrics round starts here.
	 */
	public final void seekSide(int side) {
		BaseEncoder enc = null;

		if((depth != syncDepth) || sync.advanceIfNewer(++callCount, this)) {
			if(side == 0) {
				enc = leftSeek;
			} else {
				enc = rightSeek;
			}

			pieces[depth + 1] = enc;
			pieceCount++;
			depth++;
			enc.run();
			depth--;
		}
	}
	
	/**
	 * Installs the narrowed nodes for the pattern each pawn matching search is on and tries that
	 * pair. It then puts the seekers back exactly as they were.
	 */
	public final void adjustCosts() {
		if((depth != syncDepth) || sync.advanceIfNewer(++callCount, this)) {
			PositionState thisSeeker = seekers[0];
			PositionState otherSeeker = seekers[1];

			// The first call creates both pools and both fills; later calls reuse them.
			if(leftPool == null) {
				leftPool = new ObjectPool(0, this);
				rightPool = new ObjectPool(1, this);
				pools[0] = leftPool;
				pools[1] = rightPool;
				fills = new SearchBuffer[] {new SearchBuffer(0, thisSeeker.castlingTables, leftSide), new SearchBuffer(1, otherSeeker.castlingTables, rightSide)};
			}

			int leftCount = leftSeek.currentIndex;
			int rightCount = rightSeek.currentIndex;

			// A null row means StrategyTable ruled that pattern out, and the check below then
			// returns before any seeker is touched.
			SearchNode[] costsA = leftStrategies.strategies[leftCount];
			SearchNode[] costsB = rightStrategies.strategies[rightCount];
			SearchNode[] costsC = new SearchNode[6];
			SearchNode[] costsD = new SearchNode[6];
			int[] positionsA = new int[6];
			int[] positionsB = new int[6];

			if((costsA == null) || (costsB == null)) {
				return;
			}

			// Saves each kind's slice and count, hands the old targetSquares to the new node,
			// swaps it in and refreshes it from that side's strategy nodes. cache then takes the
			// new entry count.
			for(int kind = 0; kind <= 5; kind++) {
				costsC[kind] = thisSeeker.slices[kind];
				positionsA[kind] = thisSeeker.buffer.cache[kind];
				costsD[kind] = otherSeeker.slices[kind];
				positionsB[kind] = otherSeeker.buffer.cache[kind];
				costsA[kind].targetSquares = thisSeeker.slices[kind].targetSquares;
				costsB[kind].targetSquares = otherSeeker.slices[kind].targetSquares;
				thisSeeker.slices[kind] = costsA[kind];
				otherSeeker.slices[kind] = costsB[kind];
				thisSeeker.slices[kind].refreshPieces(strategy.nodes[0]);
				otherSeeker.slices[kind].refreshPieces(strategy.nodes[1]);
				thisSeeker.buffer.cache[kind] = ((Placement[]) costsA[kind].entries).length;
				otherSeeker.buffer.cache[kind] = ((Placement[]) costsB[kind].entries).length;
			}

			// Search descends only if both seekers validate to 0 and fill (003 PawnMatching): check
			// runs the slices' flushPending until nothing changes and expandPieces once fewer than 2
			// free moves remain; a failing fill leaves the pair out, and the fill is undone below.
			if((thisSeeker.validate() == 0L) && (otherSeeker.validate() == 0L)) {
				// The fills are emptied first, so the restore and release calls below undo only
				// this pair's changes.
				fills[0].reset();
				fills[1].reset();
				if(thisSeeker.check(fills[0]) && otherSeeker.check(fills[1])) {
					seekNext();
				}
				thisSeeker.restore(fills[0]);
				thisSeeker.release(fills[0]);
				otherSeeker.restore(fills[1]);
				otherSeeker.release(fills[1]);
			}

			// Puts back the saved slices and counts so the next pattern starts from the same
			// seekers.
			for(int kind = 0; kind <= 5; kind++) {
				thisSeeker.slices[kind] = costsC[kind];
				thisSeeker.buffer.cache[kind] = positionsA[kind];
				otherSeeker.slices[kind] = costsD[kind];
				otherSeeker.buffer.cache[kind] = positionsB[kind];
			}
		}
	}
	
	public final void seekNext() {
		// In fast mode nothing descends and no solution is reported.
		if(fastMode.flag) {
			return;
		}

		if((depth != syncDepth) || sync.advanceIfNewer(++callCount, this)) {
			BaseEncoder enc;

			// Only one task runs per call: the first pending one in pickNextAction's order.
			enc = pickNextAction();

			if(enc != null) {
				pieces[depth + 1] = enc;

				if(++pieceCount == 20000) {
					cycleBase += pieceCount;
					pieceCount = 0;

					if(++metricCycles == params.collectSeekPartMetricsAfterXCycles) {
						metricCycles = 0;
						recordMetrics();
					}
				}

				depth++;
				enc.run();
				depth--;
				// Returns right after the task, so a call that ran a task never also reports a
				// solution.
				pools[enc.index].release(enc.poolSlot);
				return;
			}

			// With no task left, the position counts as complete. At syncDepth or deeper it is
			// always reported; above it, sync must agree first. For example, with syncDepth 2,
			// depth 1 asks sync.
			if((depth >= syncDepth) || sync.advanceIfNewer(++callCount, this)) {
				if(listener != null) {
					listener.solutionFound(strategy);
				}
			}
		}
	}
	
	/** Other name of seekNext, as the older engine's tasks call it. */
	public final void drain() {
		seekNext();
	}

	/** Other names of seekNext and seekPart, as the victim search calls them. */
	public final void flush() {
		seekNext();
	}

	public final void continueFrom(int side, PositionKey keys, Link link, int keyBase, int keyMask) {
		// Forwards unchanged to seekPart.
		seekPart(side, keys, link, keyBase, keyMask);
	}

	/** Other name of seekNext, as the assassin task calls it. */
	public final void search() {
		seekNext();
	}

	/** Other name of seekNext, as the tasks call it. */
	public final void emit() {
		seekNext();
	}

	public final void report() {
		// Forwards to seekNext.
		seekNext();
	}

	/**
	 * Returns the first pending task in a fixed order, checking side 0 before side 1 at each rank,
	 * or null when nothing is pending.
	 */
	private BaseEncoder pickNextAction() {
		// A valid pendingFpcpIndex on one side is served by the other side's pool. spectrum and
		// scales below work the same way; every other rank uses the side's own pool.
		if((leftSide.pendingFpcpIndex >= 0) && (leftSide.pendingFpcpIndex < leftSide.victims.length)) {
			AssignVictimSearch enc = rightPool.getChannelCoder();
			enc.initialize();
			return enc;
		}

		if((rightSide.pendingFpcpIndex >= 0) && (rightSide.pendingFpcpIndex < rightSide.victims.length)) {
			AssignVictimSearch enc = leftPool.getChannelCoder();
			enc.initialize();
			return enc;
		}

		if(leftSide.pendingAP) {
			return leftPool.getModel();
		}

		if(rightSide.pendingAP) {
			return rightPool.getModel();
		}

		if(!leftSide.castlingRights.isEmpty()) {
			return leftPool.getBlockCoder();
		}

		if(!rightSide.castlingRights.isEmpty()) {
			return rightPool.getBlockCoder();
		}

		if(leftSide.pendingFlag) {
			DistanceTableTask kn = leftPool.getFooterCoder();
			kn.skip = depth >= syncDepth;
			return kn;
		}

		if(rightSide.pendingFlag) {
			DistanceTableTask kn = rightPool.getFooterCoder();
			kn.skip = depth >= syncDepth;
			return kn;
		}

		if(leftSide.pendingDepth != 0) {
			return leftPool.getFrameCoder();
		}

		if(rightSide.pendingDepth != 0) {
			return rightPool.getFrameCoder();
		}

		if(!leftSide.spectrum.isResolved()) {
			return rightPool.getSpectrumCoder();
		}

		if(!rightSide.spectrum.isResolved()) {
			return leftPool.getSpectrumCoder();
		}

		if(!leftSide.scales.isResolved()) {
			VictimSearch enc = rightPool.getScaleCoder();
			enc.initialize();
			return enc;
		}

		if(!rightSide.scales.isResolved()) {
			VictimSearch enc = leftPool.getScaleCoder();
			enc.initialize();
			return enc;
		}

		if(!leftSide.noise.isResolved()) {
			return leftPool.getNoiseCoder();
		}

		if(!rightSide.noise.isResolved()) {
			return rightPool.getNoiseCoder();
		}

		if(!leftSide.stereo.isResolved()) {
			return leftPool.getStereoCoder();
		}

		if(!rightSide.stereo.isResolved()) {
			return rightPool.getStereoCoder();
		}

		if(!leftSide.quant.isComplete()) {
			return leftPool.getQuantCoder();
		}

		if(!rightSide.quant.isComplete()) {
			return rightPool.getQuantCoder();
		}

		// A pendingCs from 0 to 99 or above 100 picks the primary coder, exactly 100 picks the
		// tertiary one, and a negative value picks neither.
		if((leftSide.pendingCs >= 0) && (leftSide.pendingCs != 100)) {
			return leftPool.getPrimaryCoder();
		}

		if((rightSide.pendingCs >= 0) && (rightSide.pendingCs != 100)) {
			return rightPool.getPrimaryCoder();
		}

		if((leftSide.pendingCs == 100)) {
			return leftPool.getTertiaryCoder();
		}

		if((rightSide.pendingCs == 100)) {
			return rightPool.getTertiaryCoder();
		}

		// The cages here and the guards below are single per-side instances, not pool objects.
		if(leftSide.phase != 0) {
			return leftCage;
		}

		if(rightSide.phase != 0) {
			return rightCage;
		}

		Node rookInDanger = strategy.nodes[0][0];

		// A ruleIndex of 26 to 29 on a side's node 0 selects that side's secondary coder.
		if((rookInDanger.ruleIndex >= 26) && (rookInDanger.ruleIndex <= 29)) {
			return leftPool.getSecondaryCoder();
		}

		rookInDanger = strategy.nodes[1][0];

		if((rookInDanger.ruleIndex >= 26) && (rookInDanger.ruleIndex <= 29)) {
			return rightPool.getSecondaryCoder();
		}

		// All of side 0's officers 1 to 7 are tried before any of side 1's.
		for(int pos = 1; pos < 8; pos++) {
			Node officer = strategy.nodes[0][pos];

			if(officer.hint == -3) {
				OfficerFateTask enc = leftPool.getResidualCoder();
				enc.setOfficerIndex(pos);
				return enc;
			}
		}

		for(int pos = 1; pos < 8; pos++) {
			Node officer = strategy.nodes[1][pos];

			if(officer.hint == -3) {
				OfficerFateTask enc = rightPool.getResidualCoder();
				enc.setOfficerIndex(pos);
				return enc;
			}
		}

		// Unlike the loops around it, this one alternates sides per position. Example: if side 0's
		// nodes 1 to 3 and side 1's nodes 1 and 2 are flagged but side 1's node 3 is not, side 1's
		// node 3 wins even when side 0's node 5 is unflagged.
		for(int pos = 1; pos <= 15; pos++) {
			Node piece = strategy.nodes[0][pos];

			if(!piece.flagged) {
				FinalSquareTask enc = leftPool.getPadCoder();
				enc.setPathIndex(pos);
				return enc;
			}

			piece = strategy.nodes[1][pos];

			if(!piece.flagged) {
				FinalSquareTask enc = rightPool.getPadCoder();
				enc.setPathIndex(pos);
				return enc;
			}
		}

		if(leftSide.pieceMask != 0) {
			return leftPool.getBitCoder();
		}

		if(rightSide.pieceMask != 0) {
			return rightPool.getBitCoder();
		}

		for(int pos = 8; pos <= 15; pos++) {
			Node pawn = strategy.nodes[0][pos];

			// A pawn node with a ruleIndex of 290 or more, or from 16 to 23, gets a promotion
			// search.
			if(pawn.ruleIndex >= 290 || ((pawn.ruleIndex >= 16) && (pawn.ruleIndex <= 23))) {
				PromotionSearch enc = leftPool.getTailCoder();
				enc.selectPiece(pos);
				return enc;
			}
		}

		for(int pos = 8; pos <= 15; pos++) {
			Node pawn = strategy.nodes[1][pos];

			if(pawn.ruleIndex >= 290 || ((pawn.ruleIndex >= 16) && (pawn.ruleIndex <= 23))) {
				PromotionSearch enc = rightPool.getTailCoder();
				enc.selectPiece(pos);
				return enc;
			}
		}

		if(leftSide.ready) {
			return leftGuard;
		}

		if(rightSide.ready) {
			return rightGuard;
		}

		// null tells seekNext that the position is complete.
		return null;
	}
	
	private void recordMetrics() {
		// Hands the live stack, its depth and the current cycle base to the cache.
		metrics.update(pieces, depth, cycleBase);
	}
	
	public final void setListener(SeekingListener listener) {
		this.listener = listener;
	}
	
	/**
	 * On special data, a side 1 pattern must pass compatible against costs[0] for each of the pawn
	 * pairs 8-9, 10-11, 12-13 and 14-15. The side's filter is consulted after that, if there is
	 * one.
	 */
	public final boolean accepts(int side, StrategyPattern p) {
		if(data.isSpecial && (side == 1)) {
			StrategyPattern c = costs[0];

			if(!compatible(c, p, 8, 9) || !compatible(c, p, 10, 11) || !compatible(c, p, 12, 13) || !compatible(c, p, 14, 15)) {
				return false;
			}
		}

		if((filters[side] != null) && !filters[side].accepts(p)) {
			return false;
		}

		return true;
	}
	
	/**
	 * Example: p1 with moves 3 and 5 at the pair and p2 with -1 and 7 gives true. If p2 has -1 and
	 * -1, or if both patterns keep both, the result is false.
	 */
	private static boolean compatible(StrategyPattern p1, StrategyPattern p2, int indexA, int indexB) {
		/* true only if one pattern keeps both pieces and the other keeps exactly one */
		if((p1.moves[indexA] != -1) && (p1.moves[indexB] != -1) && (p2.moves[indexA] != -1) && (p2.moves[indexB] != -1)) {
			return false;
		}

		if(((p1.moves[indexA] != -1) && (p1.moves[indexB] != -1)) || ((p2.moves[indexA] != -1) && (p2.moves[indexB] != -1))) {
			if(((p1.moves[indexA] == -1) && (p1.moves[indexB] == -1)) || ((p2.moves[indexA] == -1) && (p2.moves[indexB] == -1))) {
				return false;
			}

			return true;
		}

		return false;
	}
}
