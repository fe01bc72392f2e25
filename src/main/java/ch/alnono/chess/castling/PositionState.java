/*
 * Tracks one side's remaining move and capture budget across six per-kind SearchNode slices while
 * a search tries moves, and undoes those attempts through a SearchBuffer. A caller resets the
 * buffer, either directly or through applyMove with r set, then runs canApply, applyMove or check.
 * These gather cost bits from the slices and settle pending work in resolve. commit then restores
 * the slice trackers, recomputes both budgets and trims history back to the buffer's mark. In a
 * cost result, bit 2 means contradiction and bits 4 or 8 mean pending work.
 */
package ch.alnono.chess.castling;

import ch.alnono.chess.movegen.PositionAnalyzer;
import ch.alnono.solver.model.pattern.PatternGroup;
import ch.alnono.pawns.combined.ChessStateSet;
import ch.alnono.commons.Indexes;
import ch.alnono.commons.lists.Link;
import ch.alnono.search.state.condition.PpmContext;
import ch.alnono.search.core.tree.state.SearchState;
import ch.alnono.search.node.MoveExpander;
import ch.alnono.search.node.Node;
import ch.alnono.cache.pass.BackTracker;
import ch.alnono.cache.pass.PassValiditySet;
import ch.alnono.cache.pass.SearchNode;
import ch.alnono.cache.pass.ValidPassSet;
import ch.alnono.chess.state.Position;
import ch.alnono.solver.search.state.position.StateChange;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.LoggerFactory;

public class PositionState implements Serializable {
	
	static {
		LoggerFactory.getLogger(PositionState.class);
	}

	public final SearchState board;
	public final Position position;
	/**
	 * One slice per piece-set index 0 to 5; a set with at most 64 entries gets a PassValiditySet,
	 * a larger one a ValidPassSet.
	 */
	public final SearchNode[] slices;
	/** Other name of slices. */
	public final SearchNode[] routes;
	/** Other name of slices, as the older engine's PromotionVariant reads it. */
	public final SearchNode[] slots;
	/** Other name of slices, as the victim search reads it. */
	public final SearchNode[] nodes;
	/**
	 * Maps a node label to the index of the slice that owns it, so 1 << slotIndex[label] is that
	 * slice's bit in canApply.
	 */
	private final int[] slotIndex;
	public int freeMoves;
	public int freeCaptures;
	public PositionState parent;
	public List history;
	/** Other name of history: the footprints the distance tables are built for. */
	public final List pawnKey;
	public int spare;
	public ChessStateSet tables;
	public final CastlingTables buffer;
	/** Other name of buffer. */
	public final CastlingTables castlingTables;
	public final CastlingTables budget;
	/**
	 * Side index, used to pick this side's nodes out of board.nodes.
	 */
	private int index;
	/**
	 * Upper bound from which commit and validate subtract the summed slice pathCount: with
	 * capacity 10 and paths summing to 7, freeMoves becomes 3.
	 */
	private int capacity;
	/**
	 * 16 minus the side's piece total, so a total of 12 gives 4.
	 */
	private int maxFree;
	/**
	 * Decremented by each capturing applyMove; the value before the decrement goes into the
	 * buffer's unaBound so that commit can put it back.
	 */
	private int remaining;
	private transient MoveExpander evaluator;
	private final boolean tracing;

	public PositionState(PositionAnalyzer vva, SearchState state, int side, Position position, int[] mask, List history) {
		this.board = state;
		this.index = side;
		buffer = new CastlingTables();
		castlingTables = buffer;
		budget = buffer;
		capacity = vva.position.parts[side];
		maxFree = 16 - vva.position.notation.totals[Indexes.sideOf[side]];
		remaining = vva.sides[Indexes.sideOf[side]].options.matchCount;
		this.position = position;
		slotIndex = mask;
		slices = new SearchNode[6];
		routes = slices;
		slots = slices;
		nodes = slices;
		PatternGroup[] U = vva.sides[side].pieceSets;
		for(int i = 0; i <= 5; ++i) {
			PatternGroup s = U[i];
			buffer.attackTableA[i] = s.entries.length;
			buffer.attackTableB[i] = s.entries.length;
			slices[i] = s.entries.length<=64 ? new PassValiditySet(s, vva, this)
					: new ValidPassSet(s, vva, this);	
		}
		freeMoves = vva.sides[side].remainingMoves;
		freeCaptures = vva.sides[side].remainingCaptures;
		tables = vva.sides[side].pieceGraph;
		this.history = history;
		this.pawnKey = history;
		// The lambda reads tables.counts[6] on each call, so assigning a new tables object later
		// changes what the expander sees.
		evaluator = new MoveExpander(side, vva, () -> {return tables.counts[6];});
		tracing = vva.distanceTableEnabled;
	}

	/**
	 * Returns 2 as soon as any slice bids exactly 2; later slices are then not asked.
	 */
	public final long checkContext(PpmContext context, int side) {
		for(int i = 0; i <= 5; ++i) {
			if(slices[i].bidForSlot(context, side) == 2L) return 2L;
		}
		return 0L;
	}

