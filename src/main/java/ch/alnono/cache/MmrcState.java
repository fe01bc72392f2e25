/*
 * Holds the same current and saved value arrays and tables as MdrcState, plus a position, an
 * offset and a byte buffer. It has no reset, so the caller must set the tables and buffer itself.
 */
package ch.alnono.cache;

public final class MmrcState {

    public final long[] previousValuesA = new long[64];
    public final long[] previousValuesB = new long[64];
    public final long[] previousValuesC = new long[64];

    public final long[] valuesA = new long[64];
    public final long[] valuesB = new long[64];

    public final long[] valuesC = new long[64];

    public long[] tableA;
    public long[] tableB;
    public long[] tableC;

    public long position;
    public long offset;

    public byte[] buffer;

    // copies the current values into the previous ones

    public final void saveState() {
        // Overwrites each saved array, and the current arrays keep their values.
        System.arraycopy(valuesA, 0, previousValuesA, 0, 64);
        System.arraycopy(valuesB, 0, previousValuesB, 0, 64);
        System.arraycopy(valuesC, 0, previousValuesC, 0, 64);
    }

    // to string

    @Override
    public final String toString() {
        return "MMRC";
    }

}
