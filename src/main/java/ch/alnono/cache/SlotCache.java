/*
 * Caches an int result per key in 64 separate maps, picked by slot number. lookup refills one
 * shared CacheKey on every call, so it allocates nothing, but calls must not overlap. store builds
 * a fresh key, because the map keeps the key object it receives. A missing entry reads as 0, so a
 * stored 0 and an absent entry look the same.
 */
package ch.alnono.cache;

public final class SlotCache {

    // attributes

    private final SlotMap[] slots;
    private final CacheKey lookupKey;

    // constructor

    public SlotCache() {
        slots = new SlotMap[1 << 6]; // TODO: magic number
        for (int i = 0; i < slots.length; i++)
            slots[i] = new SlotMap();
        lookupKey = new CacheKey(0, 0L, 0L, 0L, 0L, 0L);
    }

    // methods

    public final int lookup(int slot, int height, long position, long condition, long whiteWinning, long whiteLosing, long blackWinning, boolean test, boolean hasTempPawn, int whiteToMove, int inCheck) {
        // the shared key is filled in place instead of allocating a new one
        lookupKey.flags = height | (whiteToMove << 8) & 0x00FF00 | (inCheck << 16) & 0xFF0000 | (test ? 0x01000000 : 0) | (hasTempPawn ? 0x02000000 : 0);
        lookupKey.offset = position;
        lookupKey.length = condition;
        lookupKey.start = whiteWinning;
        lookupKey.end = whiteLosing;
        lookupKey.limit = blackWinning;
        // slot must be in 0..63, or the array access throws.
        Integer x = (Integer) slots[slot].get(lookupKey);
        if (x == null)
            return 0;
        else
            return x;
    }

    public final void store(int slot, int height, long position, long condition, long whiteWinning, long whiteLosing, long blackWinning, boolean test, boolean hasTempPawn, int whiteToMove, int inCheck, int mayWin) {
        // The key is packed the same way as in lookup, so a stored entry is found by equal
        // arguments.
        CacheKey key = new CacheKey(height, position, condition, whiteWinning, whiteLosing, blackWinning, test, hasTempPawn, whiteToMove, inCheck);
        // A later store with an equal key replaces the earlier value.
        slots[slot].put(key, mayWin);
    }

}
