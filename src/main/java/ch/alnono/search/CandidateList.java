/*
 * A list of candidates that also keeps the OR of all added candidates' flags in bits, which clear
 * resets.
 */
package ch.alnono.search;

import java.util.ArrayList;

public final class CandidateList extends ArrayList {
	
	public long bits;
	
	public CandidateList() {
		super(20);
	}
	
	public final boolean pushCandidate(Candidate candidate) {
		bits |= candidate.flags;
		return super.add(candidate);
	}

	@Override public final void clear() {
		bits = 0;
		super.clear();
	}
	
	/**
	 * Raw adds are routed through pushCandidate, so bits stays in step with the list.
	 */
	@Override public final boolean add(Object o) {
		return pushCandidate((Candidate)o);
	}

}
