/*
 * Mask scratch state for a move search: three 64-entry mask arrays with matching work arrays, done
 * and changed masks, depth bytes and three further mask-array references; saveWorkMasks copies
 * each work array over its counterpart.
 */
package ch.alnono.analysis.cache2;

public final class MoveMaskContext {
	public final long[] maskA = new long[64];
	public final long[] maskB = new long[64];
	public final long[] maskC = new long[64];
	public final long[] workMaskA = new long[64];
	public final long[] workMaskB = new long[64];
	public final long[] workMaskC = new long[64];
	public long doneMask;
	public long changedMask;
	public byte[] depths;
	public long[] kMaskA;
	public long[] kMaskB;
	public long[] kMaskC;

	public final void saveWorkMasks() {
		System.arraycopy(workMaskA, 0, maskA, 0, 64);
		System.arraycopy(workMaskB, 0, maskB, 0, 64);
		System.arraycopy(workMaskC, 0, maskC, 0, 64);
	}

	public final String toString() {
		return "MMRC";
	}
}
