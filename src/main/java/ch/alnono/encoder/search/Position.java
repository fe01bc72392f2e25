package ch.alnono.encoder.search;

/**
 * Plain holder, set by TorrentEngine from the free moves: col the graphs they leave open
 * (Tables.TABLE_HIGH), row the graph they give (Classifier.lookupIndex, 003 Solver's count), in
 * which an arc marks its ends (addSuccessor's active graphs, FlowSolver.edgeMask).
 */
public final class Position {
	public int col;
	public int row;
}
