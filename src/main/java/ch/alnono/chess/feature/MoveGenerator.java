/*
 * Proposes FeaturePoint moves for one side from the piece assignments held in PatternGroup tables
 * and the distance tables of an AnalysisFrame. The constructor indexes already-known moves by
 * piece index. Each generator then skips a piece that already has a move or whose bit is set in
 * blockedMask; otherwise it records any move it makes at that index and appends it to the caller's
 * list. Piece index 0 goes through generateCastlingMoves, single pieces through generatePieceMoves
 * and pawn indices 8..15 through generatePawnMoves. The first two may instead set a piece's
 * blocked bit and report it in their int result.
 */
package ch.alnono.chess.feature;

import ch.alnono.analysis.cache.AnalysisFrame;
import ch.alnono.analysis.cache.PieceAttacks;
import ch.alnono.bidding.model.pass.Pass;
import ch.alnono.solver.model.pattern.PatternGroup;
import ch.alnono.commons.Sides;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.chess.StartPosition;
import ch.alnono.commons.pieces.PieceTypes;
import ch.alnono.commons.moves.PieceTable;
import ch.alnono.commons.moves.Symbol;

import java.util.Iterator;
import java.util.List;

public class MoveGenerator {
   /**
    * Each pair is indexed by side and gives one square per side.
    */
   private static int[] rank2Squares = new int[]{8, 15};
   private static int[] rank3Squares = new int[]{16, 23};
   private static int[] rank4Squares = new int[]{24, 31};
   private static int[] rank5Squares = new int[]{32, 39};
   private static int[] rank6Squares = new int[]{40, 47};
   private static int[] rank7Squares = new int[]{48, 55};
   private static int[] rank8Squares = new int[]{56, 63};
   private final int side;
   private final AnalysisFrame board;
   private final PatternGroup[] pieces;
   private FeaturePoint[] movesBySquare;
   /**
    * Bit i stops piece index i from further generation; the generators only ever set bits here.
    */
   private int blockedMask;

   public MoveGenerator(int side, AnalysisFrame board, PatternGroup[] pieces, int blockedMask, List moves) {
      this.side = side;
      this.board = board;
      this.pieces = pieces;
      this.blockedMask = blockedMask;
      // Sixteen slots, one per piece index; a later move for the same index overwrites the earlier
      // one.
      this.movesBySquare = new FeaturePoint[16];
      Iterator iterator = moves.iterator();

      while(iterator.hasNext()) {
         FeaturePoint move;
         this.movesBySquare[(move = (FeaturePoint)iterator.next()).pieceIndex] = move;
      }

   }

   public final int generateCastlingMoves(int level, long occupied, List moves) {
      int result = 0;
      // Runs only at level 0 or 1, and only while index 0 has no move and is not blocked.
      if (level <= 1 && this.movesBySquare[0] == null && (this.blockedMask & 1) == 0) {
         PatternGroup kingTable = this.pieces[0];
         PatternGroup container = kingTable;
         if ((kingTable.assigned & 0x100000000L) != 0L) {
            Pass pass;
            byte position;
            // A negative position yields kingSquare -1 instead of indexing symbols.
            int kingSquare = ((position = (pass = container.entries[0]).positions[0]) < 0 ? -1 : container.symbols[position]);
            short symbol = pass.cardIndices[pass.positions[0]];
            int symbolSquare = PieceTable.pieces[this.side][symbol].square;
            FeaturePoint move = null;
            switch(symbol) {
            case 0:
               // Since && binds tighter than ||, a king on rank6Squares[side] creates the move at
               // level 1 too, while the rank4Squares match needs level 0.
               if (level == 0 && kingSquare == rank4Squares[this.side] || kingSquare == rank6Squares[this.side]) {
                  move = FeaturePoint.create(this.side, 0, symbolSquare, kingSquare);
               } else if (kingSquare == symbolSquare) {
                  if ((occupied & 1L << rank5Squares[this.side]) == 0L) {
                     this.blockedMask |= 1;
                     result = 1;
                  }
               } else if (level == 0 && Math.abs(Squares.file[symbolSquare] - Squares.file[kingSquare]) == Math.abs(Squares.rank[symbolSquare] - Squares.rank[kingSquare])) {
                  move = FeaturePoint.create(this.side, 0, symbolSquare, kingSquare);
               }
               break;
            case 24:
               if (kingSquare == symbolSquare) {
                  // Cases 24 and 25 mirror each other: both start the move from rank5Squares[side]
                  // and end at the king's square, or, when the king sits on rank4 or rank6 at
                  // level 0, at rank3 or rank7 respectively.
                  move = FeaturePoint.create(this.side, 0, rank5Squares[this.side], kingSquare);
               } else if (level == 0 && kingSquare == rank4Squares[this.side]) {
                  move = FeaturePoint.create(this.side, 0, rank5Squares[this.side], rank3Squares[this.side]);
               } else if (level == 0 && kingSquare == rank2Squares[this.side]) {
                  move = FeaturePoint.create(this.side, 0, rank5Squares[this.side], kingSquare);
               }
               break;
            case 25:
               if (kingSquare == symbolSquare) {
                  move = FeaturePoint.create(this.side, 0, rank5Squares[this.side], kingSquare);
               } else if (level == 0 && kingSquare == rank6Squares[this.side]) {
                  move = FeaturePoint.create(this.side, 0, rank5Squares[this.side], rank7Squares[this.side]);
               } else if (level == 0 && kingSquare == rank8Squares[this.side]) {
                  move = FeaturePoint.create(this.side, 0, rank5Squares[this.side], kingSquare);
               }
               break;
            default:
               // Any other king symbol is rejected with an exception rather than ignored.
               throw new IllegalStateException("Unknown king smt: " + symbol);
            }

            if (move != null) {
               this.movesBySquare[0] = move;
               moves.add(move);
            }
         }
      }

      return result;
   }

