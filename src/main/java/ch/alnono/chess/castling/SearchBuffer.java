package ch.alnono.chess.castling;

import ch.alnono.commons.lists.Bucket;
import ch.alnono.cache.pass.BackTracker;
import ch.alnono.chess.state.Position;
import ch.alnono.chess.state.PositionSnapshot;
import ch.alnono.solver.search.state.position.StateChange;

import java.util.Arrays;
import java.util.List;

/**
 * Scratch record for one tentative move: per-slice backtrackers, per-slot bounds, node changes and
 * the history size mark, undone by restore or kept by commit.
 */
public final class SearchBuffer {

	private final BackTracker[] current;

	private final BackTracker[] defaults;

	public final PositionSnapshot trail;
	/** Other name of trail. */
	public final PositionSnapshot marks;
	/** Other names of trail, as the older engine's PromotionVariant and PawnCrossCaptures read it. */
	public final PositionSnapshot costs, table, trace;
	
	public final Bucket cache;
	public final int[] bounds;
	public int sizeMark;
	private int depth;
	public int unaBound;
	
	public SearchBuffer(int depth, CastlingTables buffer, Position helper) {
		this.depth = depth;
		this.current = new BackTracker[6];
		this.defaults = new BackTracker[6];
		trail = new PositionSnapshot(helper);
		marks = trail;
		costs = trail;
		table = trail;
		trace = trail;
		for(int i = 0; i <= 5; ++i) {
			BackTracker tracker = new BackTracker(buffer.attackTableA[i]);
			defaults[i] = tracker;
		}
		// Bounds hold one entry per slot, 16 in all; -1000 means unset.
		this.bounds = new int[16];
		Arrays.fill(bounds, -1000);
		this.cache = new Bucket(16, StateChange::new);
	}

	public final void reset() {
		this.unaBound = -1;
		// Clearing current makes fetch and peekReady hand out freshly reset default trackers
		// again.
		this.current[5] = (this.current[4] = this.current[3]=this.current[2]=this.current[1]=this.current[0] = null);
		this.sizeMark = -1;
		this.clearBounds();
		trail.save();
	}
	
	/** Other name of reset, as the tasks call it. */
	public final void mark() {
		reset();
	}

	public final void clear() {
		reset();
	}

	/** Other name of reset, as the victim search calls it. */
	public final void begin() {
		reset();
	}

	/** Other name of reset, as the older engine's PromotionMove calls it. */
	public final void save() {
		reset();
	}

	public final void clearBounds() {
		for(int i = 0; i < bounds.length; ++i) {
			bounds[i] = -1000;
		}
		cache.clear();
	}
	
	/**
	 * Returns a tracker that is new or whose allocatedMWP is still -1; a tracker already in use
	 * yields null.
	 */
	public final BackTracker peekReady(int index) {
		BackTracker tracker;
		if((tracker = this.current[index]) == null) {
			tracker = defaults[index];
			tracker.reset();
			this.current[index] = tracker;
			return tracker;
		}
		if(tracker.allocatedMWP == -1)
			return tracker;
		else 
			return null;
	}

	public final BackTracker fetch(int index) {
		BackTracker tracker;
		if((tracker = this.current[index]) == null) {
			tracker = defaults[index];
			tracker.reset();
			this.current[index] = tracker;
		}
		return tracker;
	}

	public final void recordBound(int slotIdx, int value) {
		trail.removeVmtUsl(slotIdx);
		// Only the first value per slot is kept, so restore puts back the state from before this
		// move.
		if(this.bounds[slotIdx] == -1000) {
			this.bounds[slotIdx] = value;
		}
	}

	/** Other name of recordBound, as the officer fate task calls it for the dead case. */
	public final void record(int slotIdx, int value) {
		recordBound(slotIdx, value);
	}

	public final void recordBoundIfUnset(int slotIdx, int value) {
		if(this.bounds[slotIdx] == -1000) this.bounds[slotIdx] = value;
	}

	public final void finish(List history) {
		trail.setReady();
		// Only the first call records the size, so commit truncates to where history stood before
		// this move.
		if(sizeMark == -1) {
			sizeMark = history.size();
		}
	}

	public final BackTracker[] getSlices() {
		return current;
	}
	
	@Override
	public final String toString() {
		return "SSSB [numUnaBAtHC=" + unaBound + Arrays.toString(this.current) + "]";
	}
}
