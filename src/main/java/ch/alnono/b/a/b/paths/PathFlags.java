/*
 * Copy of an EdgeFixedPaths count and masks, kept for rollback.
 */
package ch.alnono.b.a.b.paths;

public final class PathFlags {
    public int lastIndex;
    public long toMask;
    public long fromMask;
}
