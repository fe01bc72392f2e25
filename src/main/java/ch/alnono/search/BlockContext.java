/*
 * Holds mutable per-block state: masks, cost words and counters shared by package code during
 * searching.
 */
package ch.alnono.search;

import ch.alnono.analysis.cache2.AttackPosition;

final class BlockContext {
	
	long costMask, cost2, cost3;
	int level, rank, size; 
	long[] usedMask;
	long[] allMask, plusMask;
	long[] isolateMask;
	AttackPosition matrix;
	boolean nothingToDo, wantsExtraDepth, needsConsistencyCheck;
	int squaresTotal, squaresUsed;
	public long[] costs;
	public int count;

}
