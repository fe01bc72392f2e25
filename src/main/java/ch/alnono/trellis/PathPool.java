package ch.alnono.trellis;

/**
 * The PathRecords of one search, reused from search to search (003 search/CandidatePool); reset
 * before each search.
 */
final class PathPool {

    private final PathRecord[] pool = new PathRecord[100];
    private int next = -1;

    PathPool() {
        for (int i = 0; i < pool.length; i++) {
            pool[i] = new PathRecord();
        }
    }

    final void reset() {
        next = -1;
    }

    /** A cleared record whose first length squares are -1; past 100 records new ones are made. */
    final PathRecord acquire(int length) {
        PathRecord record = next == pool.length - 1 ? new PathRecord() : pool[++next];
        for (int i = 0; i < length && i < record.squares.length; i++) {
            record.squares[i] = -1;
        }
        record.mask = 0L;
        record.skipMask = 0L;
        return record;
    }
}
