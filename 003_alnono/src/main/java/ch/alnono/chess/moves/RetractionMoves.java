/*
 * Finds the moves that could have led to the current position by undoing each one on a text copy
 * of the board's FEN placement. findPreviousMoves retracts every move of the given generator and
 * keeps a move when the board it rebuilds is a stalemate. Those kept fill successors and the
 * sorted moves list. retract edits an expanded FEN in which each square is one character, then
 * compresses it into a Board one ply earlier.
 */
package ch.alnono.chess.moves;

import ch.alnono.commons.Colors;
import ch.alnono.commons.board.Board;
import ch.alnono.commons.chess.PiecePlacement;
import ch.alnono.commons.chess.PositionException;
import ch.alnono.commons.board.Ranks;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.moves2.Move;
import ch.alnono.commons.notation.FenSymbols;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Retraction moves
 */
public final class RetractionMoves {
  // index of each square within the expanded FEN string (rows of 8 plus a slash)
  private static final int[] squareIndex = {
      63, 54, 45, 36, 27, 18, 9, 0,
      64, 55, 46, 37, 28, 19, 10, 1,
      65, 56, 47, 38, 29, 20, 11, 2,
      66, 57, 48, 39, 30, 21, 12, 3,
      67, 58, 49, 40, 31, 22, 13, 4,
      68, 59, 50, 41, 32, 23, 14, 5,
      69, 60, 51, 42, 33, 24, 15, 6,
      70, 61, 52, 43, 34, 25, 16, 7 };

  // Maps each move to the board before it
  public final Map successors = new HashMap<>();
  /**
   * Rebuilt only when findPreviousMoves returns true; when it returns false or throws, any earlier
   * list stays.
   */
  public List moves;

  public final boolean findPreviousMoves(final MoveGenerator generator) {
    successors.clear();

    if (generator.isKingInCheck())
      throw new PositionException("Wrong king in check");

    if (!generator.inCheck)
      return false;

    // retract every move
    for (final Move move : generator.moves) {
      final Board predecessor
        = retract(move, generator.position);

      if (new MoveGenerator(predecessor).isStalemate())
        successors.put(move, predecessor);
    }

    if (successors.size() == 0)
      throw new PositionException("No last move possible");

    moves = new ArrayList<>(successors.keySet());
    // Sorting needs Move to be Comparable; without it the order would follow the HashMap keys,
    // which is unspecified.
    Collections.sort(moves);
    return true;
  }

  private Board retract(final Move move, final Board board) {
    final PiecePlacement placement = board.placement;
    final String fen = expandDigits(placement.fen);
    // For a promotion, piece type 6 is put back instead of the promoted piece on move.to; the en
    // passant branch uses the same index for the captured pawn.
    final int piece = move.promotion ? 6 : placement.pieces[move.to];
    final char symbol = FenSymbols.symbols[move.color][piece];
    final int opponent = Colors.opposite[move.color];

    if (move.enPassant) {
      // put the pawn back and restore the captured pawn
      final String withPawn = replaceDigit(fen, symbol, move.from);
      // The captured pawn goes on move.to's file, on the rank of the opponent's entry in
      // Ranks.rankSquares.
      final int rank = Squares.rank[Ranks.rankSquares[opponent]];
      final int file = Squares.file[move.to];
      final int capturedSquare = Squares.square[rank][file];
      final String withCaptured = replaceDigit(withPawn, FenSymbols.symbols[opponent][6], capturedSquare);
      final String previous = replaceDigit(withCaptured, '1', move.to);
      // En passant goes back one ply, like every other retraction.
      return new Board(compressDigits(previous), board.ply - 1);
    }

    final String previous;
    if (move.castling) {
      // The back row is picked from the split FEN by the mover's row index; it is expanded
      // again so that its substrings count one character per file.
      final String row = expandDigits(fen.split("/")[Ranks.rowIndex[move.color]]);
      final String restoredRow;
      // A king on file 3 gets piece 3, three empties and piece 1 in the first five files;
      // otherwise the last four files become piece 1, two empties and piece 3. The digits keep the
      // row valid FEN even though it is shorter than 8 characters.
      if (Squares.file[move.to] == 3)
        restoredRow = FenSymbols.symbols[move.color][3] + "3" + FenSymbols.symbols[move.color][1]
          + row.substring(5);
      else
        restoredRow = row.substring(0, 4) + FenSymbols.symbols[move.color][1] + "2"
          + FenSymbols.symbols[move.color][3];

      // Color 0's back row is the last FEN row, after the last slash; the other color's is the
      // first.
      if (move.color == 0)
        previous = fen.substring(0, fen.lastIndexOf("/") + 1) + restoredRow;
      else
        previous = restoredRow + fen.substring(fen.indexOf("/"));
    }
    else {
      previous = replaceDigit(replaceDigit(fen, symbol, move.from),
        move.captured == 0 ? '1' : FenSymbols.symbols[opponent][move.captured], move.to);
    }
    return new Board(compressDigits(previous), board.ply - 1);
  }

  private static String replaceDigit(final String fen, final char symbol, final int square) {
    // The FEN must be expanded: square 0 maps to 63 (last row, first column), square 1 to 54, so
    // consecutive squares run along a file.
    final int i = squareIndex[square];
    return fen.substring(0, i) + symbol + fen.substring(i + 1);
  }


  /**
   * "3p4" gives "111p1111"; no replacement creates a digit above 1, so the order is free.
   */
  private static String expandDigits(final String fen) {
    final String f1 = fen.replace("2", "11");
    final String f2 = f1.replace("3", "111");
    final String f3 = f2.replace("4", "1111");
    final String f4 = f3.replace("5", "11111");
    final String f5 = f4.replace("6", "111111");
    final String f6 = f5.replace("7", "1111111");
    return f6.replace("8", "11111111");
  }


  /**
   * Longest runs go first: "111p1111" becomes "111p4", then "3p4"; doing "11" first would turn
   * four into "22".
   */
  private static String compressDigits(final String fen) {
    final String f1 = fen.replace("11111111", "8");
    final String f2 = f1.replace("1111111", "7");
    final String f3 = f2.replace("111111", "6");
    final String f4 = f3.replace("11111", "5");
    final String f5 = f4.replace("1111", "4");
    final String f6 = f5.replace("111", "3");
    return f6.replace("11", "2");
  }
}
