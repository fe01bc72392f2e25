/*
 * Builds the text the solver reports: lists of solutions or cooks, a strategy histogram, and a
 * closing summary of result type, active restrictions and solving time. Most methods are static
 * and return a string. formatPawnMoves replays a solution's white and black moves on copies of
 * RuleSet's colour and type arrays, so each move can be written in algebraic notation and
 * disambiguated against the current board. An instance only carries a finished text with score,
 * elapsed time and two counts, and toString returns that text.
 */
package ch.alnono.solver;

import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.board.ColumnNames;
import ch.alnono.commons.moves2.Move;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.commons.pieces.Pieces;
import ch.alnono.commons.rules.RuleSet;
import ch.alnono.commons.scoring.Score;
import ch.alnono.path.BranchLists;
import ch.alnono.chess.notation.SanParser;
import ch.alnono.solver.cache.ResultType;
import ch.alnono.solver.cache.SolverResult;
import ch.alnono.search.strategy.pool.StrategyHistogram;
import ch.alnono.chess.analysis.query.condition.StrategyConditions;
import ch.alnono.plan.tree.moves.NodeMove;
import ch.alnono.chess.board.model.graph.Graph;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

import org.eclipse.scout.rt.platform.holders.LongHolder;
import org.eclipse.scout.rt.platform.util.StringUtility;

public class SolutionReport {

  public final Score solverInfo;
  private long elapsedTime;
  /**
   * Always two entries, because Arrays.copyOf truncates longer input and pads shorter input with
   * zeros.
   */
  public final int[] counts;

  /**
   * Returns null for an empty range [start, end); trimmingOn swaps the header for a separator
   * line.
   */
  public static String formatFoundSolutions(SolverResult result, int start, int end, boolean trimmingOn, boolean showMoves, boolean cookGraph) {

    if (end <= start)
      return null;

    final StringBuilder bs = new StringBuilder();

    if (!trimmingOn)
      bs.append("   Found solutions: \n");
    else
      bs.append("\n   /* ****************************************************************************************** */ \n");

    result.solutions.forEachSolution(start, end, s -> {

      if (cookGraph) {
        Graph stra = s.context;

        bs.append("\nStrategy: ");
        bs.append("\n").append(stra.getRoot().toString());

        bs.append("\n");
        // 2 planes by 16 paths gives 32 builder.addPath lines per solution, with every '*'
        // rewritten to '<.a'.
        for (int whitePlane = 0; whitePlane <= 1; whitePlane++) {
          for (int commonImmutalbePlaneNr = 0; commonImmutalbePlaneNr <= 15; commonImmutalbePlaneNr++) {
            bs.append("\nbuilder.addPath(\"")
                .append(stra.getPath(whitePlane, commonImmutalbePlaneNr).toString().replace("*", "<.a"))
                .append("\");");
          }
        }
        bs.append("\n");
      }

      BranchLists sol = s.solver;

      if (showMoves) { // pretty print moves
        bs.append("\n   ").append(formatPawnMoves(sol)).append("\n");
      } else {
        // The plain form re-indents the multi-line toString by three spaces after each line break.
        bs.append("\n   ").append(sol.toString().replace("\n", "\n   ")).append("\n");
      }
    });

    return bs.toString();
  }

  /**
   * Iterates cooks rather than solutions; each cook may hold several move lists, all of them
   * printed, followed by a separator.
   */
  public static String formatSolutionsList(SolverResult result, int start, int end, boolean trimmingOn, boolean showMoves, boolean cookGraph) {

    if (end <= start)
      return null;

    final StringBuilder bs = new StringBuilder();

    if (!trimmingOn)
      bs.append("   Found solutions: \n");

    result.solutions.forEachCook(start, end, s -> {

      if (cookGraph) {
        // Prints describe with first argument 0 and then 1, each limited to 1000.
        bs.append("\n     Strategy:\n     ")
            .append(s.context.describe(0, 1000))
            .append("\n     ")
            .append(s.context.describe(1, 1000))
            .append("\n");
      }

      List<BranchLists> sol = s.ingredients;

      for (int solIndex = 0; solIndex < sol.size(); solIndex++) {
        if (showMoves) { // pretty print moves
          bs.append("\n   ").append(formatPawnMoves(sol.get(solIndex))).append("\n");
        } else {
          bs.append("\n   ").append(sol.get(solIndex).toString().replace("\n", "\n   ")).append("\n");
        }
      }

      bs.append("\n   /* ****************************************************************************************** */ \n");
    });

    return bs.toString();
  }

