/*
 * Holds four sizes, two rows of 16 ints in tables, and a private TimeWindow. The protected
 * constructor on this final class means only code in the same package, such as Searcher, can
 * create one.
 */
package ch.alnono.search2;

import ch.alnono.flow.network.TimeWindow;

public final class Buffers {

	public int[] sizes = new int[4];
	
	public int[][] tables = new int[2][16];
	private TimeWindow tableHandler = new TimeWindow();

	//	=========================================================================
	//	== METHODS
	//	==
	//	=========================================================================

	protected Buffers() {
	}
}
