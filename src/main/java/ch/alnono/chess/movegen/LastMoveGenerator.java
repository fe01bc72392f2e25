package ch.alnono.chess.movegen;

import ch.alnono.commons.Sides;
import ch.alnono.commons.board.Geometry;
import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.fen.FenChars;
import ch.alnono.commons.game.IllegalMoveException;
import ch.alnono.commons.chess.Position;
import ch.alnono.commons.moves2.Move;
import ch.alnono.commons.scoring.Score;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LastMoveGenerator {
   public final Map nextPositions;
   /**
    * Moves found in method computeLastMoves().
    *
    * @see #computeLastMoves(MoveGenerator, Move)
    */
   public List legalMoves;

   /**
    * Computes all last moves a side can do in this position.
    * The moves are sorted by their natural order; a given last move is put first.
    *
    * @param movegen Move generator of the current position.
    * @param moveX Last move entry from a parent
    * @return true iff the king of the side to move is in check.
    */
   public final boolean computeLastMoves(MoveGenerator movegen, Move moveX) {
      // Results from an earlier call are dropped before anything is checked, so an exception also
      // leaves the map empty.
      nextPositions.clear();
      if (movegen.isInCheck()) {
         throw new IllegalMoveException("Wrong king in check");
      }
      if (movegen.inCheck) {
         boolean checkmate = true;
         for (Move move : (List<Move>) movegen.moves) {
            Score nextPosition = applyMove(movegen.game, move);

            // Only moves whose reached position the MoveGenerator reports as legal and not mate are
            // kept as candidate last moves.
            if (new MoveGenerator(nextPosition).isLegalAndNotMate()) {
               nextPositions.put(move, nextPosition);
            }
         }
         if (nextPositions.size() == 0) {
            throw new IllegalMoveException("No last move possible");
         }

         legalMoves = new ArrayList(nextPositions.keySet());
         Collections.sort((List) legalMoves);

         if (moveX != null) {
            // The given move must be one of the candidates; otherwise the call fails instead of
            // inserting an unknown move.
            if (!legalMoves.remove(moveX)) {
               throw new IllegalStateException("Could not find given last move: " + moveX);
            }
            legalMoves.add(0, moveX);
         }
         return checkmate;
      }
      return false;
   }

   /**
    * Returns the position after the move.
    */
   protected static Score applyMove(Score position, Move move) {
      Position notation = position.notation;
      String boardWst = expandDigits(notation.board);

      // From's piece.
      int fromIdx = move.promoting ? 6 : notation.pieceAt[move.to];
      char fromPieceWst = FenChars.pieceChars[move.side][fromIdx];

      int fromSide = Sides.opponent[move.side];
      if (move.enPassant) {
         String newBoardWst = setSquareChar(boardWst, fromPieceWst, move.from);

         // Restore the captured pawn.
         char toPieceWst = FenChars.pieceChars[fromSide][6];
         // The rank of the restored pawn comes from the tables by the opponent side; only the file
         // is taken from move.to.
         int eSq = Geometry.offset34[fromSide];
         int siPiece = BoardTables.sideAPieces[eSq];
         int eSqTo = BoardTables.lineOfSquare[move.to];
         int toSquare = BoardTables.cache[siPiece][eSqTo];
         newBoardWst = setSquareChar(newBoardWst, toPieceWst, toSquare);

         newBoardWst = setSquareChar(newBoardWst, '1', move.to);

         // The captured pawn is put back on the file of the target square, so a board string that
         // was not expanded to one character per square would shift every later index.
         return new Score(compressDigits(newBoardWst), position.halves - 1);
      }
      if (move.castling) {
         int eSqTo = Geometry.offset07[fromSide];
         String rank = expandDigits(boardWst.split("/")[eSqTo]);

         // Restore king and rook on the back rank.
         String rank1;
         // Line 3 of the target square selects the first rank layout; any other target line takes
         // the other layout. Both rebuild exactly eight characters, so the rank can replace the
         // old one directly.
         if (BoardTables.lineOfSquare[move.to] == 3) {
            rank1 = FenChars.pieceChars[move.side][3] + "3" + FenChars.pieceChars[move.side][1] + rank.substring(5);
         } else {
            rank1 = rank.substring(0, 4) + FenChars.pieceChars[move.side][1] + "2" + FenChars.pieceChars[move.side][3];
         }

         String result;
         // Side 0 owns the last rank of the string and side 1 the first, so only that rank is
         // swapped and the other ranks are kept as they are.
         if (move.side == 0) {
            result = boardWst.substring(0, boardWst.lastIndexOf("/") + 1) + rank1;
         } else {
            result = rank1 + boardWst.substring(boardWst.indexOf("/"));
         }
         // Castling, ordinary and en passant moves each go back one half move.
         return new Score(compressDigits(result), position.halves - 1);
      }

      // Move pieces.
      String newBoardWst = setSquareChar(boardWst, fromPieceWst, move.from);

      // Capture piece.
      char capturePiece = move.captured == 0 ? '1' : FenChars.pieceChars[fromSide][move.captured];
      newBoardWst = setSquareChar(newBoardWst, capturePiece, move.to);
      return new Score(compressDigits(newBoardWst), position.halves - 1);
   }

   /**
    * The square s is mapped through squareIndices to a position in the expanded string; s must be
    * in 0..63.
    */
   private static String setSquareChar(String string, char toSet, int s) {
      int idx = squareIndices[s];
      return string.substring(0, idx) + toSet + string.substring(idx + 1);
   }

   /**
    * The board is expanded so that every square is exactly one character; the slashes stay, giving
    * 71 characters, which is the range of squareIndices.
    */
   private static String expandDigits(String string) {
      return string.replace("2", "11").replace("3", "111").replace("4", "1111").replace("5", "11111").replace("6", "111111").replace("7", "1111111").replace("8", "11111111");
   }

   /**
    * Longer runs are replaced first, so eight empty squares become "8" and not "2222".
    */
   private static String compressDigits(String string) {
      return string.replace("11111111", "8").replace("1111111", "7").replace("111111", "6").replace("11111", "5").replace("1111", "4").replace("111", "3").replace("11", "2");
   }

   // Index of each square in the expanded board string.
   private static final int[] squareIndices = new int[] {
         63, 54, 45, 36, 27, 18, 9, 0,
         64, 55, 46, 37, 28, 19, 10, 1,
         65, 56, 47, 38, 29, 20, 11, 2,
         66, 57, 48, 39, 30, 21, 12, 3,
         67, 58, 49, 40, 31, 22, 13, 4,
         68, 59, 50, 41, 32, 23, 14, 5,
         69, 60, 51, 42, 33, 24, 15, 6,
         70, 61, 52, 43, 34, 25, 16, 7
   };

   public LastMoveGenerator() {
      this.nextPositions = new HashMap();
   }
}