  /**
   * Works on copies, so RuleSet's arrays are left unchanged; plane0 holds colours (2 marks a
   * vacated square) and plane1 piece types (0 marks none).
   */
  private static String formatPawnMoves(BranchLists sol) {
    int[] plane0 = Arrays.copyOf(RuleSet.colorAt, 64);
    int[] plane1 = Arrays.copyOf(RuleSet.types, 64);

    StringBuilder bs = new StringBuilder();

    List<ch.alnono.trellis.Move> whiteMoves = sol.getWhiteMoves(), blackMoves = sol.getBlackMoves();

    // Writes one numbered pair per black move, white first; a white move without a reply is added
    // after the loop, e.g. 3 white and 2 black moves give "1.w b 2.w b 3.w".
    for (int moveIndex = 0; moveIndex < blackMoves.size(); moveIndex++) {
      bs.append(moveIndex + 1).append(".");

      ch.alnono.trellis.Move moveW = whiteMoves.get(moveIndex);
      appendMove(bs, moveW, plane0, plane1);
      // The planes are updated only after the move is written, so disambiguation sees the board as
      // it was before this move.
      updateMoveState(moveW, plane0, plane1);
      bs.append(" ");

      ch.alnono.trellis.Move moveB = blackMoves.get(moveIndex);
      appendMove(bs, moveB, plane0, plane1);
      updateMoveState(moveB, plane0, plane1);

      bs.append(" ");
    }

    if (whiteMoves.size() > blackMoves.size()) {
      int nr = whiteMoves.size();

      bs.append(nr).append(".");
      // The trailing white move is written but not replayed, since nothing follows it.
      appendMove(bs, whiteMoves.get(nr - 1), plane0, plane1);
    }

    // trim drops the space appended after the last move.
    return bs.toString().trim();
  }

  private static void appendMove(StringBuilder bs, ch.alnono.trellis.Move m, int[] plane0, int[] plane1) {

    boolean isCastle = false;

    // king moving two files: castling
    if (m.getPieceType() == 1 && m.getFromSquare() - m.getToSquare() == 16) {
      bs.append("O-O-O");
      isCastle = true;
    } else if (m.getPieceType() == 1 && m.getToSquare() - m.getFromSquare() == 16) {
      bs.append("O-O");
      isCastle = true;
    }

    // append source piece, if not castle
    if (!isCastle) {
      // Type 6 gets no letter and shows its from-file only when capturing; other types get their
      // symbol plus whatever SanParser derives from the current planes.
      if (m.getPieceType() == 6) {
        if (m.isCapture())
          bs.append(ColumnNames.names[BoardTables.file[m.getFromSquare()]]);
      } else {
        bs.append(Pieces.symbols[m.getPieceType()]);
        bs.append(SanParser.disambiguate(m, plane0, plane1));
      }

      // append capture
      if (m.isCapture())
        bs.append("x");

      // append target square
      bs.append(BoardTables.squareName(m.getToSquare()));

      // append promotion
      if (m.getPromotion() > 0) {
        bs.append("=");
        bs.append(Pieces.symbols[m.getPromotion()]);
      }
    }

    // append check
    if (m.getChecks() > 0)
      bs.append("+");
  }

  private static void updateMoveState(ch.alnono.trellis.Move m, int[] plane0, int[] plane1) {
    // The mover's colour is read before its from-square is overwritten.
    int color = plane0[m.getFromSquare()];

    // synchronize state array
    plane0[m.getFromSquare()] = 2;
    plane1[m.getFromSquare()] = 0;

    plane0[m.getToSquare()] = color;
    // On promotion the target receives the promoted type, not the moving type.
    plane1[m.getToSquare()] = m.getPromotion() == 0 ? m.getPieceType() : m.getPromotion();

    // en passant
    if (m.isEnPassant()) {
      // The captured pawn stands on the mover's start rank and the target's file: e.g. start rank
      // 4 with target file 3 clears square[4][3].
      int fromRank = BoardTables.rank[m.getFromSquare()];
      int toFile = BoardTables.file[m.getToSquare()];
      int passedPawnCoordinate = BoardTables.square[fromRank][toFile];

      plane0[passedPawnCoordinate] = 2;
      plane1[passedPawnCoordinate] = 0;

    } else if (m.getPieceType() == 1) {
      // castle: queenside
      if (m.getFromSquare() - m.getToSquare() == 16) {

        // Queenside: the rook goes from 32 below the king to 8 below, e.g. with the king on 32 the
        // rook moves from 0 to 24 and is written as type 3.
        int rookFromSquare = m.getFromSquare() - 32;
        int rookToSquare = m.getFromSquare() - 8;

        plane0[rookFromSquare] = 2;
        plane1[rookFromSquare] = 0;

        plane0[rookToSquare] = color;
        plane1[rookToSquare] = 3;
      }
      // castle: kingside
      else if (m.getFromSquare() - m.getToSquare() == -16) {

        // Kingside: the rook goes from 24 above the king to 8 above, e.g. with the king on 32 the
        // rook moves from 56 to 40.
        int rookFromSquare = m.getFromSquare() + 24;
        int rookToSquare = m.getFromSquare() + 8;

        plane0[rookFromSquare] = 2;
        plane1[rookFromSquare] = 0;

        plane0[rookToSquare] = color;
        plane1[rookToSquare] = 3;
      }
    }
  }

