package ch.alnono.trellis;

import java.util.ArrayList;

/**
 * The paths found by one search (003 search/CandidateList); mask collects the squares some path
 * visits more than once.
 */
final class CandidateList extends ArrayList<Object> {

    long mask;

    CandidateList() {
        super(20);
    }

    @Override
    public final boolean add(Object record) {
        mask |= ((PathRecord) record).skipMask;
        return super.add(record);
    }

    @Override
    public final void clear() {
        mask = 0L;
        super.clear();
    }
}
