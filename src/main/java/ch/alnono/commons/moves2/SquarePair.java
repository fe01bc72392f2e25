/*
 * Pairs two squares with a kind, a side and an occupancy code, and at construction precomputes
 * bitboard masks of the path between them from the SlidingPaths tables. toString shows the pair
 * with the marker that Masks.markerFor picks from the occupancy code. Equality and hashing use
 * only from, to and occupancy, so kind and side never make two pairs differ. Sorting orders pairs
 * by start square, then file distance, rank distance, end square and occupancy.
 */
package ch.alnono.commons.moves2;

import ch.alnono.commons.board.Squares;
import ch.alnono.commons.chesstables.SlidingPaths;

import java.io.Serializable;

/**
 * Represents a pair of squares along with the masks of the path between them.
 */
public class SquarePair implements Serializable, Comparable
{

  public static final SquarePair[] EMPTY = {};
  public final int kind;
  public final int side;
  public final int from;
  public final int to;
  public final long pathMask;
  public final long fromMask;
  public final long toMask;
  public final long bothMask;
  private long lowMask;
  private long highMask;
  public final int distance;
  public final int occupancy;

  public SquarePair(int kind, int side, int from, int to, int occupancy)
  {
    this.kind = kind;
    this.side = side;
    this.from = from;
    this.to = to;
    this.occupancy = occupancy;

    pathMask = SlidingPaths.rayMasks[from][to];
    // Each derived mask adds the start bit, the end bit or both to pathMask; the long literal 1l
    // matters, because an int shift such as 1 << 40 would wrap to bit 8.
    fromMask = pathMask | (1l << from);
    toMask = pathMask | (1l << to);
    bothMask = pathMask | (1l << from) | (1l << to);
    lowMask = SlidingPaths.firstMask[from][to];
    highMask = SlidingPaths.lastMask[from][to];

    // When firstSquare has a nonzero entry for the pair, distance is that square's offset from
    // from; otherwise it is to - from, which is negative when to is lower, e.g. from 10 to 3 gives
    // -7.
    distance = (SlidingPaths.firstSquare[from][to] != 0 ? SlidingPaths.firstSquare[from][to]
        - from : to - from);
  }

  public String toString()
  {
    String op = "";
    // markerFor reads bits 0 and 1 of occupancy: bit 0 clear gives 'x', bit 0 alone gives '-', and
    // both bits set, as in occupancy 3, give '_'.
    op = Squares.name(from) + Masks.markerFor(occupancy)
        + Squares
        .name(to);
    return op;
  }

  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // Hashes the same three fields that equals compares, so equal pairs always share a hash.
    result = prime * result + from;
    result = prime * result + (occupancy);
    result = prime * result + to;
    return result;
  }

  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (obj == null)
    {
      return false;
    }
    // Requires the exact class, so an instance of a subclass never equals a plain SquarePair.
    if (getClass() != obj.getClass())
    {
      return false;
    }
    SquarePair other = (SquarePair)obj;
    if (from != other.from)
    {
      return false;
    }

    if (occupancy != other.occupancy)
    {
      return false;
    }
    if (to != other.to)
    {
      return false;
    }
    return true;
  }

  public int compareTo(Object o)
  {
    final SquarePair other = (SquarePair)o;
    final SquarePair self = this;
    // Primary ordering is by starting square
    final int fileCompare = (self.from - other.from);
    if (fileCompare > 0)
    {
      return 1;
    }
    if (fileCompare < 0)
    {
      return -1;
    }
    // With the same start, the absolute file span decides next: a pair spanning one file sorts
    // before one spanning three. Only pairs with equal from, to and occupancy compare as 0,
    // matching equals.
    int mCompare =
        Math.abs(Squares.fileOf[self.to] - Squares.fileOf[self.from])
            - Math.abs(Squares.fileOf[other.to] - Squares.fileOf[other.from]);
    if (mCompare < 0)
    {
      return -1;
    }
    if (mCompare > 0)
    {
      return 1;
    }
    final int rCompare = Integer.compare(Math.abs(Squares.rankOf[self.to] - Squares.rankOf[self.from]),
        Math.abs(Squares.rankOf[other.to] - Squares.rankOf[other.from]));
    if (rCompare != 0)
    {
      return rCompare;
    }
    if (self.to != other.to)
    {
      return Integer.compare(self.to, other.to);
    }
    return Integer.compare(self.occupancy, other.occupancy);
  }
}
