/*
 * A reusable route candidate: up to 30 square indices ended by -1, plus cost bits and flags.
 */
package ch.alnono.search;

import ch.alnono.commons.board.Squares;
import ch.alnono.commons.indexed.Copyable;

public final class Candidate implements Copyable {
	
	public final int[] indices  = new int[30];
	
	public long costBits;
	public long flags;
	
	protected Candidate() {}
	
	@Override public final String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 30; i++) {
			// A -1 entry ends the list; a full array prints all 30 squares, joined by dashes.
			if (indices[i] == -1) break;
			if (sb.length() > 0) sb.append("-");
			sb.append(Squares.nameOf(indices[i]));
		}
		return sb.toString();
	}

	@Override public final void copyTo(Copyable other) {
		Candidate source = (Candidate)other;
		throw new UnsupportedOperationException();
	}

}
