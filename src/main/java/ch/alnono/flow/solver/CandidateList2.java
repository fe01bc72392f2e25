/*
 * RecyclingList built with 32 and a factory of Candidate entries.
 */
package ch.alnono.flow.solver;

import ch.alnono.commons.indexed.RecyclingList;

final class CandidateList2 extends RecyclingList {
    public CandidateList2() {
        super(32, () -> new Candidate());
    }
}