  /**
   * Returns null for an empty histogram; otherwise writes one line per pair with its count, then
   * the sum of all counts.
   */
  public static String formatHistogram(Move retracted, StrategyHistogram strategyWatchHist) {

    if (strategyWatchHist.isEmpty())
      return null;

    StringBuilder bs = new StringBuilder();

    if (retracted == null)
      bs.append("\n");

    bs.append("\n\n   Strategy histogram ").append(retracted != null ? "(retracted: " + retracted.describe() + ")" : "(overall)").append(": \n");

    // A holder is used because the lambda cannot assign a local variable.
    LongHolder countTotal = new LongHolder(0);

    strategyWatchHist.forEachCount((mb, cnt) -> {

      bs.append("\n     ");
      // Pads both numbers to two characters, the first on the left and the second on the right,
      // e.g. " 5+3 : 7".
      if (mb.first < 10)
        bs.append(" ");

      bs.append(mb.first).append("+");

      bs.append(mb.second);
      if (mb.second < 10)
        bs.append(" ");

      bs.append(": ").append(cnt);

      countTotal.setValue(countTotal.getValue() + cnt);
    });

    bs.append("\n\n   Strategies total: ").append(countTotal.getValue()).append("\n");

    return bs.toString();
  }

  /**
   * Lists only settings past their neutral values: start numbers above 1, end numbers below
   * Integer.MAX_VALUE, free-move bounds of 0 or more, and conditions that have a root node.
   */
  private static String formatRestrictions(AlnonoParameters p, StrategyConditions conditions) {
    StringBuilder bs = new StringBuilder("\n   Solving was done with the following restrictions: ");

    if (p.startAtStrategyNr > 1)
      bs.append("\n     - startAtStrategyNr: ").append(p.startAtStrategyNr);

    if (p.startAtWhitePawnPartitionMatchingNr > 1)
      bs.append("\n     - startAtWhitePawnPartitionMatchingNr: ").append(p.startAtWhitePawnPartitionMatchingNr);

    if (p.startAtBlackPawnPartitionMatchingNr > 1)
      bs.append("\n     - startAtBlackPawnPartitionMatchingNr: ").append(p.startAtBlackPawnPartitionMatchingNr);

    if (p.endAtWhitePawnPartitionMatchingNr < Integer.MAX_VALUE)
      bs.append("\n     - endAtWhitePawnPartitionMatchingNr: ").append(p.endAtWhitePawnPartitionMatchingNr);

    if (p.endAtBlackPawnPartitionMatchingNr < Integer.MAX_VALUE)
      bs.append("\n     - endAtBlackPawnPartitionMatchingNr: ").append(p.endAtBlackPawnPartitionMatchingNr);

    if (p.minWhiteFreeMovesInclusive >= 0)
      bs.append("\n     - minWhiteFreeMovesInclusive: ").append(p.minWhiteFreeMovesInclusive);

    if (p.minBlackFreeMovesInclusive >= 0)
      bs.append("\n     - minBlackFreeMovesInclusive: ").append(p.minBlackFreeMovesInclusive);

    if (p.minTotalFreeMovesInclusive >= 0)
      bs.append("\n     - minTotalFreeMovesInclusive: ").append(p.minTotalFreeMovesInclusive);

    if (p.maxWhiteFreeMovesInclusive >= 0)
      bs.append("\n     - maxWhiteFreeMovesInclusive: ").append(p.maxWhiteFreeMovesInclusive);

    if (p.maxBlackFreeMovesInclusive >= 0)
      bs.append("\n     - maxBlackFreeMovesInclusive: ").append(p.maxBlackFreeMovesInclusive);

    if (p.maxTotalFreeMovesInclusive >= 0)
      bs.append("\n     - maxTotalFreeMovesInclusive: ").append(p.maxTotalFreeMovesInclusive);

    if (conditions != null && conditions.getRootNode() != null)
      bs.append("\n     - conditions: ").append(conditions);

    return bs.append("\n").toString();
  }

