/*
 * Evaluates, for one from/to pair of vertices, which rule covers a candidate next vertex. The
 * constructor computes the interval and label mask once. evaluate then sets five flags in priority
 * order, each later flag requiring all earlier ones false, so at most one is set. toFlags packs
 * the result as bits 1, 2 and 4.
 */
package ch.alnono.checkprotection;

import ch.alnono.commons.lists.Link;
import ch.alnono.search.graph.Spp;
import ch.alnono.flow.graph.BitSet256;
import ch.alnono.trellis.Position;
import ch.alnono.b.a.b.search2.Line;
import ch.alnono.baseline.collision.search.BaselineCollisionIndex;

/**
 * Decides which check-protection rules apply to a path vertex for the
 * segment between two sites; the result is read with {@link #toFlags()}.
 */
public final class CheckProtectionState {

	private final Spp from;
	private final Spp to;
	public final KingInterval interval;
	private final BitSet256 mask;
	private final BaselineCollisionIndex rules;
	private final Position position;
	private boolean byEdgeA;
	private boolean byEdgeB;
	private boolean byInterval;
	private boolean byFixedPath;
	private boolean byOrder;
	private final ch.alnono.encoder.search.Position encPos;

	public CheckProtectionState(Spp from, Spp to, BaselineCollisionIndex rules, Position pos, ch.alnono.encoder.search.Position encPos) {
		this.encPos = encPos;
		final int low = from.level;
		final boolean atCapacity = pos.counts[low] > 1;
		// dpNode holds when from and to differ and from's level count is positive or from has flag
		// bit 2. Together with atCapacity it makes computeMask return null, which disables
		// byInterval.
		final boolean dpNode = (from != to) && ((pos.counts[low] > 0) || ((from.flags & 2) != 0));

		this.from = from;
		this.to = to;
		this.interval = CheckProtectionRules.computeInterval(pos, from, to);
		this.mask = CheckProtectionRules.computeMask(from, to, atCapacity || dpNode);
		this.rules = rules;
		this.position = pos;
	}

	public void evaluate(Link target) {

		final Spp nextVertex = (Spp) target.value;
		final int stepLevel = nextVertex.level;
		final Line line = position.slots[stepLevel][nextVertex.fIndex];

		final int level = from.level;
		final int checkFIndex = from.gIndex;
		final int stepGIndex = to.gIndex;

		// These are read from the current counts, while mask and interval keep the values from
		// construction.
		final boolean atCapacity = position.counts[level] > 1;
		final boolean dpNode = (from != to) && ((position.counts[level] > 0) || ((from.flags & 2) != 0));
		final boolean targetAtCapacity = position.counts[stepLevel] > 1;

		// byEdgeA requires from's level not at capacity, and the next vertex's backward-arc node
		// in firstColorSet and among to's forward or backward outLabels.
		byEdgeA = (!atCapacity) && (nextVertex.backwardArcs.node != -1)
		&& (rules.firstColorSet.get(nextVertex.backwardArcs.node))
		&& (((to.forwardArcs.node != -1) &&
				(to.forwardArcs.outLabels.get(nextVertex.backwardArcs.node))) ||
				((to.backwardArcs.node != -1) &&
						(to.backwardArcs.outLabels.get(nextVertex.backwardArcs.node))));

		// byEdgeB also requires the next vertex's level not at capacity, and from's forward node
		// among the next vertex's forward outLabels.
		byEdgeB = (!atCapacity) && (!byEdgeA) && (!targetAtCapacity)
		&& (nextVertex.forwardArcs.node != -1)
		&& (rules.secondColorSet.get(nextVertex.forwardArcs.node))
		&& (from.forwardArcs.node != -1)
		&& (nextVertex.forwardArcs.outLabels.get(from.forwardArcs.node));

		// byInterval needs a non-null mask and an arc found by hasAlternative between to and the
		// next vertex, with encPos.row as the flag mask.
		byInterval = (!byEdgeB) && (!byEdgeA)
		&& (mask != null)
		&& (CheckProtectionRules.hasAlternative(to,
				nextVertex, mask, this.encPos.row));

		// byFixedPath also requires dpNode false and the next vertex inside the interval built for
		// from and to, tested at from's level.
		byFixedPath = (!byEdgeB) && (!byEdgeA)
		&& (!byInterval) && (!dpNode)
		&& (CheckProtectionRules.isInInterval(position, nextVertex,
				this.interval, level));

		// byOrder requires line.getHigh() below 0 and from.gIndex equal to to.gIndex; that shared
		// square is then tested with isSpecialRoute.
		byOrder = (!byEdgeB) && (!byEdgeA)
		&& (!byInterval) && (!byFixedPath)
		&& (line.getHigh() < 0)
		&& (checkFIndex == stepGIndex)
		&& (CheckProtectionRules.isSpecialRoute(position, target, checkFIndex));
	}

	/**
	 * byEdgeA, byEdgeB and byInterval all map to bit 1.
	 */
	public int toFlags() {
		int flags = (byInterval || byEdgeB || byEdgeA) ? 1 : 0;
		if (byFixedPath) flags |= 2;
		if (byOrder) flags |= 4;
		return flags;
	}
}