	/** Other name of checkContext. */
	public final long evaluate(PpmContext context, int side) {
		return checkContext(context, side);
	}

	/**
	 * Returns false if the nodes cannot be placed together, or if settling their pending work in
	 * resolve hits a contradiction.
	 */
	public final boolean canApply(SearchBuffer g, Node[] node) {
		boolean t;
		int f = freeMoves;
		long r = 0L;
		int l = 0;
		List<SearchNode> as = new ArrayList<>(node.length);
		for(Node n: node) {
			// Visits each owning slice once: labels that map to slices 2, 2 and 4 leave only
			// slices 2 and 4 in the list.
			if((l & 0x1<<slotIndex[n.label]) == 0) {
				l |= 0x1<<slotIndex[n.label];
				as.add(slices[slotIndex[n.label]]);
			}
		}
		for(SearchNode s: as) {
			r = r | s.groupCost(node, g);
			r = r | s.pieceMoveCost(board.nodes[index], g);
		}
		// A contradiction bit stops at once; pending bits without a contradiction are settled in
		// resolve before the answer is known.
		if((r & 2L) != 0) {
			return false;
		} else if((r & 0xcL) != 0) {
			// f holds freeMoves from before this call, so resolve can tell whether the check
			// crossed the below-2 threshold.
			t = resolve(g, f);
			if(t) return false;
		}
		return true;
	}

	/** Other name of commit, as the victim search calls it. */
	public final void apply(SearchBuffer b) {
		commit(b);
	}

	/** Other name of applyMove, as the assassin task calls it. */
	public final boolean tryApply(SearchBuffer b, Node n, int c, boolean r) {
		return applyMove(b, n, c, r);
	}

	/** Other name of canApply, as the older engine's PromotionVariant calls it (the limit is not used). */
	public final boolean applyMoves(SearchBuffer g, Node[] node, int limit) {
		return canApply(g, node);
	}

	/**
	 * c is a bit set that selects which checks run against the slice owning n; with r set the
	 * buffer is reset first, which starts a fresh undo record.
	 */
	public final boolean applyMove(SearchBuffer b, Node n, int c, boolean r) {
		boolean t;
		int f = freeMoves;
		int i = n.label;
		if(r) b.reset();
		long x = 0L;
		SearchNode s = slices[slotIndex[i]];
		// Capture bit: the budget count before its decrement is stored for commit, and
		// freeCaptures rises by one.
		if((c & 4) != 0) {
			b.unaBound = remaining--;
			freeCaptures++;
		}
		if((c & 8) != 0) x |= s.costOfPieces(board.nodes[index], b);
		if((c & 0x20) != 0) x |= s.pieceCost(n, b);
		if((c & 1) != 0) x |= s.evaluateSquare(i, b);
		if((c & 0x40) != 0) x |= s.pieceRisk(n, b);
		if((c & 0x400) != 0) x |= s.costOfSquare(n.label, b);
		if((x & 2L) != 0) return false;
		// Any check bit in 0x3df runs the full pieceMoveCost; c equal to 0x20 or 0x400 falls
		// outside that mask and only spends quota, and only when a check set bit 0x10.
		if((c & 0x3df) != 0) {
			x = x | s.pieceMoveCost(board.nodes[index], b);
		} else {
			if((x & 0x10L) != 0) {
				Node[] nodes = board.nodes[index];
				x |= s.spendQuota(b);
			}
		}
		if((x & 2L) != 0) return false;
		if((x & 0xcL) != 0) {
			t = resolve(b, f);
			if(t) return false;
		}
		return true;
	}

	/** Other names of applyMove and commit, as the tasks call them. */
	public final boolean accept(SearchBuffer b, Node n, int c, boolean r) {
		return applyMove(b, n, c, r);
	}

	public final void release(SearchBuffer b) {
		commit(b);
	}

	/** Other name of restore, as the older engine's tasks (003 SearchNode.rollback) call it; their restore is commit. */
	public final void rollback(SearchBuffer b) {
		restore(b);
	}

	public final boolean search(SearchBuffer b, Node n, int c, boolean r) {
		return applyMove(b, n, c, r);
	}

	public final boolean searchAll(SearchBuffer g) {
		return check(g);
	}

	// Returns true as soon as a slice reports a contradiction.
	private boolean resolve(SearchBuffer slot, int initial) {
		long b;
		// Full passes repeat until no slice reports anything, because flushing one slice can leave
		// work for another.
		do {
			b = 0L;
			for(SearchNode s: slices) {
				b = b | s.flushPending(slot, true);
				if((b & 2L) != 0) return true;
			}
		} while(b != 0L);
		// Expansion runs only when the step took freeMoves from 2 or more down below 2; parent
		// must be set by then.
		if(initial >= 2 && freeMoves < 2) {
			evaluator.expandPieces(slot, board, freeMoves,
					parent.freeMoves);
			if(tracing) propagate(slot, initial);
		}
		return false;
	}

	private void propagate(SearchBuffer i, int j) {
		slices[0].recordTargetCaptures(i, j);
		slices[1].recordTargetCaptures(i, j);
		slices[2].recordTargetCaptures(i, j);
		slices[3].recordTargetCaptures(i, j);
		slices[4].recordTargetCaptures(i, j);
	}

