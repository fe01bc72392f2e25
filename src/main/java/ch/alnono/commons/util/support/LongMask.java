package ch.alnono.commons.util.support;

/**
 * A mutable 64-bit mask.
 */
public final class LongMask {

    public long bits;

    public static LongMask create() {
        return new LongMask();
    }

    @Override
    public String toString() {
        // toBinaryString drops leading zeros and shows a mask with bit 63 set as all 64 digits.
        return Long.toBinaryString(bits);
    }
}
