package ch.alnono.search.state;

import java.util.Arrays;

/**
 * An undo record of allocations and per-pass costs. A value of -1 means nothing was saved; null
 * arrays mean that kind was never touched.
 */
public final class BackFilters {
    public int allocatedMWP;
    public int allocatedCWP;

    private long[] passFilters;

    private final long[] defaultPassFilters;

    private int[] moveIndices;
    private final int[] defaultMoveIndices;

    private int[] captureIndices;
    private final int[] defaultCaptureIndices;

    public BackFilters(final int length) {
        // Rounds up to one long per 64 entries, so length 65 needs 2. length must be at least 1.
        this.defaultPassFilters = new long[1 + (length - 1) / Long.SIZE];

        this.defaultMoveIndices = new int[length];
        this.defaultCaptureIndices = new int[length];

        reset();
    }

    /**
     * Gets capture indices, more reusable method, will not return null
     *
     * @return captureIndices
     */
    public final int[] getCaptureIndices() {
        // The lazily exposed array is the preallocated default, so later reset calls clear it in
        // place without allocating.
        if (this.captureIndices == null) {
            this.captureIndices = this.defaultCaptureIndices;
        }
        return this.captureIndices;
    }

    /**
     * Gets move indices, more reusable method, will not return null
     *
     * @return moveIndices
     */
    public final int[] getMoveIndices() {
        if (this.moveIndices == null) {
            this.moveIndices = this.defaultMoveIndices;
        }
        return this.moveIndices;
    }

    /**
     * Gets pass filters, more reusable method, will not return null
     *
     * @return pass filters or defaultPassFilters if passFilters are null
     */
    public final long[] getPassFilters() {
        if (this.passFilters == null) {
            this.passFilters = this.defaultPassFilters;
        }
        return this.passFilters;
    }

    /**
     * pass filters may be null
     *
     * @return passFilters
     */
    public final long[] peekPassFilters() {
        return this.passFilters;
    }

    /**
     * move Indices may be null
     *
     * @return peekMoveIndices
     */
    public final int[] peekMoveIndices() {
        return this.moveIndices;
    }

    /**
     * capture Indices may be null
     *
     * @return peekCaptureIndices
     */
    public final int[] peekCaptureIndices() {
        return this.captureIndices;
    }

    /**
     * Resets back filters
     */
    public final void reset() {
        this.allocatedMWP = -1;
        this.allocatedCWP = -1;
        for (int i = 0; i < this.defaultMoveIndices.length; i++) {
            this.defaultMoveIndices[i] = -1;
            this.defaultCaptureIndices[i] = -1;
        }

        // Filling with -1 sets every bit in each long.
        Arrays.fill(this.defaultPassFilters, -1);

        // Clear values that may have not been defined merely by
        // using defaultXxx fields
        this.moveIndices = null;
        this.captureIndices = null;
        this.passFilters = null;
    }

    @Override public final String toString() {
        return "SPBack [allocatedMWP=" + this.allocatedMWP + ", allocatedCWP=" + this.allocatedCWP + ", validPASSBitFilters=" + Arrays.toString(this.passFilters) + "]";
    }
}
