/*
 * Holds the white and black pattern indices that pawn matching steps through, plus each side's
 * pattern count from the PositionAnalyzer for display. Pairs are ordered by white index, then by
 * black index.
 */
package ch.alnono.chess.engine.search.pawn;

import ch.alnono.chess.movegen.PositionAnalyzer;

public final class PpmIndexPair implements Comparable
{
	public int whiteIndex;
	public int blackIndex;
	
	/**
	 * Used only for the 1-based display in toString.
	 */
	private int whiteCount;
	private int blackCount;
	
	
	public PpmIndexPair(PositionAnalyzer space) {
		whiteCount = space.sides[0].patterns.size();
		blackCount = space.sides[1].patterns.size();
	}
	
	
	// --------------------------------------------------------------------------------------------
	// DEBUGGING
	// --------------------------------------------------------------------------------------------

	
	@Override
	public final String toString() {
		return "PPMIndexPair{w="+(1+whiteIndex)+"/"+whiteCount+", b="+(1+blackIndex)+"/"+blackCount+"}";
	}
	
	
	/*
	 * Orders by the white index first, then by the black index.
	 */
	public final int compareIndex(PpmIndexPair o)
	{
		if (whiteIndex < o.whiteIndex) return -1;
		if (whiteIndex > o.whiteIndex) return 1;
		return Integer.compare(blackIndex, o.blackIndex);
	}
	

	// --------------------------------------------------------------------------------------------
	// INTERFACE IMPLEMENTATION - Comparable
	// --------------------------------------------------------------------------------------------
	

	@Override
	public final int compareTo(Object o) {
		// Throws ClassCastException for anything that is not a PpmIndexPair.
		return compareIndex((PpmIndexPair) o);
	}
}
