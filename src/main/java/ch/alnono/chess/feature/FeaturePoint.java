/*
 * Represents one piece's segment between two board squares, with a packed flags word. The low bits
 * of flags hold a weight, bits 15-17 the line kind computed from the two squares, and the higher
 * bits optionally an auxiliary square and a delta. Static helpers merge two segments of the same
 * piece into their overlap. They also turn a list of segments into 64-bit sets, per square or per
 * piece value, in which bit i stands for the i-th segment, so the list order must stay fixed
 * between building and reading those sets. The factory methods return Assignment, a subtype of
 * this class.
 */
package ch.alnono.chess.feature;

import ch.alnono.commons.BoardConstants;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.moves.PieceTable;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.commons.chesstables.SlidingPaths;
import ch.alnono.commons.chesstables.ThreatPatterns;
import ch.alnono.commons.moves2.SquarePair;
import ch.alnono.commons.pieces.PieceTables;
import ch.alnono.commons.indexed.IndexedSet;
import ch.alnono.pawns.forbidden.Assignment;

import java.io.Serializable;
import java.util.List;

public class FeaturePoint implements Serializable, Comparable {

  public final int fromSquare;
  public final int toSquare;
  public final int flags;
  public final int piece;
  public final int pieceIndex;
  public final long payload;
  public final int sideIndex;

  private static final int[] weights = {8, 1, 9, 7, 1, 0};

  /**
   * The stop argument becomes fromSquare and start becomes toSquare; both are assigned before
   * computeDirection runs, since it reads these fields.
   */
  public FeaturePoint(final int piece, final int index, final int stop, final int start,
      final int weight, final long square, final int side) {
    this.fromSquare = stop;
    this.toSquare = start;
    this.piece = piece;
    this.pieceIndex = index;
    this.sideIndex = side;
    this.payload = 0L;
    this.flags =
        (computeDirection() << 15)
            | weight;
  }

  // flags: bits 15-17 hold the line kind, bits 18-23 an auxiliary square, bits 24 and up the delta
  public FeaturePoint(final int piece, final int index, final int stop, final int start,
      final int weight, final int delta, final int square, final long mask, final int side) {
    this.fromSquare = stop;
    this.toSquare = start;
    this.piece = piece;
    this.pieceIndex = index;
    this.sideIndex = side;
    // payload keeps the mask only when one of the two lowest weight bits is set; e.g. weight 2
    // keeps it, weight 4 stores 0.
    this.payload = (weight & 3) != 0 ? mask : 0;
    // A negative square or a delta of zero or less leaves its bit range empty.
    this.flags =
        (computeDirection() << 15)
            | weight
            | (square < 0 ? 0 : square << 18)
            | (delta <= 0 ? 0 : delta << 24);
  }

  /**
   * Square, piece, side and payload fields are copied, but the whole flags word becomes weight, so
   * the kind bits 15-17 come from weight and are not recomputed.
   */
  public FeaturePoint(final FeaturePoint template, final int weight) {
    this.fromSquare = template.fromSquare;
    this.toSquare = template.toSquare;
    this.piece = template.piece;
    this.pieceIndex = template.pieceIndex;
    this.payload = template.payload;
    this.sideIndex = template.sideIndex;
    this.flags = weight;
  }

  /**
   * Bits 18-23 are read only when bit 0x100 is set; otherwise the result is -1, whatever the
   * constructor packed there.
   */
  public final int getAuxSquare() {
    return (this.flags & 0x100) != 0 ? (this.flags & 0xfc0000) >> 18 : -1;
  }

  public final int getKind() {
    return (this.flags & 0x38000) >> 15;
  }

  /**
   * The per-kind weight is negated unless the segment ascends; e.g. kind 2 from 10 to 19 gives 9,
   * from 19 to 10 gives -9, and a same-square kind 4 always gives -1.
   */
  public final int getWeight() {
    return weights[getKind()] * ((this.toSquare > this.fromSquare) ? 1 : -1);
  }

  // 0 same rank, 1 same file, 2 and 3 the two diagonals, 4 same square, 5 anything else
  private int computeDirection() {
    if (this.fromSquare == this.toSquare) {
      return 4;
    }
    // Files are tested before ranks and both before the diagonals, so the first matching relation
    // decides.
    if (Squares.files[this.fromSquare] == Squares.files[this.toSquare]) {
      return 1;
    }
    if (Squares.ranks[this.fromSquare] == Squares.ranks[this.toSquare]) {
      return 0;
    }
    // Equal rank and file differences of the same sign, e.g. both +2, give kind 2; opposite signs,
    // tested next, give kind 3.
    if (Squares.ranks[this.fromSquare] - Squares.ranks[this.toSquare] == Squares.files[this.fromSquare] - Squares.files[this.toSquare]) {
      return 2;
    }
    if (Squares.ranks[this.fromSquare] - Squares.ranks[this.toSquare] == Squares.files[this.toSquare] - Squares.files[this.fromSquare]) {
      return 3;
    }
    return 5;
  }

