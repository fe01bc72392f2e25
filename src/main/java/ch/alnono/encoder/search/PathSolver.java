/*
 * Finds pairs of rows whose arcs should be linked and hands each arc pair to the propagator's
 * addEdge. Each solve first files, for every slot of both sides, selected arcs into one bucket per
 * row, keyed by latest going forward and earliest going backward. It then sweeps the rows,
 * alternating sides, and keeps a running per-level sum from the last arc seen per column. Where
 * that sum equals a per-side counter, the row becomes an anchor and is relaxed against the
 * previous anchor. The last anchor is then relaxed against columns that have no arc in it. The
 * masks persist between solves until clearMasks.
 */
package ch.alnono.encoder.search;

import ch.alnono.commons.lists.Bucket;
import ch.alnono.commons.lists.Link;
import ch.alnono.solver.StrategyState;
import ch.alnono.search.graph.Spp;
import ch.alnono.solver.core.model.graph.arcs.Arc2;
import ch.alnono.trellis.Position;
import ch.alnono.b.a.b.search2.Line;

public final class PathSolver {

	/**
	 * Supplies rowCount, sideStarts and the per-side column masks in indices; a column set in
	 * indices is never used as a target by the row relaxers.
	 */
	private final StrategyState strategy;
	private final Position position;
	private final EdgeConstraintPropagator relaxer;
	private final ch.alnono.encoder.search.Position costModel;

	/**
	 * The sweep reads the previous arc stored here to work out a difference before it overwrites
	 * the entry.
	 */
	private final Arc2[][] nodes;
	/**
	 * counts[r] has bit f set when column f put an arc into bucket r, so column 3 sets bit 8.
	 */
	private final ArcBucket[] buckets;
	private final int[] counts;
	/**
	 * Each row sets bit (row >> 1), so row 6 sets bit 3; only clearMasks resets these, so rows
	 * relaxed in earlier solves are skipped.
	 */
	private final long[] maskA, maskB;

	public PathSolver(StrategyState strategy,
			Position position,
			EdgeConstraintPropagator ncp,
			ch.alnono.encoder.search.Position costModel) {
		this.costModel = costModel;
		this.strategy = strategy;
		this.position = position;
		relaxer = ncp;

		buckets = new ArcBucket[strategy.context.rowCount];
		counts = new int[strategy.context.rowCount];
		for (int i = 0; i < buckets.length; i++) {
			buckets[i] = new ArcBucket(256);
		}

		// last arc seen per side and column
		nodes = new Arc2[2][16];

		// rows already relaxed, per side (forward / backward)
		maskA = new long[2];
		maskB = new long[2];
	}

	public final void clearMasks() {
		maskA[0] = 0L;
		maskA[1] = 0L;
		maskB[0] = 0L;
		maskB[1] = 0L;
	}

	/**
	 * Clears buckets, counts and nodes but not the masks.
	 */
	private void reset() {
		for (int i = 0; i < strategy.context.rowCount; i++) {
			buckets[i].clear();
			counts[i] = 0;
		}

		for (int i = 0; i <= 15; i++) {
			nodes[0][i] = null;
			nodes[1][i] = null;
		}
	}

