/*
 * Holds one edge as its two end vertices plus graph bits; copyTo writes all three fields into
 * another snapshot so instances can be reused.
 */
package ch.alnono.encoder.search;

import ch.alnono.commons.indexed.Copyable;
import ch.alnono.search.model.FlagSet;
import ch.alnono.solver.core.model.graph.arcs.Arc2;

public final class EdgeSnapshot implements Copyable {
	public Arc2 from, to;

	public int graphIds;

	public EdgeSnapshot() {
	}

	public EdgeSnapshot(final Arc2 aFromVertex, final Arc2 aToVertex, final int aVGraphIds) {
		this.from = aFromVertex;
		this.to = aToVertex;
		this.graphIds = aVGraphIds;
	}

	@Override
	public final String toString() {
		return "CES [" + this.from + " hb " + this.to + ", vGraphIds=" + new FlagSet(this.graphIds) + "]";
	}

	@Override
	public final void copyTo(final Copyable aTarget) {
		// Vertex references are shared, not cloned; a target that is not an EdgeSnapshot throws
		// ClassCastException.
		final EdgeSnapshot t = (EdgeSnapshot) aTarget;
		t.from = this.from;
		t.to = this.to;
		t.graphIds = this.graphIds;
	}
}
