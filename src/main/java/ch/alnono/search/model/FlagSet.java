/*
 * Renders an int bit mask as semicolon-separated two-character labels. It reads nine bits in three
 * groups, bits 0 to 2, 4 to 6 and 8 to 10, the same positions LookupTable.SIZES uses. The first
 * character names the group and the second names the bit within it, using 0, 1 and n. Other bits
 * are ignored, and a mask with none of the nine bits gives an empty string.
 */
package ch.alnono.search.model;

public final class FlagSet {
    private final int flags;

    public FlagSet(int flags) {
        this.flags = flags;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Example: flags 0x21 prints "00;11", since bit 0 gives 00 and bit 5 gives 11.
        if ((flags & 1) != 0) {
            builder.append("00");
        }
        if ((flags & 2) != 0) {
            // A separator is added only after an earlier label, so the output never starts with
            // one.
            if (builder.length() > 0) {
                builder.append(";");
            }
            builder.append("01");
        }
        if ((flags & 4) != 0) {
            if (builder.length() > 0) {
                builder.append(";");
            }
            builder.append("0n");
        }
        if ((flags & 0x10) != 0) {
            if (builder.length() > 0) {
                builder.append(";");
            }
            builder.append("10");
        }
        if ((flags & 0x20) != 0) {
            if (builder.length() > 0) {
                builder.append(";");
            }
            builder.append("11");
        }
        if ((flags & 0x40) != 0) {
            if (builder.length() > 0) {
                builder.append(";");
            }
            builder.append("1n");
        }
        if ((flags & 0x100) != 0) {
            if (builder.length() > 0) {
                builder.append(";");
            }
            builder.append("n0");
        }
        if ((flags & 0x200) != 0) {
            if (builder.length() > 0) {
                builder.append(";");
            }
            builder.append("n1");
        }
        if ((flags & 0x400) != 0) {
            if (builder.length() > 0) {
                builder.append(";");
            }
            builder.append("nn");
        }
        return builder.toString();
    }

}
