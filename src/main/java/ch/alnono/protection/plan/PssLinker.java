/*
 * Snapshots and restores the counters of every position node. collectLinks copies each node's
 * PssCounters for both colours and all 16 indices, and resolveLinks writes those copies back. One
 * collect can therefore undo several later runs.
 */
package ch.alnono.protection.plan;

import ch.alnono.commons.indexed.Node;
import ch.alnono.engine.strategy.path.board.BoardView;
import ch.alnono.engine.strategy.state.path.PathState;
import ch.alnono.engine.strategy.state.path.PssCounters;
import ch.alnono.engine.strategy.state.path.PssNode;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

public final class PssLinker {
	/**
	 * Identity keys keep each live counter object separate even when two of them compare equal.
	 */
	private final IdentityHashMap pssLinks = new IdentityHashMap();

	public final void collectLinks(BoardView strategy) {
		for (int c = 0; c <= 1; c++) {
			for (int i = 0; i <= 15; i++) {
				PathState path = strategy.pathOf(c, i);
				for (Node spp = path.getFirst(); spp != null; spp = spp.next()) {
					PssCounters from = new PssCounters();
					((PssNode)spp.value).state.copyTo(from);
					pssLinks.put(((PssNode)spp.value).state, from);
				}
			}
		}
	}

	public final void resolveLinks() {
		for (Iterator i = pssLinks.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry)i.next();
			((PssCounters)entry.getValue()).copyTo((PssCounters)entry.getKey());
		}
	}
}
