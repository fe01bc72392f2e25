/*
 * Turns search output into indented text: found solutions, cook strategies, the strategy histogram
 * and the final verdict with solving time. formatSolutions and formatStrategies walk the half-open
 * index range [from, to) of the search stats and return null when it is empty. When a retracted
 * initial move is given, appendStep adds it to each move list before printing. Each list is then
 * rendered either by formatSolution as numbered move pairs or by its own toString.
 * stackTraceToString produces the bounded failure text that SolverThread stores.
 */
package ch.alnono.a.search;

import ch.alnono.a.b.moves.MoveList;
import ch.alnono.a.b.moves.MoveNotation;
import ch.alnono.commons.board.BoardGeometry;
import ch.alnono.commons.board.PieceKind;
import ch.alnono.commons.game.MoveStack;
import ch.alnono.commons.move.Move;
import ch.alnono.solver.cook.stats.StrategyHistogram;
import ch.alnono.solver.search.cook.stats.StrategyKey;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import org.eclipse.scout.rt.platform.holders.LongHolder;
import org.eclipse.scout.rt.platform.util.StringUtility;

/**
 * Internal helper class to format solutions or the whole solving result.
 */
public class SolutionFormatter {
  public boolean verbose;

  public static String formatSolutions(Move initialMove, SearchStats stats, int from, int to, boolean isTest, boolean useSolutionFormatter) {
    if (to <= from) return null;

    StringBuilder sb = new StringBuilder();
    if (!isTest) sb.append("   Found solutions: \n");
    else sb.append("\n   /* ****************************************************************************************** */ \n");

    for (int i = from; i < to; i++) {
      List moves = new ArrayList<>();
      // The moves of slots 0 to to-1 are gathered and slot i is taken, so solutionSlots must hold
      // at least `to` entries.
      for (int j = 0; j < to; j++) moves.add(stats.solutionSlots[j].moves);

      MoveList ml = (MoveList) moves.get(i);
      // appendStep adds to the MoveList held in the stats, so the stored solution itself gains the
      // extra move.
      if (initialMove != null)
        appendStep(ml, initialMove);
      if (useSolutionFormatter)
        sb.append("\n   ").append(formatSolution(ml)).append("\n");
      else
        sb.append("\n   ").append(ml.toString().replace("\n", "\n   ")).append("\n");
    }
    return sb.toString();
  }

  public static String formatStrategies(Move initialMove, SearchStats stats, int from, int to, boolean isTest, boolean useSolutionFormatter, boolean displayEachStrategy) {
    if (to <= from) return null;

    StringBuilder sb = new StringBuilder();
    if (!isTest) sb.append("   Found solutions: \n");

    for (int i = from; i < to; i++) {
      // Entries of cookList in the requested range must be Cook instances, otherwise the cast
      // fails.
      Cook cv = (Cook) stats.cookList.get(i);
      if (displayEachStrategy)
        sb.append("\n     Strategy:\n     ").append(cv.position.format(0, 1000)).append("\n     ").append(cv.position.format(1, 1000)).append("\n");

      for (MoveList ml : cv.moves) {
	    if (initialMove != null) {
          appendStep(ml, initialMove);
	    }
        if (useSolutionFormatter)
          sb.append("\n   ").append(formatSolution(ml)).append("\n");
        else
          sb.append("\n   ").append(ml.toString().replace("\n", "\n   ")).append("\n");
      }
      // A separator line closes every strategy, whether or not its position was displayed.
      sb.append("\n   /* ****************************************************************************************** */ \n");
    }

    return sb.toString();
  }

  private static String formatSolution(MoveList ml) {
    StringBuilder sb = new StringBuilder();

    List white = ml.getWhiteMoves();
    List black = ml.getBlackMoves();
    // Pairs are driven by the black count, so white must have at least as many moves as black.
    for (int i = 0; i < black.size(); i++) {
      sb.append(1 + i).append(".");
      ((MoveNotation) white.get(i)).appendTo(sb);
      sb.append(" ");
      ((MoveNotation) black.get(i)).appendTo(sb);
      sb.append(" ");

    }
    // A trailing white move gets the next number. For example, 3 white and 2 black moves give
    // "1.w1 b1 2.w2 b2 3.w3".
    if (white.size() > black.size()) {
      int i = white.size();
      sb.append(i).append(".");
      sb.append(white.get(i - 1));
    }
    // trim drops the space left after the last pair.
    return sb.toString().trim();
  }

