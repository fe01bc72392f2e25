/*
 * Pairs an entry index with an ordered array of piece squares, used as a key for hashing, sorting
 * and copying. equals and hashCode both use the array contents and entryIndex, so separate keys
 * with equal contents match. compareTo orders by entry index, then array length, then square by
 * square. copyTo gives the target its own array.
 */
package ch.alnono.chess.movegen;

import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.commons.paths.NameTable;
import ch.alnono.commons.indexed.Copyable;

import java.util.Arrays;

/**
 * Internal position representation by entry and piece squares.
 */
public final class PositionKey implements Copyable, Comparable {
   /**
    * Index of this entry position.
    */
   public int entryIndex;
   /**
    * Order matters: equals and compareTo compare element by element, so {3,5} and {5,3} are
    * different keys.
    */
   public int[] pieceSquares;

   /**
    * Leaves pieceSquares null until it is set, for example through copyTo.
    */
   public PositionKey() {
   }

   PositionKey(int entryIndex, int[] pieceSquares) {
      this.entryIndex = entryIndex;
      this.pieceSquares = pieceSquares;
   }

   @Override
   public final String toString() {
      Encoding enc = NameTable.entries[0][entryIndex];
      StringBuilder sb = new StringBuilder(enc.text());
      // Drops the last character of the entry text, then appends "x" and the square name for each
      // square.
      sb.setLength(sb.length() - 1);
      for (int sq : pieceSquares) {
         sb.append("x");
         sb.append(BoardTables.squareName(sq));
      }
      return sb.toString();
   }

   @Override
   public final int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + Arrays.hashCode(pieceSquares);
      result = prime * result + entryIndex;
      return result;
   }

   @Override
   public final boolean equals(Object obj) {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      if (getClass() != obj.getClass())
         return false;
      PositionKey other = (PositionKey) obj;
      if (!Arrays.equals(pieceSquares, other.pieceSquares))
         return false;
      if (entryIndex != other.entryIndex)
         return false;
      return true;
   }

   @Override
   public final int compareTo(Object o) {
      PositionKey other = (PositionKey) o;
      int entryDiff;
      // Only the sign is returned; for example entries 2 and 7 give -1.
      if ((entryDiff = entryIndex - other.entryIndex) != 0) {
         return entryDiff > 0 ? 1 : -1;
      }
      int lengthDiff;
      // A shorter square array sorts before a longer one with the same entry index.
      if ((lengthDiff = pieceSquares.length - other.pieceSquares.length) != 0) {
         return lengthDiff > 0 ? 1 : -1;
      }
      for (int i = 0; i < pieceSquares.length; i++) {
         int sqsDiff;
         if ((sqsDiff = pieceSquares[i] - other.pieceSquares[i]) != 0) {
            return sqsDiff > 0 ? 1 : -1;
         }
      }
      return 0;
   }

   @Override
   public final void copyTo(Copyable processRefData) {
      PositionKey theRefData = (PositionKey) processRefData;
      theRefData.entryIndex = entryIndex;
      // The array is copied, so later writes to this key's array do not reach the target.
      theRefData.pieceSquares = Arrays.copyOf(pieceSquares, pieceSquares.length);
   }
}
