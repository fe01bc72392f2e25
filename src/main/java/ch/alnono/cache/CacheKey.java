/*
 * Holds one cache key: an int of packed flags plus five longs, compared field by field and hashed
 * over all six fields so it works as a HashMap key. The fields are package-visible and not final,
 * so a key can be refilled in place for a lookup.
 */
package ch.alnono.cache;

final class CacheKey {

    // attributes

    int flags; // height | whiteToMove << 8 | inCheck << 16 | test (bit 24) | hasTempPawn (bit 25)
    long offset;
    long length;
    long start;
    long end;
    long limit;

    // constructor

    // all fields start at zero; the arguments are not used
    public CacheKey(int flags, long offset, long length, long start, long end, long limit) {
        this.flags = 0;
        this.offset = 0;
        this.length = 0;
        this.start = 0;
        this.end = 0;
        this.limit = 0;
    }

    public CacheKey(int height, long offset, long length, long start, long end, long limit, boolean test, boolean hasTempPawn, int whiteToMove, int inCheck) {
        // Height sits in the low bits, whiteToMove in bits 8 to 15, inCheck in bits 16 to 23, test
        // in bit 24 and hasTempPawn in bit 25; for example height 5, whiteToMove 1, inCheck 0 and
        // test true give 0x01000105.
        this.flags = height | (whiteToMove << 8) & 0x00FF00 | (inCheck << 16) & 0xFF0000 | (test ? 0x01000000 : 0) | (hasTempPawn ? 0x02000000 : 0);
        this.offset = offset;
        this.length = length;
        this.start = start;
        this.end = end;
        this.limit = limit;
    }

    // methods

    @Override
    public final boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof CacheKey))
            return false;
        CacheKey k = (CacheKey) o;
        return flags == k.flags && offset == k.offset && length == k.length && start == k.start && end == k.end && limit == k.limit;
    }

    @Override
    public final int hashCode() {
        // Starts from flags and folds in each long with multiplier 31, using the same fields as
        // equals, so equal keys always hash alike.
        int hash = flags;
        hash = 31 * hash + Long.hashCode(offset);
        hash = 31 * hash + Long.hashCode(length);
        hash = 31 * hash + Long.hashCode(start);
        hash = 31 * hash + Long.hashCode(end);
        hash = 31 * hash + Long.hashCode(limit);
        return hash;
    }

}
