package ch.alnono.pss.state;

import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.paths.NameTable;
import ch.alnono.commons.indexed.Copyable;

public final class PssState extends PathStep implements Copyable {
	/**
	 * Indicates the current move for a single agent. A state also encodes
	 * the history of moves leading to the given state. A state does not
	 * encapsulate any board positions, merely move id's and history information.
	 */
	public int mt;
	// history
	public final PssHistory history = new PssHistory(this);

	public int spare;

	/** The square of this state. */
	public final int getValue() { return sequence; }
	
	@Override
	public final String toString() {
		String t = NameTable.names[0][this.mt].text();
		return "PSS [mt = " + t.substring(0, t.length() - 1) + ", sq = " + BoardTables.squareName(sequence) + ", vMt = "
				+ this.vMt + ", p: " + (this.sign == 0 ? "-" : this.sign == 1 ? "?" : "+") + "]";
	}

	/**
	 * The hash uses only fields that equals also compares, so equal states always hash alike.
	 */
	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + this.sign;
		result = prime * result + this.sequence;
		result = prime * result + this.vMt;
		return result;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		PssState other = (PssState) obj;
		// mt and spare are not part of equality
		if (this.sign != other.sign) {
			return false;
		}

		if (this.sequence != other.sequence) {
			return false;
		}

		if (this.vMt != other.vMt) {
			return false;
		}

		return this.history.equals(other.history);
	}

	@Override
	public final void copyTo(Copyable copy) {
		PssState source = this;
		PssState destination = (PssState) copy;

		destination.mt = source.mt;
		destination.sequence = source.sequence;
		destination.vMt = source.vMt;
		destination.sign = source.sign;
		destination.spare = source.spare;
		
		source.history.copyTo(destination.history);
	}
}