	/**
	 * Like canApply, but costs every slice against this side's nodes rather than only the slices
	 * that own given nodes.
	 */
	public final boolean check(SearchBuffer g) {
		int r = 0;
		int f = freeMoves;
		for(int l = 0; l < slices.length; ++l) {
			// The compound assignment narrows the long result to int; bits 2, 4 and 8 survive the
			// narrowing.
			r |= slices[l].pieceMoveCost(board.nodes[index], g);
		}
		if((r & 2) != 0) {
			return false;
		} else if((r & 0xc) != 0) {
			boolean t = resolve(g, f);
			if(t) return false;
		}
		return true;
	}

	// Writes back the recorded hints and undoes the recorded node changes.
	public final void restore(SearchBuffer b) {
		// Entries still at -1000 are unset and leave the node's hint alone; every entry is reset
		// to -1000 afterwards.
		for(int i = 0; i < b.bounds.length; ++i) {
			int distVal;
			if((distVal = b.bounds[i]) != -1000)
				board.nodes[index][i].hint = distVal;
			b.bounds[i] = -1000;
		}
		// For each recorded change the node's rule index is put back and its flag cleared; when a
		// saved link exists, the node is also cut back to it, with its costs reduced by the
		// recorded deltas.
		for(Link entry = b.cache.head; entry != null; entry = entry.next()) {
			StateChange change = (StateChange) entry.value;
			Node node = board.nodes[index][change.slot];
			if(change.saved != null) {
				node.removeBack(change.saved.next(), node.cost - change.moveDelta,
						node.extraCost - change.captureDelta);
			}
			node.ruleIndex = change.ruleIndex;
			node.flagged = false;
		}
	}

	/**
	 * Restores state from a buffer, not only commits it: slices with a tracker are rolled back,
	 * then both budgets are recomputed from the slice totals.
	 */
	public final void commit(SearchBuffer sss) {
		// unaBound stays -1 after reset, so remaining changes only when a capture was applied
		// since then.
		if(sss.unaBound >= 0) remaining = sss.unaBound;
		int b = 0;
		int c = 0;
		BackTracker[] z = sss.getSlices();
		for(int i = 0; i < 6; ++i) {
			BackTracker bt = z[i];
			SearchNode dss = slices[i];
			if(bt != null) dss.restoreState(bt);
			b += dss.pathCount;
			c += dss.pathBudget;
		}
		freeMoves = capacity - b;
		// With maxFree 4, remaining 1 and path budgets summing to 2, freeCaptures becomes 1.
		freeCaptures = (maxFree - remaining) - c;
		sss.trail.restore();
		// A sizeMark of -1 means finish never ran since the reset, so history is left as it is.
		if(sss.sizeMark != -1) {
			for(int i = history.size() - 1; i >= sss.sizeMark; --i) {
				history.remove(i);
			}
		}
	}

	/**
	 * Recomputes both budgets the same way commit does, and returns 2 when either one is negative.
	 */
	public final long validate() {
		int sumFreeMoves = 0;
		int sumFreeCaptures = 0;
		for(SearchNode s: slices) {
			sumFreeMoves += s.pathCount;
			sumFreeCaptures += s.pathBudget;
		}
		freeMoves = capacity - sumFreeMoves;
		freeCaptures = (maxFree - remaining) - sumFreeCaptures;
		if(freeMoves < 0 || freeCaptures < 0) return 2L;
		return 0L;
	}

	@Override
	public String toString() {
		return "SSS [freeMoves=" + freeMoves + 
				", freeCaptures=" + freeCaptures + 
				", numUnaBAtHC=" + remaining + "]";
	}

	/**
	 * The hash covers the mutable budget fields, so it changes whenever commit or validate changes
	 * them.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + index;
		result = prime * result + freeCaptures;
		result = prime * result + freeMoves;
		result = prime * result + maxFree;
		result = prime * result + capacity;
		result = prime * result + remaining;
		result = prime * result + Arrays.hashCode(slotIndex);
		result = prime * result + Arrays.hashCode(slices);
		result = prime * result + ((position == null) ? 0 : position.hashCode());
		result = prime * result + ((board == null) ? 0 : board.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj) return true;
		if(obj == null) return false;
		if(getClass() != obj.getClass()) return false;
		PositionState other = (PositionState)obj;
		if(index != other.index) return false;
		if(freeCaptures != other.freeCaptures) return false;
		if(freeMoves != other.freeMoves) return false;
		if(maxFree != other.maxFree) return false;
		if(capacity != other.capacity) return false;
		if(remaining != other.remaining) return false;
		if(!Arrays.equals(slotIndex, other.slotIndex)) return false;
		if(!Arrays.equals(slices, other.slices)) return false;
		if(position == null) {
			if(other.position != null) return false;
		} else if(!position.equals(other.position)) return false;
		if(board == null) {
			if(other.board != null) return false;
		} else if(!board.equals(other.board)) return false;
		return true;
	}
}