	/**
	 * Returns -1 when a running sum passes its counter or addEdge fails, 1 when any relaxation
	 * added edges, and 0 otherwise.
	 */
	public final int solveForward() {
		reset();

		Line[][] slots = position.slots;

		Line slot;
		for (int side = 0; side <= 1; side++) {
			for (int f = 0; f <= 15; f++) {
				slot = slots[side][f];
				for (Arc2 arc = ((Spp) slot.getFirst().node).backwardArcs; arc != null
						&& arc.node != -1; arc = arc.next) {
					// Only the last arc in a run of neighbours with the same latest is filed, and
					// only if its iffMax reaches the threshold.
					if (arc.spp.iffMax >= 2147483547
							&& (arc.next == null || arc.next.latest != arc.latest)) {
						ArcBucket bucket = buckets[arc.latest];
						counts[arc.latest] |= 1 << f;
						Link link = bucket.addLink();
						((NodeHolder) link.holder).setValue(arc);
					}
				}
			}
		}

		// sa and sb count the rows checked for each side; na and ma hold the last anchor row, -1
		// meaning none yet.
		int sa, sb, ma, na, total, index;
		sa = 0;
		sb = 0;

		int[] ml = new int[2];
		ml[0] = 0;
		ml[1] = 0;

		na = -1;
		ma = -1;
		total = 0;

		boolean side = true;
		// The top row, rowCount - 1, is never swept here.
		for (int i = 0; i < strategy.context.rowCount - 1; i++) {
			ArcBucket bucket = buckets[i];
			Link link = bucket.head;
			while (link != null) {
				Arc2 arc = ((NodeHolder) link.holder).getValue();
				Arc2 n = nodes[arc.spp.level][arc.spp.fIndex];
				nodes[arc.spp.level][arc.spp.fIndex] = arc;
				// Keeps ml per level equal to the sum of the current arcs' ends: a column moving
				// from end 5 to end 7 adds 2, and a column's first arc with end 4 adds 4.
				int diff = n != null ? arc.end - n.end : arc.end;
				ml[arc.spp.level] += diff;

				link = link.next();
			}

			// side starts true and flips each row, so level 0 is checked on rows 0, 2, 4 against
			// sa = 1, 2, 3, and level 1 on odd rows.
			if (side) {
				if (ml[0] > (sa += 1)) return -1;
				if (ml[0] == sa) {
					if (na >= 0) {
						// A second anchor triggers relaxation from the previous anchor up to this
						// row before this row takes its place.
						if ((index = relaxForwardPair(na, i, 0)) == -1) return -1;
						total += index;
					}
					na = i;
				}
			} else {
				if (ml[1] > (sb += 1)) return -1;
				if (ml[1] == sb) {
					if (ma >= 0) {
						if ((index = relaxForwardPair(ma, i, 1)) == -1) return -1;
						total += index;
					}
					ma = i;
				}
			}
			side = !side;
		}

		// na > 0 leaves out row 0 as well as the no-anchor case.
		if (na > 0) {
			if ((index = relaxForwardRow(na, 0)) == -1) { return -1; }
			total += index;
		}

		if (ma > 0) {
			if ((index = relaxForwardRow(ma, 1)) == -1) { return -1; }
			total += index;
		}

		if (total == 0) {
			return 0;
		} else return 1;
	}

	/**
	 * Tries every arc of bucket fi against each arc of buckets fi+2, fi+4 up to ti, so fi=2 and
	 * ti=6 uses buckets 4 and 6.
	 */
	private int relaxForwardPair(int fi, int ti, int side) {
		if ((maskA[side] & (1L << (fi >> 1))) != 0L) return 0;
		maskA[side] |= 1L << (fi >> 1);

		int count = 0, edgeCount;
		Link fl, tl;
		Bucket fromBucket = buckets[fi];
		for (int i = fi + 2; i <= ti; i += 2) {
			Bucket toBucket = buckets[i];

			fl = fromBucket.head;
			while (fl != null) {
				tl = toBucket.head;
				while (tl != null) {
					Arc2 fa = ((NodeHolder) fl.holder).getValue();
					Arc2 ta = ((NodeHolder) tl.holder).getValue();
					if (fa.spp.fIndex == ta.spp.fIndex) {
						tl = tl.next();
						continue;
					}

					// An arrival whose predecessor has an sppCount of 1 is replaced by that predecessor.
					if (ta.delayed && ta.prev.spp.sppCount == 1) ta = ta.prev;

					// The target is used only if node is not -1, latest is not 1000, and latest
					// lies after fi.
					if (ta.node != -1 && ta.latest != 1000 && ta.latest > fi) {
						if ((edgeCount = relaxer.addEdge(fa, ta, 2, costModel.row, 64, null)) == -1) {
							return -1;
						}
						count += edgeCount;
					}

					tl = tl.next();
				}
				fl = fl.next();
			}
		}

		// Returns 1 if any addEdge call reported edges; skipped pairs leave count at 0.
		return (count == 0 ? 0 : 1);
	}

