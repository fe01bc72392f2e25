/*
 * Caches search results per source square, with one LookupMap for each of the 64 squares. probe
 * fills one shared CacheKey in place, packing the target and the two temporary-footprint squares
 * into header as target | first << 8 | second << 16 beside five longs, and returns 0 on a miss.
 * store builds a fresh CacheKey from the same values, so the reused probe key never becomes a
 * stored key.
 */
package ch.alnono.analysis.cache2;

/**
 * Transposition table for caching attack search results.
 *
 */
public final class TranspositionTable {
    private final LookupMap[] entries = new LookupMap[64];
    private final CacheKey probeKey;

    public TranspositionTable() {
        for (int i = 0; i < 64; i++) {
            entries[i] = new LookupMap();
        }
        this.probeKey = new CacheKey(0, 0, 0, 0, 0, 0);
    }

    public final int probe(int fromSq, int toSq, long attackA,
                          long attackB, long maskA, long maskB,
                          long maskC, int firstSq, int secondSq) {
        probeKey.header = toSq | firstSq << 8 | secondSq << 16;
        probeKey.first = attackA;
        probeKey.second = attackB;
        probeKey.third = maskA;
        probeKey.fourth = maskB;
        probeKey.fifth = maskC;
        Integer result = (Integer) entries[fromSq].get(probeKey);
        if (result == null) return 0;
        return result;
    }

    public final void store(int fromSq, int toSq, long attackA,
                           long attackB, long maskA, long maskB,
                           long maskC, int firstSq, int secondSq, int value) {
        CacheKey key = new CacheKey(toSq, attackA, attackB, maskA, maskB, maskC, firstSq, secondSq);
        entries[fromSq].put(key, value);
    }
}
