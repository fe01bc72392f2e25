/*
 * Hands out a fixed set of 100 preallocated candidates in order after reset, and allocates new
 * ones once all are used.
 */
package ch.alnono.search;

public final class CandidatePool {
	
	private final Candidate[] pool = new Candidate[100];
	private int next;
	
	public CandidatePool() {
		for (int i = 0; i < pool.length; i++) {
			pool[i] = new Candidate();
		}
	}
	
	public final void reset() {
		// Since obtain increments before indexing, resetting to -1 makes pool[0] the first
		// candidate handed out.
		next = -1;
	}
	
	public final Candidate obtain(int bound) {
		Candidate candidate;
		if (next == 99) {
			candidate = new Candidate();
		} else {
			candidate = pool[++next];
		}
		// Only the first bound indices are cleared to -1, so entries beyond bound keep earlier
		// values.
		for (int i = 0; i < bound; i++) {
			candidate.indices[i] = -1;
		}
		candidate.costBits = 0;
		candidate.flags = 0;
		return candidate;
	}

}