	/**
	 * Checks every column that has no arc in this row and is not excluded for this side.
	 */
	private int relaxForwardRow(int row, int side) {
		if ((maskA[side] & (1L << (row >> 1))) != 0L) return 0;
		maskA[side] |= 1L << (row >> 1);

		int count = 0;

		Bucket bucket = buckets[row];
		Link link;

		int available = counts[row];
		Line[] slots = position.slots[side];
		Line slot;
		Arc2 arc;
		for (int f = 0; f <= 15; f++) {
			if ((available & (1 << f)) != 0 || (strategy.indices[side] & (1 << f)) != 0) continue;
			slot = slots[f];
			arc = ((Spp) slot.getFirst().node).backwardArcs;
			// skip to the first arc starting after this row
			while ((arc.latest <= row || arc.latest == 1000) && arc.node != -1
					&& (arc = arc.next) != null) ;

			if (arc == null || arc.node == -1) continue;
			// Applies the same swap to the predecessor as relaxForwardPair.
			if (arc.delayed && arc.prev.spp.sppCount == 1) arc = arc.prev;
			// The last arc of a list is used only if its predecessor has no spp or lacks flag bit 2.
			if (arc.latest > row && arc.latest != 1000
					&& (arc.next != null || arc.prev.spp == null
					|| (arc.prev.spp.flags & 2) == 0)) {
				// Each arc in the row's bucket gets an edge to the chosen arc, except arcs in the
				// same column.
				link = bucket.head;
				while (link != null) {
					Arc2 fa = ((NodeHolder) link.holder).getValue();
					if (f == fa.spp.fIndex) {
						link = link.next();
						continue;
					}
					int edgeCount;
					if ((edgeCount = relaxer.addEdge(fa, arc, 2, costModel.row, 64, null)) == -1) { return -1; }
					count += edgeCount;

					link = link.next();
				}
			}
		}

		return (count == 0 ? 0 : 1);
	}

	/**
	 * Mirror of solveForward using end rows, count and the prev chain, walking rows from the top
	 * down to 2.
	 */
	public final int solveBackward() {
		// Clears the forward pass's buckets, so the two solves share storage and cannot overlap.
		reset();

		Line[][] slots = position.slots;

		Line slot;
		for (int side = 0; side <= 1; side++) {
			for (int f = 0; f <= 15; f++) {
				slot = slots[side][f];

				for (Arc2 arc = ((Spp) slot.getSecond().node).forwardArcs; arc != null
						&& arc.node != -1; arc = arc.prev) {
					// Walks from the second node's forwardArcs through prev, filing only the last
					// arc of each run with the same earliest.
					if (arc.spp.iffMax >= 2147483547
							&& (arc.prev == null || arc.prev.earliest != arc.earliest)) {
						ArcBucket bucket = buckets[arc.earliest];
						counts[arc.earliest] |= 1 << f;

						Link link = bucket.addLink();
						((NodeHolder) link.holder).setValue(arc);
					}
				}
			}
		}

		int sa, sb, ma, na, total, index;
		// Starting at -1 means the first row checked on each side is compared to 0.
		sa = -1;
		sb = -1;

		int[] ml = new int[2];
		ml[0] = 0;
		ml[1] = 0;

		na = -1;
		ma = -1;
		total = 0;

		// The first side checked depends on whether the two sideStarts differ.
		boolean side = strategy.context.sideStarts[0] != strategy.context.sideStarts[1];
		for (int index1 = strategy.context.rowCount - 1; index1 >= 2; index1--) {
			ArcBucket bucket = buckets[index1];
			Link arc_it = bucket.head;
			while (arc_it != null) {
				Arc2 arc = ((NodeHolder) arc_it.holder).getValue();
				Arc2 n = nodes[arc.spp.level][arc.spp.fIndex];
				nodes[arc.spp.level][arc.spp.fIndex] = arc;
				// Here the sum tracks count, not end.
				int diff = n != null ? arc.count - n.count : arc.count;
				ml[arc.spp.level] += diff;

				arc_it = arc_it.next();
			}

			if (side) {
				if (ml[0] > (sa += 1)) return -1;
				if (ml[0] == sa) {
					if (na >= 0) {
						// The current, lower row is the source and the previous anchor is the
						// target.
						if ((index = relaxBackwardPair(index1, na, 0)) == -1) return -1;
						total += index;
					}
					na = index1;
				}
			} else {
				if (ml[1] > (sb += 1)) return -1;
				if (ml[1] == sb) {
					if (ma >= 0) {
						if ((index = relaxBackwardPair(index1, ma, 1)) == -1) return -1;
						total += index;
					}
					ma = index1;
				}
			}
			side = !side;
		}

		if (na > 0) {
			if ((index = relaxBackwardRow(na, 0)) == -1) return -1;
			total += index;
		}

		if (ma > 0) {
			if ((index = relaxBackwardRow(ma, 1)) == -1) return -1;
			total += index;
		}

		if (total == 0) {
			return 0;
		} else return 1;
	}