  /**
   * Picks the message by resultType; the Correct and NoSolution texts mention restrictions when
   * any parameter or a conditions root is set. The time line is appended for every result type.
   */
  public static String formatResult(SolverResult result, AlnonoParameters p, StrategyConditions conditions) {

    StringBuilder bs = new StringBuilder();

    if (result.resultType == ResultType.Correct) {
      /*
       * only without restrictions does the number of solutions tell whether the problem is correct
       */
      if (!p.hasRestrictions() && (conditions == null || conditions.getRootNode() == null))
        bs.append("\n   Found ").append(result.solutions.count()).append(" solution").append(result.solutions.count() > 1 ? "s" : "").append(". The problem is correct.");

      else {
        bs.append(formatRestrictions(p, conditions));
        bs.append("\n   Found ").append(result.solutions.count()).append(" solution").append(result.solutions.count() > 1 ? "s" : "").append(" with the given restrictions.");
      }
    } else if (result.resultType == ResultType.Cooked)
      bs.append("\n   The problem is cooked.");

    else if (result.resultType == ResultType.NoSolution) {
      if (p.histogramMode) // nothing is printed in histogram mode
        ;
      else if (p.hasRestrictions() || conditions != null && conditions.getRootNode() != null) {
        bs.append(formatRestrictions(p, conditions));
        bs.append("\n   No solution for the problem was found with the given restrictions.");
      } else
        bs.append("\n   The problem has no solution.");

    } else if (result.resultType == ResultType.Aborted)
      bs.append("\n   Solving aborted.");

    else if (result.resultType == ResultType.Exception) {
      bs.append("\n   Solving ended in an internal failure.");
      // Multi-line messages are indented by one space after each break.
      bs.append(" ").append(result.message.replace("\n", "\n ")).append("\n");
    }

    // The unit word names the largest unit reached: e.g. cost 59.9 gives seconds, 60 gives
    // minutes, 3600 gives hours; the clock text is hh:mm:ss in every case.
    String unit = " seconds";
    if (result.cost >= 3600d)
      unit = " hours";
    else if (result.cost >= 60d)
      unit = " minutes";

    // The cost is truncated and raised to at least 1, so 0.3 shows as 00:00:01.
    int resultTimeSeconds = Math.max(1, (int) result.cost);

    int resultTimeMinutes = resultTimeSeconds / 60;
    int resultTimeHours = resultTimeMinutes / 60;

    // Worked example: 3725 s gives 62 min and 1 h, leaving 5 s and 2 min, which prints "01:02:05
    // hours."
    int secondsForMinutes = resultTimeSeconds - 60 * resultTimeMinutes;
    int minutesForHours = resultTimeMinutes - 60 * resultTimeHours;

    // hh:mm:ss
    bs.append("\n\n   Solving time: ").
        append(
            (resultTimeHours <= 9 ? "0" : "") + resultTimeHours +
                (minutesForHours <= 9 ? ":0" : ":") + minutesForHours +
                (secondsForMinutes <= 9 ? ":0" : ":") + secondsForMinutes).append(unit).append(".\n\n\n");

    return bs.toString();
  }

  public static String stackTraceOf(Throwable t) {
    final StringWriter e = new StringWriter();
    t.printStackTrace(new PrintWriter(e));
    String f = e.toString();
    // Cuts the stack trace text to at most 1500 characters.
    return StringUtility.length(f) > 1500 ? f.substring(0, 1500) : f;
  }

  public SolutionReport(Score solverInfo, long elapsedTime, int[] counts, String text) {

    this.solverInfo = solverInfo;

    this.text = text;
    this.elapsedTime = elapsedTime;

    // Keeps its own two-element copy of counts.
    this.counts = Arrays.copyOf(counts, 2);
  }

  private final String text;

  @Override
  public String toString() {
    return text;
  }
}