  /**
   * Both endpoint bits are ORed in explicitly, so the result holds them whatever the rayMasks
   * entry for the pair contains.
   */
  public final long getBitmask() {
    return (1L << this.fromSquare) | SlidingPaths.rayMasks[this.fromSquare][this.toSquare] | (1L << this
        .toSquare);
  }

  /**
   * Symbol.lengthsA[index] is passed as the last argument; because equals compares classes, the
   * result never equals a plain FeaturePoint with the same fields.
   */
  public static FeaturePoint create(final int piece, final int index, final int stop,
      final int start) {
    return new Assignment(piece, index, stop, start, 0, 0, Symbol.lengthsA[index]);
  }

  public static FeaturePoint merge(final FeaturePoint prev, final FeaturePoint next) {
    if (prev == null) {
      return next;
    }
    if (next == null) {
      return prev;
    }
    assert prev.piece == next.piece;
    assert prev.pieceIndex == next.pieceIndex;
    // Segments of different kinds, or same-square segments, cannot be combined and give null.
    if ((prev.getKind() == next.getKind()) == false || prev.getKind() == 4) {
      return null;
    }
    // With prev ascending and starting no later than next, next is returned when prev reaches at
    // least as far as next's end; e.g. prev 8-40 and next 16-32 gives next.
    if ((prev.fromSquare <= next.fromSquare)
        && ((prev.fromSquare <= prev.toSquare) && (prev.toSquare >= next.toSquare))) {
      return next;
    }
    // Under the same start test, a descending prev whose end is not below next's end is kept
    // itself.
    if ((prev.fromSquare <= next.fromSquare)
        && ((prev.fromSquare >= prev.toSquare) && (prev.toSquare >= next.toSquare))) {
      return prev;
    }
    // Two segments in the same direction reduce to their overlap; e.g. ascending 8-24 and 16-40
    // give a new segment 16-24, while an overlap of a single square or opposite directions fall
    // through to null.
    if ((prev.fromSquare < prev.toSquare) && (next.fromSquare < next.toSquare)) {
      final int fromSquare = Math.max(prev.fromSquare, next.fromSquare);
      final int toSquare = Math.min(prev.toSquare, next.toSquare);
      if (fromSquare != toSquare) {
        return FeaturePoint.create(prev.piece, prev.pieceIndex, fromSquare, toSquare);
      }
    } else if ((prev.fromSquare > prev.toSquare) && (next.fromSquare > next.toSquare)) {
      final int fromSquare = Math.min(prev.fromSquare, next.fromSquare);
      final int toSquare = Math.max(prev.toSquare, next.toSquare);
      if (fromSquare != toSquare) {
        return FeaturePoint.create(prev.piece, prev.pieceIndex, fromSquare, toSquare);
      }
    }
    return null;
  }

  /**
   * The endpoints are ordered, so both argument orders build the same squares.
   */
  public static FeaturePoint ofSquarePair(final int from, final int to) {
    return new Assignment(2, -3, Math.min(from, to), Math.max(from, to), 8, 0, 0);
  }

  /**
   * Bit i in each array entry and in the returned value stands for the i-th feature of set; Java
   * masks long shift counts to six bits, so only the first 64 positions get distinct bits. attack,
   * defense, control and support are indexed by square and pressure by piece value, and all are
   * only ORed into, so earlier contents stay.
   */
  public static long computeBitsets(final IndexedSet set, final long[] attack, final long[] defense,
      final long[] control, final long[] support, final long[] pressure) {
    long extended = 0L;

    for (int position = 0; position < set.size(); ++position) {
      final FeaturePoint feature = (FeaturePoint) set.get(position);
      // Bit 0x40 features add only their start square to pressure; features with bit 0x100 but not
      // 0x40 are skipped entirely.
      if ((feature.flags & 0x40) != 0) {
        pressure[feature.piece] |= (1L << feature.fromSquare);
      } else if ((feature.flags & 0x100) == 0) {
        if ((feature.flags & 1) != 0) {
          support[feature.fromSquare] |= (1L << position);
        }
        // Any of the bits 0x08, 0x10 or 0x20 marks the feature in the returned set.
        if ((feature.flags & 0x38) != 0) {
          extended |= (1L << position);
        }
        // Each square on the stored path between the endpoints is attacked by this feature; a null
        // path adds nothing.
        final int[] path = SlidingPaths.pathSquares[feature.fromSquare][feature.toSquare];
        if (path != null) {
          for (int square = 0; square < path.length; ++square) {
            attack[path[square]] |= (1L << position);
          }
        }
        // For piece values 0 and 1 without bit 8, and only while the piece still stands at
        // fromSquare on its table square, the squares blocked for reaching toSquare go into the
        // opponent's pressure set.
        if ((feature.piece <= 1) && ((feature.flags & 8) == 0) && (PieceTable.pieces[feature.piece][feature.pieceIndex].square == feature.fromSquare)) {
          final int[] blocked = Squares.blockedSquares[feature.piece][feature.pieceIndex][feature.toSquare];
          if (blocked != null) {
            final int opponent = BoardConstants.opponent[feature.piece];
            for (final int square : blocked) {
              pressure[opponent] |= 1L << square;
            }
          }
        }
        // Both endpoints count as attacked; the start also goes into defense and the end into
        // control.
        attack[feature.fromSquare] |= (1L << position);
        attack[feature.toSquare] |= (1L << position);
        defense[feature.fromSquare] |= (1L << position);
        control[feature.toSquare] |= (1L << position);
      }
    }
    return extended;
  }

