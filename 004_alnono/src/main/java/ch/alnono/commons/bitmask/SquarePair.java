/*
 * Pairs a from square and a to square with a piece and a type code, and precomputes bitmasks for
 * the pair from the line tables when it is built. Equality and hashing look at from, to and type
 * only. Ordering uses from, then the file and rank distances. toString prints the type code
 * through FlagSymbols between the two square names.
 */
package ch.alnono.commons.bitmask;

import ch.alnono.commons.core.Tables;
import ch.alnono.commons.lines.LineState;

import java.io.Serializable;

  public final class SquarePair implements Serializable, Comparable {
    public static SquarePair[] EMPTY = {};

    public final int  piece;
    public final int  from;
    public final int  to;
    public final int  type;
    public final long pathMask;
    public final long fromMask;
    public final long toMask;
    public final long pathAndTo;
    private       long rankDelta;
    private       long fileDelta;

    public SquarePair(final int piece, final int from, final int to, final int type) {
      this.piece = piece;
      this.from = from;
      this.to = to;
      this.type = type;
      pathMask = LineState.between[from][to];
      // fromMask and toMask each add one end bit to the between mask; pathAndTo below adds both.
      fromMask = pathMask | 1L << from;
      toMask = pathMask | 1L << to;
      pathAndTo = pathMask | 1L << from | 1L << to;
      rankDelta = LineState.rankDeltas[from][to];
      fileDelta = LineState.fileDeltas[from][to];
    }

    @Override
    public final String toString() {
      return Tables.nameOf(from) + FlagSymbols.symbolOf(type) + Tables.nameOf(to);
    }

    @Override
    public final int hashCode() {
      // Worked example for from 12, type 0, to 28: 31+12 = 43, then 43*31+0 = 1333, then
      // 1333*31+28 = 41351. The piece is left out, which matches equals.
      final int prime = 31;

      int result = 31 + from;
      result = prime * result + type;
      result = prime * result + to;
      return result;
    }

    @Override
    public final boolean equals(final Object obj) {
      if (this == obj) return true;
      if (obj == null) return false;
      if (getClass() != obj.getClass()) return false;

      SquarePair other = (SquarePair) obj;

      if (from != other.from) return false;
      if (type != other.type) return false;
      if (to != other.to) return false;
      return true;
    }

    /**
     * Orders by from square, then by absolute file distance, then by absolute rank distance,
     * smaller first. Type, piece and direction are ignored, so two pairs mirrored about the same
     * from square compare as 0 while equals says they differ. A non-SquarePair argument throws
     * ClassCastException.
     */
    public final int compareTo(final Object other_) {
      SquarePair other = (SquarePair) other_;
      SquarePair self = this;
      int i;
      if ((i = from - other.from) > 0) return 1;
      else if (i < 0) return -1;

      int    dS, absDS, dOS, absDOS;
      absDS = Math.abs(dS = Tables.fileOf[self.to] - Tables.fileOf[self.from]);
      absDOS = Math.abs(dOS = Tables.fileOf[other.to] - Tables.fileOf[other.from]);
      if (absDS < absDOS) return -1;
      else if (absDS > absDOS) return 1;

      int    dR, absDR, dOR, absDOR;
      absDR = Math.abs(dR = Tables.rankOf[self.to] - Tables.rankOf[self.from]);
      absDOR = Math.abs(dOR = Tables.rankOf[other.to] - Tables.rankOf[other.from]);
      if (absDR < absDOR) return -1;
      else if (absDR > absDOR) return 1;

      return 0;
    }
  }
