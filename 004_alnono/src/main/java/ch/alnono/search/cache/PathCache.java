/*
 * Holds a Position and a NodeBuilder array, plus 256 counts in which -1 marks an empty slot and a
 * list of entries. The constructor calls reset to set that empty state.
 */
package ch.alnono.search.cache;

import ch.alnono.search.model.NodeBuilder;
import ch.alnono.search.core.board.Position;

import java.util.ArrayList;
import java.util.List;

public final class PathCache {

	private final Position		context;
	private final NodeBuilder[]	pieces;
	private int[]				counts;
	private List				entries;

	public PathCache(final Position context, final NodeBuilder[] pieces) {

		this.context = context;
		this.pieces = pieces;

		counts = new int[256];
		entries = new ArrayList();

		reset();
	}

	/**
	 * Java fills a new int array with 0, so this loop is what gives every count its -1 starting
	 * value.
	 */
	public final void reset() {
		for (int i = 0; i < counts.length; i++) {
			counts[i] = -1;
		}

		entries.clear();
	}
}
