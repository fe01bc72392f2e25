package ch.alnono.search.state;

import java.util.Arrays;

/**
 * Backup of the spare counts, pass costs and pass filters of a plan; -1 marks an unrecorded value.
 */
public final class PassBackup {

	/**
	 * The allocated moves.
	 */
	public int allocatedMoves;
	/**
	 * The allocated captures.
	 */
	public int allocatedCaptures;

	/**
	 * The pass filters, null until requested.
	 */
	private long[] validPassFilters;
	/**
	 * Backing array of the pass filters.
	 */
	private final long[] passFilters;

	/**
	 * The move values, null until requested.
	 */
	private int[] moveValues;
	/**
	 * Backing array of the move values.
	 */
	private int[] moveBackup;
	/**
	 * The capture values, null until requested.
	 */
	private int[] captureValues;
	/**
	 * Backing array of the capture values.
	 */
	private final int[] captureBackup;

	public PassBackup(final int r) {
		super();
		// One long per 64 passes, rounded up: r = 64 gives 1 and r = 65 gives 2. r must be at
		// least 1.
		passFilters = new long[1 + ((r - 1) / 64)];
		moveBackup = new int[r];
		captureBackup = new int[r];
		reset();
	}

	/**
	 * @return the capture values, made available on first call
	 */
	public final int[] getCaptureValues() {
		// Requesting an array marks it as in use; restoreState reads the raw getters and treats
		// null as nothing recorded.
		if (captureValues == null) {
			captureValues = captureBackup;
		}
		return captureValues;
	}
	/**
	 * @return the move values, made available on first call
	 */
	public final int[] getMoveValues() {
		if (moveValues == null) {
			moveValues = moveBackup;
		}
		return moveValues;
	}

	/**
	 * @return the pass filters, made available on first call
	 */
	public final long[] getPassFilters() {
		if (validPassFilters == null) {
			validPassFilters = passFilters;
		}
		return validPassFilters;
	}

	public final long[] rawPassFilters() {
		return validPassFilters;
	}

	public final int[] rawMoveValues() {
		return moveValues;
	}

	public final int[] rawCaptureValues() {
		return captureValues;
	}
	/**
	 * Marks every value as unrecorded.
	 */
	public final void reset() {
		// Every value becomes -1 and all arrays fall back to null, so a reused backup records the
		// first old value afresh.
		allocatedMoves = -1;
		allocatedCaptures = -1;
		for (int cnt = 0; cnt < moveBackup.length; cnt++) {
			moveBackup[cnt] = -1;
			captureBackup[cnt] = -1;
		}
		for (int cnt = 0; cnt < passFilters.length; cnt++) {
			passFilters[cnt] = -1;
		}
		moveValues = null;
		captureValues = null;
		validPassFilters = null;
	}

	@Override
	public final String toString() {
		return "SPBack [allocatedMWP=" + allocatedMoves + ", allocatedCWP=" +
				allocatedCaptures + ", validPASSBitFilters="
				+ Arrays.toString(validPassFilters) + "]";
	}
}