  /**
   * Bit i is set when the i-th action starts on ray.to or either permutedQuads lookup holds; the
   * first lookup is skipped when the action starts on ray.from. Lists longer than 64 reuse bits.
   */
  public static long attackMask(final List actions, final SquarePair ray) {
    long result = 0L;

    for (int index = 0; index < actions.size(); ++index) {
      final FeaturePoint action = (FeaturePoint) actions.get(index);
      if (ray.to == action.fromSquare
          || (ray.from != action.fromSquare && ThreatPatterns.permutedQuads[ray.from][action.fromSquare][ray.to][action.toSquare])
          || ThreatPatterns.permutedQuads[action.toSquare][ray.from][action.fromSquare][ray.to]) {
        result |= (1L << index);
      }
    }
    return result;
  }

  /**
   * Works like attackMask with each action's squares swapped, so an action ending on ray.to
   * matches directly.
   */
  public static long defenseMask(final List actions, final SquarePair ray) {
    long result = 0L;

    for (int index = 0; index < actions.size(); ++index) {
      final FeaturePoint action = (FeaturePoint) actions.get(index);
      if (ray.to == action.toSquare
          || (ray.from != action.toSquare && ThreatPatterns.permutedQuads[ray.from][action.toSquare][ray.to][action.fromSquare])
          || ThreatPatterns.permutedQuads[action.fromSquare][ray.from][action.toSquare][ray.to]) {
        result |= (1L << index);
      }
    }
    return result;
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder("FP ");
    // Bit 8 features show V. plus the start square; others show their table piece.
    builder.append((this.flags & 8) != 0 ? "V." + Squares.name(this.fromSquare) : PieceTable.pieces[this.piece][this.pieceIndex]);
    // The side's piece name is added in parentheses only when sideIndex differs from the lengthsA
    // value for this index.
    if (this.pieceIndex >= 0 && Symbol.lengthsA[this.pieceIndex] != this.sideIndex) {
      builder.append("(").append(PieceTables.pieces[this.piece][this.sideIndex].name).append(")");
    }
    builder.append("[").append(Squares.name(this.fromSquare)).append('-').append(Squares.name(this.toSquare)).append("]");
    if ((this.flags & 0x100) != 0) {
      builder.append('-').append(Squares.name(getAuxSquare()));
    }
    // Bit 1 is shown as imm.
    if ((this.flags & 1) != 0) {
      builder.append(" imm");
    }
    return builder.toString();
  }

  @Override
  public int hashCode() {
    // Only fields that equals also compares are hashed, so equal objects always hash alike.
    int result = 31 + this.piece;
    result = 31 * result + this.toSquare;
    result = 31 * result + this.pieceIndex;
    result = 31 * result + this.fromSquare;
    return result;
  }

  @Override
  public boolean equals(final Object other) {
    if (this == other) {
      return true;
    }
    if (other == null) {
      return false;
    }
    // The exact class must match, so an Assignment never equals a FeaturePoint, even with
    // identical fields.
    if (getClass() != other.getClass()) {
      return false;
    }
    final FeaturePoint actual = (FeaturePoint) other;
    return (this.piece == actual.piece)
        && (this.sideIndex == actual.sideIndex)
        && (this.toSquare == actual.toSquare)
        && (this.pieceIndex == actual.pieceIndex)
        && (this.fromSquare == actual.fromSquare)
        && (this.payload == actual.payload)
        && (this.flags == actual.flags);
  }

  @Override
  public int compareTo(final Object other) {
    final FeaturePoint actual = (FeaturePoint) other;
    int result;
    if ((result = actual.piece - this.piece) != 0) {
      return result;
    }
    if ((result = actual.pieceIndex - this.pieceIndex) != 0) {
      return result;
    }
    if ((result = actual.sideIndex - this.sideIndex) != 0) {
      return result;
    }
    if ((result = actual.fromSquare - this.fromSquare) != 0) {
      return result;
    }
    if ((result = actual.toSquare - this.toSquare) != 0) {
      return result;
    }
    if ((result = actual.flags - this.flags) != 0) {
      return result;
    }
    return Long.compare(this.payload, actual.payload);
  }
}
