/*
 * Holds a piece type together with the squares it is placed on, as a value: equality, hashing and
 * ordering all depend on the type and on the coordinate array's contents in order. copyTo gives
 * the target its own array.
 */
package ch.alnono.chess.moves;

import ch.alnono.commons.board.Squares;
import ch.alnono.commons.indexed.Copyable;
import ch.alnono.commons.moves.PieceTable;
import ch.alnono.commons.moves.Symbol;

import java.util.Arrays;

/**
 * Reference to a piece and its place where to put this piece.
 */
public final class PlacementRef implements Copyable, Comparable {
  /**
   * Type of piece which is put on the places.
   */
  public int pieceType;

  /**
   * Stores all coordinates of all places on which we place the piece.
   */
  public int[] coordinates;


  public PlacementRef() {}

  /**
   * Creates a new reference holding the given piece type and coordinates.
   */
  PlacementRef(final int pieceType, final int[] coordinates) {
    // The array is stored as given, not copied, so later changes by the caller show through.
    assert pieceType <= 15;
    this.pieceType = pieceType;
    this.coordinates = coordinates;
  }

  @Override
  public final String toString() {
    // Always uses color 0's symbol table; two coordinates give the family, then "x" plus a square
    // name twice.
    final Symbol symbol = PieceTable.pieces[0][pieceType];
    final StringBuilder sb = new StringBuilder(symbol.family.toString());
    for (final int coord : coordinates) {
      sb.append("x");
      sb.append(Squares.name(coord));
    }

    return sb.toString();
  }

  @Override
  public final int hashCode() {
    // Mixes the array's content hash with pieceType, matching equals, so equal references hash
    // alike.
    return 31 * (31 + Arrays.hashCode(coordinates)) + pieceType;
  }

  @Override
  public final boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    else if (obj == null) {
      return false;
    }
    else if (getClass() != obj.getClass()) {
      return false;
    }

    final PlacementRef other = (PlacementRef) obj;
    if (!Arrays.equals(this.coordinates, other.coordinates)) {
      return false;
    }
    else if (pieceType != other.pieceType) {
      return false;
    }

    return true;
  }

  /**
   * Orders by pieceType, then by array length, then element by element; e.g. type 2 with {5,9}
   * sorts before type 2 with {5,12}, and any shorter array comes first. Each result is -1, 0 or 1.
   */
  @Override
  public final int compareTo(Object obj) {
    final PlacementRef other = (PlacementRef) obj;
    final PlacementRef r1 = this;
    final PlacementRef r2 = other;

    final int pieceTypeDif = (r1.pieceType - r2.pieceType);
    if (pieceTypeDif != 0)
      return pieceTypeDif <= 0 ? -1 : 1;

    final int coordsDif = (r1.coordinates.length - r2.coordinates.length);
    if (coordsDif != 0)
      return (coordsDif <= 0 ? -1 : 1);
    else {
      for (int i = 0; i < r1.coordinates.length; i++) {
        final int dif = (r1.coordinates[i] - r2.coordinates[i]);
        if (dif != 0)
          return dif <= 0 ? -1 : 1;
      }
      return 0;
    }
  }

  @Override
  public final void copyTo(final Copyable target) {
    final PlacementRef r2 = (PlacementRef) target;
    final PlacementRef r1 = this;
    r2.pieceType = r1.pieceType;
    // A fresh copy of the array, so later changes to either reference do not reach the other.
    r2.coordinates = Arrays.copyOf(r1.coordinates, r1.coordinates.length);
  }
}
