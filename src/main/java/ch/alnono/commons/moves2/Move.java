package ch.alnono.commons.moves2;

import ch.alnono.commons.board.Squares;
import ch.alnono.commons.pieces.Piece;

/**
 * Represents a move: the moving color and piece, its starting and ending squares, the captured
 * piece, the promotion and the en passant and castle flags.
 */
public final class Move implements Comparable
{

  public final int color;
  public final int fromSquare;
  public final int toSquare;
  public final int captured;
  public final boolean promoting;
  public final boolean enPassant;
  public final boolean castle;
  public final int check;
  public final int piece;

  public final int promotion;
  public final int side;
  public final int from;
  public final int to;
  public final boolean castling;

  public Move(int color, int piece, int fromSquare, int toSquare, int captured, boolean promoting,
      boolean enPassant, boolean castle, int check, int promotion)
  {
    this.color = color;
    this.fromSquare = fromSquare;
    this.toSquare = toSquare;
    this.captured = captured;
    this.promoting = promoting;
    this.enPassant = enPassant;
    this.castle = castle;
    this.check = check;
    this.piece = piece;
    this.promotion = promotion;
    this.side = color;
    this.from = fromSquare;
    this.to = toSquare;
    this.castling = castle;
    // A promoting move must name its promotion piece, and only such a move may
    if (promoting == (promotion == 0))
    {
      throw new IllegalArgumentException();
    }
  }

  public String toSan()
  {
    String result = "";
    if (castle)
    {
      // A castle ending on file 3 is written as the long castle (castleNames[4]); any other file
      // is written as the short castle (castleNames[2]).
      if (Squares.fileOf[toSquare] == 3)
      {
        result += MoveTables.castleNames[4];
      } else
      {
        result += MoveTables.castleNames[2];
      }
    } else
    {
      // Non-castle output is piece symbol, from-square, '-' or 'x' plus the captured symbol,
      // to-square, then any promotion, check and en passant suffixes.
      result += Piece.symbols[piece] + Squares.name(fromSquare);
      result += (captured == 0 ? "-" : "x" + Piece.symbols[captured]);
      result += Squares.name(toSquare);
      result += (promotion == 0 ? "" : "=" + Piece.symbols[promotion]);
      // A check value of 0 appends nothing, 1 appends "+", and any other value appends "++".
      result += (check == 0 ? "" : (check == 1 ? "+" : "++"));
      result += (enPassant ? " e.p." : "");
    }
    return result;
  }

  public String describe()
  {
    return toSan();
  }

  public void appendTo(StringBuilder sb)
  {
    sb.append(toSan());
  }

  public String toString()
  {
    String result = "";
    result += (color == 0 ? "w" : "b");
    if (castle)
    {
      if (Squares.fileOf[toSquare] == 3)
      {
        result += MoveTables.castleNames[4];
      } else
      {
        result += MoveTables.castleNames[2];
      }
    } else
    {
      // Unlike toSan, this writes a fixed 'Z' in place of the piece symbol, omits check, and
      // prefixes 'w' or 'b' for the color.
      result += "Z" + Squares.name(fromSquare);
      result += (captured == 0 ? "-" : "x" + Piece.symbols[captured]);
      result += Squares.name(toSquare);
      result += (enPassant ? " e.p." : "");
      result += (promoting ? " promoting" : "");
    }
    return result;
  }

  /**
   * Piece and promotion sort ascending, while from-square, to-square and captured sort descending.
   * Color and check take no part in the ordering.
   */
  public int compareTo(Object o)
  {
    Move other = (Move)o;
    int result = 0;
    // Plain subtraction is used; this stays correct as long as square and piece indices are small
    // non-negative ints.
    result = piece - other.piece;
    if (result != 0)
    {
      return result;
    }
    result = other.fromSquare - fromSquare;
    if (result != 0)
    {
      return result;
    }
    result = other.toSquare - toSquare;
    if (result != 0)
    {
      return result;
    }
    result = other.captured - captured;
    if (result != 0)
    {
      return result;
    }
    result = promotion - other.promotion;
    if (result != 0)
    {
      return result;
    }
    // True > false
    result = Boolean.compare(enPassant, other.enPassant);
    if (result != 0)
    {
      return result;
    }
    result = Boolean.compare(castle, other.castle);
    return result;
  }

  /**
   * Equal when compareTo finds no difference, so a move built elsewhere (a parsed game's last move)
   * finds the generated one in a list or as a map key.
   */
  public boolean equals(Object o)
  {
    return o instanceof Move && compareTo(o) == 0;
  }

  public int hashCode()
  {
    return ((piece * 64 + fromSquare) * 64 + toSquare) * 8 + captured;
  }
}
