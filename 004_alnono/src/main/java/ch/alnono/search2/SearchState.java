/*
 * Holds per-side search data as two rows of 16 entries each: line masks, line counts, line totals
 * and PssSnapshot tables. It also holds minima and a finished flag, which Searcher.clear sets back
 * to false.
 */
package ch.alnono.search2;

import ch.alnono.pss.events.state.PssSnapshot;

public final class SearchState {

	public final int[]				minima		= new int[2];
	public final int[][]			lineMasks	= new int[2][16];
	public final int[][]			lineCounts	= new int[2][16];
	public final int[][]			lineTotals	= new int[2][16];
	public final PssSnapshot[][] 	moveTables = new PssSnapshot[2][16];
	public boolean					finished	= false;
	
	public SearchState() {
	  // Only minima[0] is set here, so minima[1] starts at 0.
	  this.minima[0] = Integer.MIN_VALUE;
	  for (int i=0; i<16; i++) {
	    for(int side=0; side<2; side++) {
      	// Every one of the 32 slots gets its own PssSnapshot of size 17, so none of them is null
      	// after construction.
      	this.moveTables[side][i] = new PssSnapshot(17);
	    }
	  }
	}
}
