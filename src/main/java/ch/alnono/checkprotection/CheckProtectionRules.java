package ch.alnono.checkprotection;

import ch.alnono.commons.Indexes;
import ch.alnono.commons.bitboards.BetweenMasks;
import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.lists.Link;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.search.graph.Spp;
import ch.alnono.solver.core.model.graph.arcs.Arc2.Arc;
import ch.alnono.flow.graph.BitSet256;
import ch.alnono.trellis.Position;

/**
 * Static tests used by {@link CheckProtectionState} to decide which
 * check-protection rules apply to a path.
 */
public final class CheckProtectionRules {

	/**
	 * Used when neither end of the segment has labelled arcs.
	 */
	private static final BitSet256 DEFAULT_MASK = BitSet256.createEmpty();

	/**
	 * Compute the interval for the segment between two sites. The value
	 * 1000 marks an unbounded end.
	 *
	 * @param position the trellis in which search is being performed.
	 * @param segLo lo site that defines the segment
	 * @param segHi hi site that defines the segment
	 * @return computed interval.
	 */
	public static KingInterval computeInterval(Position position, Spp segLo, Spp segHi) {

		// A label of -1 means the site has no arcs on that side.
		boolean loArcsEq1 = (segLo.forwardArcs.node == -1);
		boolean hiArcsEq1 = (segHi.backwardArcs.node == -1);
		// A level count above 1 is treated as at capacity, here and in CheckProtectionState.
		boolean atCapacity = position.counts[segLo.level] > 1;

		final int cpEarliest = loArcsEq1 ? 0 : segLo.forwardArcs.earliest;
		final int cpLatest = loArcsEq1 ? 0 : segLo.forwardArcs.latest;

		int interruptDepartureEarliest;
		int interruptArrivalLatest;

		// With no backward arcs at the high end arrival is unbounded (1000), and departure is
		// bounded only at capacity.
		if (hiArcsEq1) {
			if (loArcsEq1) {
				interruptDepartureEarliest = atCapacity ?
						segLo.level : 1000;
			}
			else interruptDepartureEarliest = atCapacity ?
					segLo.forwardArcs.earliest : 1000;

			interruptArrivalLatest = 1000;
		}
		else {
			// Two levels are taken off the arc times and clamped to the segment's level, e.g.
			// level 3 with earliest 4 gives max(3, 2) = 3.
			interruptDepartureEarliest = Math.max(segLo.level,
					segHi.backwardArcs.earliest - 2);

			interruptArrivalLatest = Math.max(segLo.level,
					segHi.backwardArcs.latest - 2);
		}

		return new KingInterval(cpEarliest, cpLatest, interruptDepartureEarliest,
				interruptArrivalLatest);
	}

	/**
	 * Compute the arc labels a path is allowed to use across the segment.
	 *
	 * @param segLo lo site that defines the segment
	 * @param segHi hi site that defines the segment
	 * @param atCapacity true if no mask applies.
	 *
	 * @return mask or <code>null</code> iff <code>atCapacity</code> is set.
	 */
	public static BitSet256 computeMask(Spp segLo, Spp segHi,
			boolean atCapacity) {
		// At capacity no mask is built; callers test for null instead.
		if (atCapacity) return null;
		BitSet256 edgeLabelMask;

		// With arcs at both ends the two label sets are combined; with one end only, that end's
		// set is used.
		if (segLo.forwardArcs.node != -1) {
			edgeLabelMask = segLo.forwardArcs.outLabels;
			if (segHi.backwardArcs.node != -1) {
				edgeLabelMask = BitSet256.intersect(segLo.forwardArcs.outLabels,
						segHi.backwardArcs.inLabels);
			}
		}
		else {
			if (segHi.backwardArcs.node != -1) {
				edgeLabelMask = segHi.backwardArcs.inLabels;
			}
			else {
				edgeLabelMask = DEFAULT_MASK;
			}
		}
		return edgeLabelMask;
	}

