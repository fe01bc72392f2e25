package ch.alnono.cache2;

import ch.alnono.pss.state.Chain;

/**
 * Search data shared by both strategies of a pair.
 *
 */
public final class SearchTables {

	public final int[] bestValue = new int[2];

	public final int[][] lowerBounds = new int[2][16];
	public final int[][] upperBounds = new int[2][16];
	public final int[][] depths = new int[2][16];
	public final Chain[][] entries = new Chain[2][16];

	public volatile boolean stopped = false;

	/** The names the screen reads the same tables under. */
	public final int[] selection = bestValue;
	public final int[][] targets = depths;
	public final int[][] counts = upperBounds;
	public final int[][] codes = lowerBounds;
	public final Chain[][] moveLists = entries;

	public SearchTables() {
		// Starts at Integer.MIN_VALUE, so any real value for side 0 is larger.
		bestValue[0] = 0x80000000;
		for (int ply = 0; ply <= 15; ply++) {
			for (int c = 0; c <= 1; c++) {
				// Each of the 2 sides gets one chain of 20 per ply, for plies 0 through 15.
				entries[c][ply] = new Chain(20);
			}
		}
	}

}
