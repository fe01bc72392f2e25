package ch.alnono.analysis.cache2;

/**
 * Key of the transposition table: a packed header (target square, first and second square of
 * the temporary footprints) and five masks. Equality and hash cover all six fields.
 */
final class CacheKey {

    /**
     * The fields are mutable. Changing one while the key sits in a HashMap strands the entry under
     * its old hash.
     */
    int header;
    long first;
    long second;
    long third;
    long fourth;
    long fifth;

    CacheKey(int header, long first, long second, long third, long fourth, long fifth) {
        this.header = header;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    CacheKey(int toSq, long first, long second, long third, long fourth, long fifth, int firstSq, int secondSq) {
        // Each square must be below 256, or the packed bytes overlap. For example, toSq 12,
        // firstSq 20 and secondSq 28 pack to 12 + 20*256 + 28*65536 = 1840140.
        this(toSq | firstSq << 8 | secondSq << 16, first, second, third, fourth, fifth);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CacheKey)) {
            return false;
        }
        CacheKey k = (CacheKey) o;
        return header == k.header && first == k.first && second == k.second && third == k.third && fourth == k.fourth
            && fifth == k.fifth;
    }

    @Override
    public int hashCode() {
        int hash = header;
        hash = 31 * hash + Long.hashCode(first);
        hash = 31 * hash + Long.hashCode(second);
        hash = 31 * hash + Long.hashCode(third);
        hash = 31 * hash + Long.hashCode(fourth);
        hash = 31 * hash + Long.hashCode(fifth);
        return hash;
    }
}
