/*
 * Key for a pair of opposing pawns that holds the square each one is on and the square each has to
 * reach. Equality and hashing use all six fields. Ordering compares side, rank, pawnSquare,
 * oppSquare, rivalSquare and then kingSquare. copyTo copies every field into another key.
 */
package ch.alnono.chess.tactics.pawnopposition;

import ch.alnono.commons.board.Squares;
import ch.alnono.commons.indexed.Copyable;
import ch.alnono.commons.chesstables.ThreatPatterns;

public class OppositionKey implements Copyable, Comparable {
	 
	public int side; // Index of the first pawn.
	public int rank; // Index of the opposing pawn.

  public int pawnSquare; // Current square of the pawn.
  public int rivalSquare; // Square the pawn has to reach.
  public int oppSquare; // Current square of the opposing pawn.
  public int kingSquare; // Square the opposing pawn has to reach.
  

	@Override
	public String toString() {
		// Squares are printed in the order pawn, king, rival, opposing pawn, which differs from
		// the order the fields are declared in.
		StringBuilder build = new StringBuilder("PO");
		build.append("[");
		build.append (Squares.name (this.pawnSquare)).append ("-");
		build.append (Squares.name (this.kingSquare)).append ("-");
    build.append (Squares.name (this.rivalSquare)).append ("-");
		build.append (Squares.name (this.oppSquare)).append ("]");
		return build.toString ();
	}
	
	@Override
	public int hashCode() {
		// Each field is folded in with a multiplier of 31, so keys that hold the same values in
		// different fields usually hash differently.
		int hash = 31 + this.pawnSquare;

		hash = 31 * hash + this.oppSquare;
		hash = 31 * hash + this.kingSquare;
		hash = 31 * hash + this.rank;
		hash = 31 * hash + this.rivalSquare;
		hash = 31 * hash + this.side;
		
		return hash;
	}
	
	@Override
	public boolean equals (Object obj)
	{
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass () != obj.getClass ()) return false;
		OppositionKey that = (OppositionKey) obj;
		if (this.pawnSquare != that.pawnSquare) return false;
		if (this.oppSquare != that.oppSquare) return false;
		if (this.kingSquare != that.kingSquare) return false;
		if (this.rank != that.rank) return false;
		if (this.rivalSquare != that.rivalSquare) return false;
		if (this.side != that.side) return false;

		return true;
	}
	
	@Override
	public int compareTo(Object obj) {
		// The cast throws ClassCastException for anything that is not an OppositionKey.
		OppositionKey that = (OppositionKey) obj;
		OppositionKey me = this;
		int order;

		if ((order = me.side - that.side) != 0)
			return order;
		if ((order = me.rank - that.rank) != 0)
			return order;
		if ((order = me.pawnSquare - that.pawnSquare) != 0)
			return order;
    if ((order = me.oppSquare - that.oppSquare) != 0)
      return order;
    if ((order = me.rivalSquare - that.rivalSquare) != 0)
      return order;
    return me.kingSquare - that.kingSquare;
	}

	@Override
	public final void copyTo(Copyable payload) {
		OppositionKey key = (OppositionKey) payload;
		OppositionKey me = this;
		// Only when assertions are on, this checks that permutedQuads accepts the four squares in
		// the order pawn, king, rival, opposing pawn.
		assert (ThreatPatterns.permutedQuads[me.pawnSquare] [me.kingSquare] [me.rivalSquare] [me.oppSquare]);
		key.side = me.side;
		key.rank = me.rank;
		key.pawnSquare = me.pawnSquare;
    key.rivalSquare = me.rivalSquare;
    key.oppSquare = me.oppSquare;
    key.kingSquare = me.kingSquare;
	}
}