	/**
	 * Tests whether a two-vertex path of a man of type 2, 3 or 4, on a level
	 * with a zero count, reaches or crosses the given square.
	 *
	 * @param position the trellis in which search is being performed.
	 * @param checkEntry the path entry to test.
	 * @param sq the square to test.
	 *
	 * @return <code>true</code> iff the path reaches or crosses <code>sq</code>.
	 */
	public static boolean isSpecialRoute(Position position, Link checkEntry, int sq) {
		// Only men of types 2, 3 or 4 on a level with a zero count can have a special route.
		final int manType = Encoding.manTypes[((Spp) checkEntry.value).fIndex];

		if ((position.counts[((Spp) checkEntry.value).level] == 0)
				&& ((manType == 2)
						|| (manType == 3)
						|| (manType == 4))) {

			// Case of the entry being the first of exactly two vertices, with sppCount 1 and flag
			// bit 2 clear.
			if ((checkEntry.prev() == null)
					&& (checkEntry.next() != null)
					&& (checkEntry.next().next() == null)
					&& (((Spp) checkEntry.value).sppCount == 1)
					&& ((((Spp) checkEntry.value).flags & 2) == 0)) {

				final int loIndex = ((Spp) checkEntry.value).gIndex;
				final int hiIndex = ((Spp) checkEntry.next().value).gIndex;

				// True when the far square is sq, or sq is a neighbour of the far square and lies
				// between the two ends.
				if ((loIndex != hiIndex)
						&&
						((hiIndex == sq)
								|| (((BoardTables.neighbors[hiIndex] & (1L << sq)) != 0L) &&
										((BetweenMasks.masks[loIndex][hiIndex] & (1L << sq)) != 0L)))) {
					return true;
				}
				return false;
			}

			// Mirror case: the entry is the second of the two vertices; as above, the end square
			// hiIndex is tested against sq.
			if ((checkEntry.next() == null)
					&& (checkEntry.prev() != null)
					&& (checkEntry.prev().prev() == null)
					&& (((Spp) checkEntry.prev().value).sppCount == 1)
					&& ((((Spp) checkEntry.prev().value).flags & 2) == 0)) {

				final int loIndex = ((Spp) checkEntry.prev().value).gIndex;
				final int hiIndex = ((Spp) checkEntry.value).gIndex;

				if ((loIndex != hiIndex)
						&&
						((hiIndex == sq)
								|| (((BoardTables.neighbors[hiIndex] & (1L << sq)) != 0L) &&
										((BetweenMasks.masks[loIndex][hiIndex] & (1L << sq)) != 0L)))) {
					return true;
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * Tests whether the backward arc of <code>segHi</code> is allowed by the
	 * mask, or whether an arc of <code>segLo</code> matching
	 * <code>flagMask</code> leads into the forward arc of <code>segHi</code>.
	 *
	 * @param segLo lo site path end point.
	 * @param segHi hi site path end point.
	 * @param mask arc labels a path is allowed to use in trellis traversal.
	 * @param flagMask flags an arc of <code>segLo</code> must share.
	 *
	 * @return <code>true</code> iff such an arc exists.
	 */
	public static boolean hasAlternative(Spp segLo, Spp segHi,
			BitSet256 mask, int flagMask) {

		// A backward arc at the high end with an allowed label is enough.
		if ((segHi.backwardArcs.node != -1) &&
				(mask.get(segHi.backwardArcs.node))) {
			return true;
		}

		if ((mask.get(segHi.forwardArcs.node))
				&& (segLo.backwardArcs.node != -1)) {
			for (Link target = segLo.backwardArcs.arcs().head; target != null;
					target = target.next()) {
				if ((((Arc) target.value).cost > 0) && ((((Arc) target.value).mask & flagMask) != 0)) {
					if (((Arc) target.value).to.inLabels.get(segHi.forwardArcs.node)) {
						// An arc with count 1 that is the forward arc itself or its twin is no
						// alternative.
						if ((((Arc) target.value).cost != 1) ||
								((((Arc) target.value).to != segHi.forwardArcs) && (((Arc) target.value).to.twin != segHi.forwardArcs))) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Is a segment in an interval?
	 *
	 * @param position state of the trellis at time segment is being tested for
	 *   intervals.
	 * @param seg the segment.
	 * @param kingInterval the interval.
	 * @param low the segment's testing level.
	 *
	 * @return true iff the segment is in the interval.
	 */
	public static boolean isInInterval(Position position, Spp seg, KingInterval kingInterval, int low) {
		// Levels are mapped through Indexes.levels before use as an interval bound.
		final int cpLow = Indexes.levels[low];
		final int loEntry = (seg.forwardArcs.node == -1) ? cpLow : seg.forwardArcs.latest;
		// Without backward arcs the high end is unbounded below count 2, else derived from the
		// forward arc plus two.
		final int hiEntry  = (seg.backwardArcs.node == -1)
		? (position.counts[Indexes.levels[low]] < 2) ? Integer.MAX_VALUE
				: (seg.forwardArcs.node == -1) ? cpLow : seg.forwardArcs.earliest + 2
		: (seg.backwardArcs.earliest);
		// All three branches require the segment to start before departure and end after arrival.
		if (kingInterval.arrivalLatest < kingInterval.departureEarliest) {
			if ((hiEntry > kingInterval.arrivalLatest)
					&& (loEntry < kingInterval.departureEarliest)) {
				return true;
			}
		}
		else if (kingInterval.arrivalLatest == kingInterval.departureEarliest) {
			if ((hiEntry > kingInterval.arrivalLatest)
					&& (loEntry < kingInterval.departureEarliest)) {
				return true;
			}
		}
		else {
			if ((loEntry < kingInterval.departureEarliest)
					&& (kingInterval.arrivalLatest < hiEntry)) {
				return true;
			}
		}
		return false;
	}

}
