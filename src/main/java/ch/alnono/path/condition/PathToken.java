/*
 * Parses one segment of a path pattern, the text between move symbols, into a kind, piece, square,
 * promotion rank and optional flag. toString writes the same fields back in the same order. A
 * value of -1 for piece or square and 0 for rank mean no constraint.
 */
package ch.alnono.path.condition;

import ch.alnono.commons.Indexes;
import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.symbols.PieceSymbols;
import ch.alnono.commons.paths.NameTable;
import ch.alnono.commons.util.sync.BoardHelper;

final class PathToken
{
  final TokenKind kind;
  final int piece;
  final int square;
  final int rank;
  final boolean optional;

  /**
   * Side is used only to look up names.
   */
  private int side;

  public PathToken(int side, TokenKind kind, String condition)
  {
    this.side = side;
    this.kind = kind;
    // A trailing '<' marks the token optional. The bare "<" constrains nothing else.
    optional = (condition.charAt(condition.length() - 1) == '<');

    if (condition.length() == 1 && optional)
    {
      rank = 0;
      square = -1;
      piece = -1;
      return;
    }

    // p tracks where the parsed piece or square ends, so a following "=" rank can be found.
    int p = 2;

    if (kind == null)
    {
      // Text before the first symbol may only state a rank, such as "=Q".
      if (!condition.startsWith("="))
      {
        throw new RuntimeException("");
      }
      rank = indexOfRank(condition.charAt(1));
      square = -1;
      piece = -1;
      return;
    }
    else if (kind.capturing)
    {
      piece = BoardHelper.squareIndex(Indexes.forSide(this.side), condition);

      // When a piece name parses, p is 3, and an optional "|" adds a two-character square at 4..6.
      if (piece >= 0)
      {
        if (condition.length() > 3 && condition.charAt(3) == '|')
        {
          square = BoardTables.parseSquare(condition.substring(4, 6));
          p = 6;
        }
        else
        {
          square = -1;
          p = 3;
        }
      }
      else
      {
        square = BoardTables.parseSquare(condition.substring(0, 2));
        p = 2;
      }
    }
    else
    {
      square = BoardTables.parseSquare(condition.substring(0, 2));
      piece = -1;
      p = 2;
    }

    // For "e8=Q", the square comes from "e8", p is 2, and rank is indexOfRank('Q').
    if (condition.length() > p + 1 && condition.charAt(p) == '=')
    {
      rank = indexOfRank(condition.charAt(p + 1));
    }
    else
    {
      rank = 0;
    }
  }

  /**
   * Searches letters 2 through 5 only. An unknown letter gives 0, which means no rank.
   */
  private static int indexOfRank(char rank)
  {
    for (int i = 2; i <= 5; i++)
    {
      if (PieceSymbols.letters[i] == rank)
      {
        return i;
      }
    }
    return 0;
  }

  @Override
  public final java.lang.String toString()
  {
    StringBuilder result = new StringBuilder();

    if (kind != null)
    {
      result.append(kind.symbol);
    }

    if (piece >= 0)
    {
      result.append(NameTable.names[Indexes.forSide(side)][piece].text());
      if (square != -1)
      {
        result.append('|');
      }
    }

    if (square != -1)
    {
      result.append(BoardTables.squareName(square));
    }

    if (rank != 0)
    {
      result.append("=").append(PieceSymbols.letters[rank]);
    }

    if (optional)
    {
      result.append('<');
    }

    return result.toString();
  }
}
