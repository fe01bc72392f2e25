/*
 * Memoises int results per square: one EntryMap for each square 0 to 63 maps a PositionKey, built
 * from a direction and five long masks, to a stored value. lookup returns 0 when nothing is stored
 * for the key.
 */
package ch.alnono.search.memo;

public final class MemoTable {
    private final EntryMap[] buckets;
    /**
     * lookup overwrites this one key on every query instead of allocating a new one, so store must
     * build a fresh key, since the probe changes on the next lookup.
     */
    private final PositionKey probe;
    
    public MemoTable() {
        this.buckets = new EntryMap[64];
        this.probe = new PositionKey(0, 0, 0, 0, 0, 0);
        for (int i = 0; i < 64; i++) {
            this.buckets[i] = new EntryMap();
        }
    }
    
    public final int lookup(int square, int direction, long constraints, long quota, long traces, long blocks, long clears) {
        probe.variant = direction;
        probe.maskA = constraints;
        probe.maskB = quota;
        probe.maskC = traces;
        probe.maskD = blocks;
        probe.maskE = clears;
        
        Integer cached = (Integer) buckets[square].get(probe);
        return (cached == null) ? 0 : cached.intValue();
    }

    public final void store(int square, int direction, long constraints, long quota, long traces, long blocks, long clears, int value) {
        PositionKey entry = new PositionKey(direction, constraints, quota, traces, blocks, clears);
        buckets[square].put(entry, value);
    }
}