  public static String formatHistogram(Move initialMove, StrategyHistogram strategyHistogram) {
    // Returns null when there is nothing to print, so callers must handle a missing section.
    if (strategyHistogram.isEmpty()) return null;
    StringBuilder sb = new StringBuilder();
    if (initialMove == null) sb.append("\n");
    sb.append("\n\n   Strategy histogram ").append(initialMove != null ? "(retracted: " + initialMove.describe() + ")" : "(overall)").append(": \n");
    // A holder is used because the lambda cannot reassign a local variable while summing the
    // counts.
    LongHolder total = new LongHolder(0L);
    strategyHistogram.forEachPair((BiConsumer<StrategyKey, Long>) (key, value) -> {
      sb.append("\n     ");
      // One-digit numbers are padded (leading for the first, trailing for the second) so entries
      // line up. For example, key (3,12) prints " 3+12: ".
      if (key.first < 10) sb.append(" ");
      sb.append(key.first).append("+");
      sb.append(key.second);
      if (key.second < 10) sb.append(" ");
      sb.append(": ");
      sb.append(value);
      total.setValue(total.getValue() + value);
    });

    sb.append("\n\n   Strategies total: ").append(total.getValue()).append("\n");

    return sb.toString();
  }

  public static String formatResult(SolvingResult sd, boolean isComposition) {
    // Format the result status
    StringBuilder sb = new StringBuilder();
    if (sd.verdict == Verdict.Correct) {
      sb.append("\n   Found " + sd.solutionCount + " solution" + (sd.solutionCount > 1 ? "s" : "")).append(". The problem is correct.");
    } else if (sd.verdict == Verdict.Cooked) {
      sb.append("\n   The problem is cooked.");
    } else if (sd.verdict == Verdict.NoSolution) {
      // A composition with no solution prints no status line, only the solving time.
      if (!isComposition)
        sb.append("\n   The problem has no solution.");
    } else if (sd.verdict == Verdict.Aborted) {
      sb.append("\n   Solving aborted.");
    } else if (sd.verdict == Verdict.Exception) {
      sb.append("\n   Solving ended in an internal failure.");
      sb.append(" ").append(sd.exception.replace("\n", "\n ")).append("\n");
    }

    // Append the solving time
    String timepiece = " seconds";
    // The unit word depends on size, but the clock is always hh:mm:ss. For example, 3725.4 s gives
    // fullSec 3725, sec 5, fullMin 62, min 2, hr 1, so "01:02:05 hours".
    if (sd.solvingTime >= 3600) timepiece = " hours";
    else if (sd.solvingTime >= 60) timepiece = " minutes";

    sb.append("\n\n   Solving time: ");
    // The time is truncated to whole seconds and never shown below one second, so 0.3 s prints
    // "00:00:01 seconds".
    int fullSec = Math.max(1, (int) sd.solvingTime);
    int sec = fullSec % 60;
    int fullMin = fullSec / 60;
    int min = fullMin % 60;
    int hr = fullMin / 60;
    sb.append((hr <= 9 ? "0" : "") + hr + (min <= 9 ? ":0" : ":") + min + (sec <= 9 ? ":0" : ":") + sec)
      .append(timepiece)
      .append(".\n\n\n");

    return sb.toString();
  }

  public static void appendStep(MoveList ml, Move s) {
    // if the initial move is a castling, then output the rook move
    MoveNotation mn;
    // For castling, a rook notation (piece code 6) runs between the squares at ± castlingOffset of
    // the king's target. It is added to the list opposite the one the move itself goes to, before
    // that move is added.
    if (s.castling) {
      int sfrom = s.toSquare + BoardGeometry.castlingOffset[s.side];
      int sto = s.toSquare - BoardGeometry.castlingOffset[s.side];
      mn = new MoveNotation(6, sfrom, sto, false, false, 0, 0);
      if (s.side == 0) ml.getBlackMoves().add(mn);
      else ml.getWhiteMoves().add(mn);
    }
    if (s.enPassant) {
      // The en passant notation is built from the first entry of MoveStack.moves for this side.
      // The other square lies 16 below or above, depending on the direction entry of the from
      // square.
      int sto = MoveStack.moves[s.side][0].toSquare;
      int sfrom = PieceKind.directions[s.fromSquare] == 0 ? sto - 16 : sto + 16;
      mn = new MoveNotation(1, sto, sfrom, false, false, 0, s.promotion);
    } else {
      mn = new MoveNotation(s.piece, s.fromSquare, s.toSquare, s.check != 0, s.castling, s.capture, s.promotion);
    }

    // Side 0 goes to the white list and any other side to the black list.
    if (s.side == 0) ml.getWhiteMoves().add(mn);
    else ml.getBlackMoves().add(mn);
  }

  public static String stackTraceToString(Throwable ee) {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    ee.printStackTrace(pw);
    String ret = sw.toString();
    // The trace is cut to its first 1500 characters, which bounds the failure text kept in
    // results.
    if (StringUtility.length(ret) > 1500) ret = ret.substring(0, 1500);
    return ret;
  }

  public SolutionFormatter(boolean verbose) {
    this.verbose = verbose;
  }
}
