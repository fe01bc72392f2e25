/*
 * Holds the mutable path history of one PssState: counters (lastMove, run, zeros, count), flags, a
 * mask and three bit holders. reset zeroes everything, and copyTo copies each value into another
 * history's existing holders, so two histories never share bit storage. restart, setSteps and
 * extend change only lastMove and run, and extend also sets flag bits. equals and hashCode compare
 * the values, not the identity of the holders.
 */
package ch.alnono.pss.state;

import ch.alnono.commons.indexed.bits.Bitboard;

import java.io.Serializable;

/**
 * Path history tracking class
 */
public final class PssHistory implements Serializable  {
	public int mask;
	public int count;

	/**
	 * The holders are final; their contents change through .bits, so the squares field below
	 * shares this same holder.
	 */
	private final Bitboard sumBits = new Bitboard(0L);
	private final Bitboard priorBits = new Bitboard(0L);
	public int lastMove;
	public int zeros;
	public int run;
	private final PssState owner;
	public int flags;
	
	public PssHistory(PssState owner) { this.owner = owner;	}
	
	
	public final void reset() {
		this.flags = 0;
		this.lastMove = 0;
		this.zeros = 0;
		this.run = 0;
		this.count = 0;
		this.sumBits.bits = 0;
		this.priorBits.bits = 0;
		// tailBits is declared further down, but field initializers run before any method can be
		// called, so it is never null here.
		this.tailBits.bits = 0;
		this.mask = 0;
	}
	
	/**
	 * The target's own holders are overwritten instead of being reassigned, so later changes to
	 * one history do not show in the other.
	 */
	public final void copyTo(PssHistory otherHistory) {
		otherHistory.flags = this.flags;
		otherHistory.lastMove = this.lastMove;
		otherHistory.zeros = this.zeros;
		otherHistory.run = this.run;
		otherHistory.count = this.count;
		otherHistory.sumBits.bits = this.sumBits.bits;
		otherHistory.priorBits.bits = this.priorBits.bits;
		otherHistory.tailBits.bits = this.tailBits.bits;
		otherHistory.mask = this.mask;
	}

	public final long getSumBits() { return this.sumBits.bits; }
	public final void setSumBits(long sumBits) { this.sumBits.bits = sumBits; }
	public final long getPriorBits() { return this.priorBits.bits; }
	public final void setPriorBits(long priorBits) { this.priorBits.bits = priorBits; }

	/**
	 * Starts a new run: the last move is set to 2 and the run is cleared.
	 * The depth argument is not used.
	 */
	public final void restart(int depth) {
		this.lastMove = 2;
		this.run = 0;
	}

	/**
	 * Adds depth to both counters and sets flag bits 0x10 and 0x04; from lastMove 2 and run 0,
	 * extend(3) gives 5 and 3.
	 */
	public final void extend(int depth) {
		this.lastMove += depth;
		this.run += depth;
		this.flags |= 0x14;
	}

	public final Bitboard tailBits = new Bitboard(0L);

	public final void clear() { reset(); }

	/** Sets the step count of the segment; the extra steps are cleared. */
	public final void setSteps(int steps) {
		// Works like restart but with the given step count instead of 2.
		this.lastMove = steps;
		this.run = 0;
	}

	/**
	 * squareBits, squareMask, lowBits and cost all return the sum bits; highBits returns the prior
	 * bits.
	 */
	public final long squareBits() { return this.sumBits.bits; }
	public final long squareMask() { return this.sumBits.bits; }
	public final long lowBits() { return this.sumBits.bits; }
	public final long highBits() { return this.priorBits.bits; }
	/** The squares of the path (the sum bits), as a mask holder. */
	public final Bitboard squares = sumBits;
	public final long cost() { return this.sumBits.bits; }

	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PssHistory other = (PssHistory) obj;
		if (this.lastMove != other.lastMove)
			return false;
		if (this.zeros != other.zeros)
			return false;
		if (this.run != other.run)
			return false;
		if (this.count != other.count)
			return false;
		if (this.flags != other.flags)
			return false;
		if (!this.sumBits.equals(other.sumBits))
			return false;
		if (!this.priorBits.equals(other.priorBits))
			return false;
		if (this.mask != other.mask)
			return false;
		return this.tailBits.equals(other.tailBits);
	}

	@Override
	public final int hashCode() {
		final int prime = 31;
		// mask is left out of the hash but checked in equals, so equal histories still hash alike.
		int result = 0;
		result = prime * result + sumBits.hashCode();
		result = prime * result + priorBits.hashCode();
		result = prime * result + this.lastMove;
		result = prime * result + zeros;
		result = prime * result + run;
		result = prime * result + this.count;
		result = prime * result + tailBits.hashCode();
		result = prime * result + this.flags;
		return result;
	}
}
