/*
 * Builds the step descriptors for three piece levels at class load and then a 2 by 8 table of
 * Piece objects. Static blocks run in textual order, so the three descriptor arrays are filled
 * before the table refers to them. Level 4 gets bishopMoves, 3 rookMoves and 2 queenMoves; every
 * other level gets an empty array.
 */
package ch.alnono.commons.pieces;

import ch.alnono.commons.board.Squares;
import ch.alnono.commons.indexed.bits.Bitboard;

/**
 * Defines the move descriptors of the sliding pieces and the table of all pieces.
 */
public final class PieceTables
{
   private static MoveDescriptor[] bishopMoves = new MoveDescriptor[4];
   private static MoveDescriptor[] rookMoves = new MoveDescriptor[4];
   private static MoveDescriptor[] queenMoves = new MoveDescriptor[8];
   static
   {
     // Each side filter holds the same value that MoveDescriptor.filterFor returns for that delta,
     // e.g. delta -9 with backwardFilters[9], and every following delta used here is 1, 7, 8 or 9
     // in size, so no filter in nextFilters is null.
     bishopMoves[0] = new MoveDescriptor(-9, new Bitboard(-72340172838076928L), new int[] {-7, 7});
     bishopMoves[1] = new MoveDescriptor(-7, new Bitboard(9187201950435737344L), new int[] {-9, 9});
     bishopMoves[2] = new MoveDescriptor(7, new Bitboard(71775015237779198L), new int[] {-9, 9});
     bishopMoves[3] = new MoveDescriptor(9, new Bitboard(35887507618889599L), new int[] {-7, 7});
     
     rookMoves[0] = new MoveDescriptor(-8, new Bitboard(-256L), new int[] {-1, 1});
     rookMoves[1] = new MoveDescriptor(-1, new Bitboard(Squares.cA), new int[] {-8, 8});
     rookMoves[2] = new MoveDescriptor(1, new Bitboard(Squares.cR), new int[] {-8, 8});
     rookMoves[3] = new MoveDescriptor(8, new Bitboard(0xffffffffffffffL), new int[] {-1, 1});
     
     // The entries for deltas 7 and 9 in either sign list four following deltas, and those for
     // deltas 1 and 8 list two.
     queenMoves[0] = new MoveDescriptor(-9, new Bitboard(-72340172838076928L), new int[] {-8, -7, -1, 7});
     queenMoves[1] = new MoveDescriptor(-8, new Bitboard(-256L), new int[] {-7, -9});
     queenMoves[2] = new MoveDescriptor(-7, new Bitboard(9187201950435737344L), new int[] {-9, -8, 1, 9});
     queenMoves[3] = new MoveDescriptor(-1, new Bitboard(Squares.cA), new int[] {-9, 7});
     queenMoves[4] = new MoveDescriptor(1, new Bitboard(Squares.cR), new int[] {-7, 9});
     queenMoves[5] = new MoveDescriptor(7, new Bitboard(71775015237779198L), new int[] {-9, -1, 8, 9});
     queenMoves[6] = new MoveDescriptor(8,  new Bitboard(0xffffffffffffffL), new int[] {7, 9});
     queenMoves[7] = new MoveDescriptor(9, new Bitboard(35887507618889599L), new int[] {-7, 1, 7, 8});
   }

  public static final Piece[][] pieces; // Indexed by color, then level
  static
  {
    pieces = new Piece[2][8];
    // A single empty array is shared by all levels other than 2, 3 and 4, so moves is never null.
    final MoveDescriptor[] nullMD = new MoveDescriptor[0];
    for (int c = 0; c <= 1; c++)
    {
      for (int l = 0; l <= 7; l++)
      {
        MoveDescriptor[] moves = nullMD;
        if (l == 4)
        {
          moves = bishopMoves;
        }
        else
        {
          if (l == 3)
          {
            moves = rookMoves;
          }
          else
          {
            if (l == 2)
            {
              moves = queenMoves;
            }
          }
        }
        // Both colors receive the same descriptor array objects, so changing one array affects the
        // pieces of both colors.
        pieces[c][l] = new Piece(c, l, moves);
      }
    }
  }
}
