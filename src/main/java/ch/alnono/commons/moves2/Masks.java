package ch.alnono.commons.moves2;

/** Occupancy markers and a table of counts. */
public final class Masks {

  public static final int counts[] =
  { 0, 420, 1456, 896, 560, 336, 140};

  public static char markerFor(int occupancy) {
    // Bit 0 and bit 1 of occupancy select the marker.
    boolean fv = (occupancy & 1) != 0;
    boolean sv = (occupancy & 2) != 0;
    return fv ? (sv ? '_' : '-') : 'x';
  }

  public static char codeFor(int square) {
    char op =
        (square == -3 ? '_' : (square == -1 ? '-' : 'x'));
    return op;
  }

}
