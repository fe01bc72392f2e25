/*
 * Maps the low two bits of a type code, or a side code, to one of three symbols.
 */
package ch.alnono.commons.bitmask;

public final class FlagSymbols {
  public static int[] masks = {0, 420, 1456, 896, 560, 336, 140};

  public static char symbolOf(final int mask) {
    // 3 gives '_', 1 gives '-', and 0 or 2 gives 'x'.
    boolean x = (mask & 0x01) != 0, o = x;
    o = o && (mask & 0x02) != 0;
    if (o) return '_';
    else if (x) return '-';
    else return 'x';
  }

  public static char sideOf(final int side) {
    if (side == -3) return '_';
    else if (side == -1) return '-';
    else return 'x';
  }
}
