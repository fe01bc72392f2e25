/*
 * Hands out three scratch arrays per slot that reuse storage allocated once in the constructor:
 * two int arrays, where -1 marks a slot with no saved value, and a long bit array with every bit
 * set. Each accessor fills its array only on the first call after reset. Later calls return the
 * same array untouched, so values written between resets persist. Placement.update uses this to
 * keep only the first old cost or weight per index. The plain getters return null until the
 * matching accessor has run since the last reset.
 */
package ch.alnono.cache.pass;

import java.util.Arrays;

public final class BackTracker {
	public int allocatedMWP;
	public int allocatedCWP;
	private long[] passFilters;
	private final long[] defaultPassFilters;
	private int[] cwpBuffer;
	private final int[] cwpStorage;
	private int[] mwpBuffer;
	private final int[] mwpStorage;
		
	public BackTracker(final int size) {
		int l = wordCount(size);
		defaultPassFilters = new long[l];
		cwpStorage = new int[size];
		mwpStorage = new int[size];
		reset();
	}
	
	private static int wordCount(final int count) {
		// Number of 64-bit words needed for count bits, by truncating division. For example 64
		// gives 1, 65 gives 2, and 0 gives 1 + (-1)/64 = 1.
		return 1 + (count - 1) / 64;
	}

	public final int[] mwpArray(final int l) {
		if (mwpBuffer == null) {
			mwpBuffer = mwpStorage;
			// Only the first l entries are refilled, and l must not exceed the constructor size.
			// Entries from l on keep values from earlier use.
			for (int i = 0; i < l; i++)
				mwpBuffer[i] = -1;
		}
		return mwpBuffer;
	}
		
	public final int[] cwpArray(final int l) {
		if (cwpBuffer == null) {
			cwpBuffer = cwpStorage;
			for (int i = 0; i < l; i++)
				cwpBuffer[i] = -1;
		}
		return cwpBuffer;
	}

	public final long[] passArray(final int size) {
		if (passFilters == null) {
			passFilters = defaultPassFilters;
			for (int i = 0, l = wordCount(size); i < l; i++)
				passFilters[i] = -1l;
		}
		return passFilters;
	}
	
	/**
	 * The saved costs (cwp, as Placement.update fills them) and weights (mwp) of the entries under
	 * the names SearchNode uses.
	 */
	public final int[] lastFor(final int l) {
		return cwpArray(l);
	}

	public final int[] dutiesFor(final int l) {
		return mwpArray(l);
	}

	public final int[] lastInfo() {
		return cwpBuffer;
	}

	public final int[] dutyInfo() {
		return mwpBuffer;
	}

	public final long[] getPassFilters() {
		return passFilters;
	}
	
	public final int[] getCwpBuffer() {
		return cwpBuffer;
	}
	
	public final int[] getMwpBuffer() {
		return mwpBuffer;
	}
	
	/**
	 * The constructor calls this too, so a new tracker starts in the same state as one just reset.
	 */
	public final void reset() {
		allocatedMWP = -1;
		allocatedCWP = -1;
		cwpBuffer = null;
		mwpBuffer = null;
		passFilters = null;
	}

	@Override
	public final String toString() {
		return "SPBack [allocatedMWP=" + allocatedMWP + ", allocatedCWP=" + allocatedCWP + ", validPASSBitFilters=" + Arrays.toString(passFilters) + "]";
	}	
}
