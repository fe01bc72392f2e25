/*
 * Holds six integers as a value key, which are copied field by field and used in sorting and in
 * hash-based lookups.
 */
package ch.alnono.b.c.b.a.position;

import ch.alnono.commons.bits.BitBoards;
import ch.alnono.commons.collections.Item;
import ch.alnono.commons.squares.Tables;

public class PositionKey implements Item, Comparable
{
  public int type;
  public int row;
  public int pieceSquare;
  public int toSquare;
  public int file;
  public int rank;
  
  @Override
  public String toString()
  {
    final StringBuilder bld = new StringBuilder();
    // Only the four square fields are printed, in the order pieceSquare, rank, toSquare, file;
    // type and row are left out.
    bld.append("PO");
    
    {
      bld.append ("[" + Tables.squareName(pieceSquare)  + "-");
      bld.append (Tables.squareName(rank) + "-");
      bld.append (Tables.squareName(toSquare) + "-");
      bld.append (Tables.squareName(file) + "]");
    }
    return bld.toString();
  }
  
  @Override
  public int hashCode()
  {
    // All six fields feed the hash, matching the fields compared in equals.
    final int prime = 31;
    int result = 1;
    result = prime * result + pieceSquare;
    result = prime * result + file;
    result = prime * result + rank;
    result = prime * result + row;
    result = prime * result + toSquare;
    result = prime * result + type;
    return result;
  }
  
  @Override
  public boolean equals(Object other)
  {
    if (this == other)
      return true;
    if (other == null)
      return false;
    // The exact class is required, so an instance of a subclass never equals a plain PositionKey.
    if (getClass () != other.getClass ())
      return false;
    final PositionKey position = (PositionKey)other;
    if (pieceSquare != position.pieceSquare)
      return false;
    if (file != position.file)
      return false;
    if (rank != position.rank)
      return false;
    if (row != position.row)
      return false;
    if (toSquare != position.toSquare)
      return false;
    if (type != position.type)
      return false;
    return true;
  }
  
  @Override
  public int compareTo (Object other)
  {
    final PositionKey s = this;
    final PositionKey that = (PositionKey)other;
    {
      int diff;
      
      // The sign of the first non-zero difference decides the order, taken by type, then row,
      // pieceSquare, file, toSquare and rank.
      if ((diff = s.type - that.type) != 0)
        return diff;
      if ((diff = s.row - that.row) != 0)
        return diff;
      if ((diff = s.pieceSquare - that.pieceSquare) != 0)
        return diff;
      if ((diff = s.file - that.file) != 0)
        return diff;
      if ((diff = s.toSquare - that.toSquare) != 0)
        return diff;
      if ((diff = s.rank - that.rank) != 0)
        return diff;
      
      return 0;
    }
  }
  
  @Override
  public final void copyTo (Item other)
  {
    final PositionKey s = this;
    final PositionKey r = (PositionKey)other;
    {
      // This validity check over the four square fields runs only with assertions enabled.
      assert BitBoards.valid[s.pieceSquare][s.rank][s.toSquare][s.file];
      r.type = s.type;
      r.row = s.row;
      r.pieceSquare = s.pieceSquare;
      r.toSquare = s.toSquare;
      r.file = s.file;
      r.rank = s.rank;
    }
  }
}
