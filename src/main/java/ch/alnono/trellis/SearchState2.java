package ch.alnono.trellis;

import ch.alnono.chess.board.model.graph.Graph;
import ch.alnono.b.a.b.paths.EdgeFixedPaths;

public final class SearchState2 {

	public Graph root;

	/** Other names of root, kept equal to it by setRoot. */
	public Graph context, condition, cells, graph, current, graphs, linkChecker, board;

	/** Other names of keys. */
	public final long[] inaccessibleSquares, fixedBits, sideMasks;

	/** Other name of buckets. */
	public final EdgeFixedPaths[] fixedPaths;

	public final long[] keys;

	public final EdgeFixedPaths[] buckets;

	public boolean changed;

	/**
	 * Bucket i is built with its own index, 0 or 1; root stays null until it is set.
	 */
	public SearchState2() {
		keys = new long[2];
		buckets = new EdgeFixedPaths[2];
		buckets[0] = new EdgeFixedPaths(0);
		buckets[1] = new EdgeFixedPaths(1);
		inaccessibleSquares = fixedBits = sideMasks = keys;
		fixedPaths = buckets;
	}

	/** Sets the strategy searched, under all its names. */
	public final void setRoot(Graph root) {
		this.root = context = condition = cells = graph = current = graphs = linkChecker = board = root;
	}

}