	/**
	 * Marks the target row ti. Sources are buckets fi, fi+2 and so on below ti, so fi=3 and ti=7
	 * uses buckets 3 and 5.
	 */
	private int relaxBackwardPair(int fi, int ti, int side) {
		if ((maskB[side] & (1L << (ti >> 1))) != 0L) return 0;
		maskB[side] |= 1L << (ti >> 1);

		int count = 0, edgeCount;
		Link fl, tl;
		Bucket toBucket = buckets[ti];
		for (; fi < ti; fi += 2) {
			Bucket fromBucket = buckets[fi];

			fl = fromBucket.head;
			while (fl != null) {
				tl = toBucket.head;
				while (tl != null) {
					Arc2 fa = ((NodeHolder) fl.holder).getValue();
					Arc2 ta = ((NodeHolder) tl.holder).getValue();
					if (fa.spp.fIndex == ta.spp.fIndex) {
						tl = tl.next();
						continue;
					}

					// The swap applies to the source here, unlike the forward pass.
					if (fa.delayed && fa.prev.spp.sppCount == 1) fa = fa.prev;
					// The source is used only if node is not -1, earliest is not -1000, and
					// earliest lies before ti.
					if (fa.node != -1 && fa.earliest != -1000 && fa.earliest < ti) {
						if ((edgeCount = relaxer.addEdge(fa, ta, 2, costModel.row, 128, null)) == -1) {
							return -1;
						}
						count += edgeCount;
					}

					tl = tl.next();
				}
				fl = fl.next();
			}
		}

		return (count == 0 ? 0 : 1);
	}

	/**
	 * The column's arc, found by walking back to the first earliest below row, is the source, and
	 * the bucket arcs are the targets.
	 */
	private int relaxBackwardRow(int row, int side) {
		if ((maskB[side] & (1L << (row >> 1))) != 0L) return 0;
		maskB[side] |= 1L << (row >> 1);

		int count = 0;

		Bucket bucket = buckets[row];
		Link link;

		int available = counts[row];
		Line[] slots = position.slots[side];
		Line slot;
		Arc2 arc;
		for (int f = 0; f <= 15; f++) {
			if ((available & (1 << f)) != 0 || (strategy.indices[side] & (1 << f)) != 0) continue;
			slot = slots[f];
			arc = ((Spp) slot.getSecond().node).forwardArcs;
			// skip to the first arc ending before this row
			while ((arc.earliest >= row || arc.earliest == -1000) && arc.node != -1
					&& (arc = arc.prev) != null) ;

			if (arc == null || arc.node == -1) continue;
			if (arc.delayed && arc.prev.spp.sppCount == 1) arc = arc.prev;
			if (arc.earliest < row && arc.earliest != -1000) {
				link = bucket.head;
				while (link != null) {
					Arc2 ta = ((NodeHolder) link.holder).getValue();
					if (f != ta.spp.fIndex) {
						int edgeCount;
						if ((edgeCount = relaxer.addEdge(arc, ta, 2, costModel.row, 128, null)) == -1) {
							return -1;
						}
						count += edgeCount;
					}

					link = link.next();
				}
			}
		}

		return (count == 0 ? 0 : 1);
	}

}
