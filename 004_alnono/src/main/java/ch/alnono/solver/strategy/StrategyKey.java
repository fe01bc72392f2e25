/*
 * Wraps an int array as a hash key whose equality and hash code depend only on the array contents,
 * and it precomputes which of entries 8 to 15 are in use. The static print helpers write solving
 * progress and the final summary to standard output from the Counts held in a SolveResult.
 */
package ch.alnono.solver.strategy;

import ch.alnono.commons.collections.IntStack;
import ch.alnono.commons.lookup.ManTypeLookup;
import ch.alnono.chess.movelist.MoveHistory;
import ch.alnono.solver.SolveResult;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * Hash element for the strategy cache (strategy table).
 */
public class StrategyKey {

	/** Print current strategy number */
	@SuppressWarnings("boxing")
	public static void printProgress(Counts counters) {
		// StrategyAnalyzer calls this only when filteredCount is a multiple of 10000, so the
		// output alternates. At 10000 it prints "10k, " on the current line, and at 20000 it
		// starts a new line with "Strategy count: 20k ".
		if (counters.filteredCount % 20000 == 0)  { 
			System.out.println("" );
			System.out.print ("Strategy count: " + counters.filteredCount / 1000 + "k ");
		}
		else {
			System.out.print (counters.filteredCount / 1000 + "k, ");
		}
	}
	
	/** Print short summary */
	@SuppressWarnings("boxing")
	public static void printSummary(List solutions, SolveResult result, int startAtStrategyNr) {
		Counts counters = result.counters;
		System.out.println("");
		// A start number above 1 replaces the verdict with a warning. Otherwise cooks take
		// precedence over the solution count.
		if (startAtStrategyNr > 1) {
			System.out.println("Beware: Started playing strategies starting at strategyNr = " + startAtStrategyNr);
		} else {
			if (result.cookCount() > 0) {
				System.out.println("Solving done, the SPG has " + result.cookCount() + " cooks. Filtered strategy count: " + counters.filteredCount + ". Unfiltered strategy count: " + counters.unfilteredCount);
			} else if (solutions.size() == 0){
				System.out.println("Solving done, the SPG has no solution. Filtered strategy count: " + counters.filteredCount + ". Unfiltered strategy count: " + counters.unfilteredCount);
			} else {
				System.out.println("Solving done, the SPG is correct with " + solutions.size() + " solution" + (solutions.size() != 1 ? "s" : "") + ". Strategy count: " + counters.filteredCount);
				solutions.forEach((Consumer<MoveHistory>) StrategyKey::printStrategy);
			}
		}
		if (counters.filteredCount > 0) {
			// remaining() is filtered minus analyzed, so the printed figure is the analyzed count
			// and the percentage is its share. For example, 200 filtered and 150 analyzed give a
			// remainder of 25 and print 150 and 75.0%.
			double remainder = counters.remaining() / (double) counters.filteredCount * 100;
			System.out.println("Strategies remaining after analysis: " + (counters.filteredCount - counters.remaining()) + ". (= " + (100.0 - remainder) + "%)");
		}
	}

	/** Print a line with a strategy */
	protected static void printStrategy(MoveHistory list) {
		System.out.println("");
		System.out.println(list);
		System.out.println("");
	}
	
	/**
	 * Key values and the indices chosen from them.
	 */
	public final int[] moves;
	public final int[] choiceMask;

	/** @param moves Key values; indices 8 to 15 are inspected */
	public StrategyKey(int[] moves) { this.moves = moves;
	
		// Capacity 8 covers the most indices the loop can push, and moves needs at least 16
		// entries. For example, moves[8..15] = {-1,5,3,-1,-1,-1,-1,-1} gives choiceMask {10}.
		IntStack s = new IntStack(8);
		for (int i=8;i<=15;i++){
			if (this.moves[i] != -1 && this.moves[i] != 5){
				s.push(i);
			}
		}
		choiceMask = s.toArray();
		
	}

	/** @see Object#hashCode() */
	@Override public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes only the array contents, matching equals. Changing moves while the key sits in a
		// hash table would make the key unreachable.
		result = prime * result + Arrays.hashCode(moves);
		return result;
	}

	/** @see Object#equals(Object) */
	@Override public boolean equals(Object obj) {
		if(this == obj) { return true; }
		if(obj == null) { return false; }
		if(getClass() != obj.getClass()) { return false; }
		StrategyKey other = (StrategyKey)obj;
		if    (!Arrays. equals(moves, other.moves)) { return false; }
		return true;
	}

	/** @return Short form of the key */
	public String toShortString() {
		StringBuilder sb = new StringBuilder("{");
		for (int i=8;i<=15;i++) {
			int move = moves[i];
			if (i != 8) sb.append(",");
			// Entry -1 prints as "-". Any other value indexes the short-name table, so it must lie
			// within that table.
			if (move==-1) {
				sb.append("-");
			} else {
				sb.append(ManTypeLookup.shortNames[move]);
			}
		}
		sb.append("}");
		return sb.toString();
	}

	/** @see Object#toString() */
	@Override public String toString() {
		StringBuilder sb = new StringBuilder("{");
		for (int i=8;i<=15;i++) {
			int move = moves[i];
			if (i != 8) sb.append(",");
			if (move==-1) {
				sb.append("-");
			} else {
				sb.append(ManTypeLookup.names[move]);
			}
		}
		sb.append("}");
		return sb.toString();
	}
	
}
