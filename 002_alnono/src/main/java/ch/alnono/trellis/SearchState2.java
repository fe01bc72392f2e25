package ch.alnono.trellis;

import ch.alnono.chess.board.model.graph.Graph;
import ch.alnono.b.a.b.paths.EdgeFixedPaths;

public final class SearchState2 {

	public Graph root;

	public final long[] keys;

	public final EdgeFixedPaths[] buckets;

	public boolean dirty;

	/**
	 * Bucket i is built with its own index, 0 or 1; root stays null until it is set.
	 */
	public SearchState2() {
		keys = new long[2];
		buckets = new EdgeFixedPaths[2];
		buckets[0] = new EdgeFixedPaths(0);
		buckets[1] = new EdgeFixedPaths(1);
	}

}