   public final int generatePieceMoves(int pieceIndex, int level, long occupied, List moves) {
      if (this.movesBySquare[pieceIndex] == null && (this.blockedMask & 1 << pieceIndex) == 0) {
         int result = 0;
         PatternGroup table;
         Pass pass;
         byte position;
         // The table is picked through PARTITION_OF_MAN. The piece needs an assigned position, and
         // both its bit at pieceIndex+16 and its bit at pieceIndex+32 must be set in assigned.
         if ((table = this.pieces[PieceTypes.PARTITION_OF_MAN[this.side][pieceIndex]]).entries.length > 0 && (position = (pass = table.entries[0]).positions[pieceIndex]) >= 0
               && (table.assigned & 1L << pieceIndex + 16) != 0L && (table.assigned & 1L << pieceIndex + 32) != 0L) {
            short symbol = pass.cardIndices[position];
            int startSquare = StartPosition.squareTable[this.side][pieceIndex];
            int square = table.symbols[position];
            int pieceType = Symbol.lengthsA[pieceIndex];
            // Symbols above 15 are resolved to a square through PieceTable; lower ones are
            // compared with the piece's start square.
            if (symbol > 15) {
               if (level == 0) {
                  int symbolSquare = PieceTable.pieces[this.side][symbol].square;
                  // Accepts the move when the symbol square is at most one step from the target,
                  // lies between start and target in the direction of travel (target included),
                  // and start and target share a rank. With start 0, symbol square 3 and target 3,
                  // 0 < 3 <= 3 holds.
                  if (this.board.attacksByType[pieceType].distance[symbolSquare][square] <= 1 && (startSquare < symbolSquare && symbolSquare <= square || startSquare > symbolSquare && symbolSquare >= square)
                        && Squares.rank[startSquare] == Squares.rank[square]) {
                     FeaturePoint move = FeaturePoint.create(this.side, pieceIndex, startSquare, square);
                     this.movesBySquare[pieceIndex] = move;
                     moves.add(move);
                  }
               }
            } else if (startSquare == square && level <= 1) {
               // A piece still on its start square, with that square empty in occupied, gets
               // blocked and reported as 1 << pieceIndex, for example 32 for index 5.
               if ((occupied & 1L << startSquare) == 0L) {
                  this.blockedMask |= 1 << pieceIndex;
                  result = 0 | 1 << pieceIndex;
               }
            } else if (pieceIndex != 6 && pieceIndex != 7 && level == 0 && this.board.attacksByType[pieceType].distance[startSquare][square] == 1) {
               FeaturePoint move = FeaturePoint.create(this.side, pieceIndex, startSquare, square);
               this.movesBySquare[pieceIndex] = move;
               moves.add(move);
            }
         }

         return result;
      }

      return 0;
   }

   public final void generatePawnMoves(int level, int secondLevel, List moves) {
      PieceAttacks pawnAttacks = this.board.attacksByType[6];

      for(int pieceIndex = 8; pieceIndex <= 15; ++pieceIndex) {
         if (this.movesBySquare[pieceIndex] == null && (this.blockedMask & 1 << pieceIndex) == 0) {
            PatternGroup owner = null;
            int tableIndex = 0;

            // keeps a table only if it is the single one that may hold this pawn
            while(tableIndex <= 5) {
               if ((this.pieces[tableIndex].combinedFlags & 1 << pieceIndex) != 0) {
                  if (owner != null) {
                     owner = null;
                     break;
                  }

                  owner = this.pieces[tableIndex];
               }

               ++tableIndex;
            }

            Pass pass;
            byte position;
            // Unlike generatePieceMoves, only the bit at pieceIndex+16 is required here.
            if (owner != null && (position = (pass = owner.entries[0]).positions[pieceIndex]) >= 0 && (owner.assigned & 1L << pieceIndex + 16) != 0L) {
               int square = owner.symbols[position];
               int startSquare = StartPosition.squareTable[this.side][pieceIndex];
               // A pawn is considered only when the table's fpOnly is 5 or its square lies on the
               // side's promotion rank.
               if (owner.fpOnly != 5 && Squares.rank[square] != Sides.promotionRank[this.side]) {
                  continue;
               }

               // Same file with pathCost 0 takes the straight branch and never falls through to
               // the diagonal test.
               if (Squares.file[startSquare] == Squares.file[square] && pawnAttacks.pathCost[startSquare][square] == 0) {
                  // The straight move is skipped only when all three hold: start and target differ
                  // by more than one index, the level is nonzero or the distance exceeds 2, and
                  // either secondLevel exceeds 1 or the target is on the promotion rank at a level
                  // above 1.
                  if (Math.abs(startSquare - square) != 1 && (level != 0 || pawnAttacks.distance[startSquare][square] > 2)
                        && (secondLevel > 1 || Squares.rank[square] == Sides.promotionRank[this.side] && level > 1)) {
                     continue;
                  }

                  FeaturePoint move = FeaturePoint.create(this.side, pieceIndex, startSquare, square);
                  this.movesBySquare[pieceIndex] = move;
                  moves.add(move);
                  continue;
               }

               // A diagonal target is accepted at level 0 or 1, and at higher levels only off the
               // promotion rank.
               if (Math.abs(Squares.file[startSquare] - Squares.file[square]) == Math.abs(Squares.rank[startSquare] - Squares.rank[square]) && (level <= 1 || Squares.rank[square] != Sides.promotionRank[this.side])) {
                  FeaturePoint move = FeaturePoint.create(this.side, pieceIndex, startSquare, square);
                  this.movesBySquare[pieceIndex] = move;
                  moves.add(move);
               }
            }
         }
      }

   }
}
