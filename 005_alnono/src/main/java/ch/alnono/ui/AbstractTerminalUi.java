/*
 * Runs a full-screen Lanterna terminal session: it loads a position from the input file, runs one
 * search per starting position and paints progress, statistics and results, while a subclass
 * performs the actual search. run is the entry point; it loads the problem, draws the board and
 * may expand the position into one search per retracted move. For each search it calls solve,
 * which creates the shared Solver and hands control to the abstract reset, search and result
 * hooks. Results from successive runs accumulate in lastResult, which both the solution counter
 * and the final verdict line read. Every painter writes padded strings at fixed rows and columns,
 * so newer, shorter text overwrites older text without a full clear.
 */
package ch.alnono.ui;

import ch.alnono.solver.core.RetractionAnalyzer;
import ch.alnono.solver.core.RetractionTracker;
import ch.alnono.solver.core.MoveNode;
import ch.alnono.solver.core.Solver;
import ch.alnono.solver.cook.SearchStatistics;
import ch.alnono.solver.cook.SolverLogger;
import ch.alnono.solver.cook.stats.StrategyHistogram;
import ch.alnono.a.search.Cook;
import ch.alnono.a.search.FileLogger;
import ch.alnono.a.search.Solution;
import ch.alnono.a.search.SolvingResult;
import ch.alnono.a.search.SolutionFormatter;
import ch.alnono.a.search.Verdict;
import ch.alnono.a.search.ParameterLoader;
import ch.alnono.a.search.SearchResult;
import ch.alnono.a.b.moves.MoveList;
import ch.alnono.solver.board.moves.Placement;
import ch.alnono.play.search.StrategyTable;
import ch.alnono.play.search.PieceState;
import ch.alnono.play.tree.node.step.MoveStep;
import ch.alnono.play.tree.node.position.PositionHistory;
import ch.alnono.play.tree.build.state.cell.CellState;
import ch.alnono.commons.board.PieceKind;
import ch.alnono.commons.piece.Tables;
import ch.alnono.commons.piece.TableGrid;
import ch.alnono.commons.move.Move;
import ch.alnono.commons.error.InvalidStrategyException;
import ch.alnono.commons.evaluation.Evaluation;
import ch.alnono.commons.log.DebugPrinter;
import ch.alnono.commons.util.ListNode;
import ch.alnono.commons.util.NodeRange;
import ch.alnono.commons.text.Symbols;
import ch.alnono.commons.SideIndex;
import ch.alnono.commons.parameter.AlnonoParameters;

import com.googlecode.lanterna.SGR;
import com.googlecode.lanterna.TextCharacter;
import com.googlecode.lanterna.TextColor;
import com.googlecode.lanterna.graphics.TextGraphics;
import com.googlecode.lanterna.input.KeyStroke;
import com.googlecode.lanterna.input.KeyType;
import com.googlecode.lanterna.screen.TerminalScreen;
import com.googlecode.lanterna.terminal.DefaultTerminalFactory;
import com.googlecode.lanterna.terminal.Terminal;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

import org.eclipse.scout.rt.platform.util.CollectionUtility;
import org.eclipse.scout.rt.platform.util.IOUtility;
import org.eclipse.scout.rt.platform.util.StringUtility;
import org.eclipse.scout.rt.platform.util.date.DateUtility;

/**
 * Terminal UI
 */
public abstract class AbstractTerminalUi {
  /**
   * Lookup table where entry n holds exactly n blanks, used for all padding. columnCount caps
   * widths at 199, so spaces[width] stays in range.
   */
  protected static final String[] spaces = new String[200];
  /**
   * Square background colours used by drawBoard; squares with even x + y get the light colour.
   */
  private static TextColor darkSquare = TextColor.Factory.fromString("#A76B50");
  private static TextColor lightSquare = TextColor.Factory.fromString("#CCCCCC");
  private static TextColor whitePieceColor = TextColor.Factory.fromString("#FFFFFF");
  private static TextColor blackPieceColor = TextColor.Factory.fromString("#424242");
  private static TextColor boardTextColor = TextColor.Factory.fromString("#FFFFFF");
  protected static final TextColor titleColor = TextColor.Factory.fromString("#9D6C82");
  private static TextColor clockColor = TextColor.Factory.fromString("#9D6C82");
  private static TextColor whiteNameColor = TextColor.Factory.fromString("#8BB6AF");
  private static TextColor blackNameColor = whiteNameColor;
  protected static final TextColor dimColor = TextColor.Factory.fromString("#5B867F");
  private static TextColor retractionColor = dimColor;
  private static TextColor solutionCountColor = TextColor.Factory.fromString("#BAD5CE");
  private static TextColor doneColor = TextColor.Factory.fromString("#8888E1");
  private static TextColor errorColor = TextColor.Factory.fromString("#CD7574");
  private static TextColor noSolutionColor = TextColor.Factory.fromString("#CD7574");
  private static TextColor exceptionColor = TextColor.Factory.fromString("#CD7574");
  private static TextColor abortedColor = TextColor.Factory.fromString("#CD7574");
  private static TextColor highlightColor = TextColor.Factory.fromString("#D0C0FF");
  private static TextColor whiteTextColor = TextColor.Factory.fromString("#FFFFFF");
  private static TextColor statsColor = TextColor.Factory.fromString("#DDACC2");
  private static TextColor labelColor = TextColor.Factory.fromString("#FFFFFF");
  private static TextColor valueColor = TextColor.Factory.fromString("#9AC5BE");
  private static TextColor materialColor = TextColor.Factory.fromString("#FFFFFF");
  private static TextColor commentColor = TextColor.Factory.fromString("#9D6C82");
  protected final AlnonoParameters parameters;
  /**
   * Receives every log call; it is created from the output file name and the parallel flag.
   */
  private FileLogger output;
  /**
   * Running number given to each printed strategy dump. It is kept across reportMoves calls, so
   * numbering continues over the whole session.
   */
  private long strategyCount;
  /**
   * Sixteen pre-formatted cells, each at most 7 characters, filled by drawSearchTree from the top
   * histogram pairs. Slot i is painted beside row i of the side-1 table.
   */
  private final String[] historyLines;
  /**
   * Current solver, replaced on each solve call; volatile so that writes are visible to any thread
   * reading it. drawMoveLine and the final summary read its two move lists.
   */
  protected volatile Solver solver;
  private volatile RetractionAnalyzer retractionAnalysis;
  private volatile RetractionTracker retractionTracker;
  /**
   * Index in retractionTracker.moves of the retraction being searched. The value -1 means none,
   * and then drawBoard shows the clock placeholder instead of the retraction line.
   */
  private volatile int retractionIndex;
  /**
   * Set in run once the retraction analysis reports the position as retractable.
   */
  protected volatile boolean retracting;
  private DebugPrinter logger;
  /**
   * Merged result of all finished solve runs so far; null until the first run returns a result.
   */
  private SolvingResult lastResult;

  static {
    // Each entry is built from the previous one plus a blank, so spaces[3] is three blanks and
    // spaces[199] is 199.
    spaces[0] = "";
    for (int i = 1; i < spaces.length; i++) {
      spaces[i] = spaces[i - 1] + " ";
    }
  }

  /**
   * Stores the parameters and creates the output logger and the debug printer; no terminal is
   * opened until run.
   */
  public AbstractTerminalUi(AlnonoParameters parameters) {
    this.parameters = parameters;
    output = new FileLogger(parameters.outputFileName, parameters.parallelize);
    historyLines = new String[16];
    logger = new DebugPrinter(parameters);
    // Starts outside retraction mode, so the first board drawing shows the clock field.
    retractionIndex = -1;
  }

  /**
   * Terminal width capped at 199, the longest entry in spaces, so spaces[columnCount(screen)]
   * never indexes past the table.
   */
  protected static int columnCount(TerminalScreen screen) {
    return Math.min(199, screen.getTerminalSize().getColumns());
  }

  /**
   * Paints the 8x8 board in the top-left corner, three character cells per square, plus a status
   * block at column 25 showing either the retraction line or a clock placeholder. Screen row y
   * shows board rank 7 - y, so rank 7 is on top. It ends by blanking rows 8 to 23, the band later
   * used by the table and solution list.
   */
  private void drawBoard(TerminalScreen screen, Evaluation position) {
    // Background-only cells indexed by side and square colour; they form the left third of
    // occupied squares.
    TextCharacter[][] t = new TextCharacter[2][2];
    t[0][0] = TextCharacter.fromCharacter(' ', null, lightSquare)[0];
    t[0][1] = TextCharacter.fromCharacter(' ', null, darkSquare)[0];
    t[1][0] = TextCharacter.fromCharacter(' ', null, lightSquare)[0];
    t[1][1] = TextCharacter.fromCharacter(' ', null, darkSquare)[0];
    TextCharacter ls = TextCharacter.fromCharacter(' ', null, lightSquare)[0];
    TextCharacter ds = TextCharacter.fromCharacter(' ', null, darkSquare)[0];

    for (int x = 0; x <= 7; x++) {
      for (int y = 0; y <= 7; y++) {
        // Maps screen column x and flipped row 7 - y to a cell index. It then reads that cell's
        // piece index, where 0 means empty, and the owning side, which selects the row in
        // Symbols.CHARS.
        int cell = PieceKind.SQUARE_INDEX[7 - y][x],
            pieceIndex = position.position.pieceIndex[cell],
            side = position.position.kindIndex[cell];
        char c = ' ';
        if (pieceIndex != 0) {
          c = Symbols.CHARS[side][pieceIndex];
        }

        // Even x + y gives a light square: x 0, y 0 is light and x 1, y 0 is dark. Each square
        // writes left, centre and right cells, with the piece symbol bold in the centre in white
        // or black piece colour.
        if ((x + y) % 2 == 0) {
          TextCharacter left = pieceIndex == 0 ? ls : t[side][0],
              center =
                  pieceIndex == 0
                      ? ls
                      : TextCharacter.fromCharacter(
                              c, side == 0 ? whitePieceColor : blackPieceColor, lightSquare,
                              SGR.BOLD)[
                          0];
          screen.setCharacter(x * 3, y, left);
          screen.setCharacter(x * 3 + 1, y, center);
          screen.setCharacter(x * 3 + 2, y, ls);
        } else {
          TextCharacter left = pieceIndex == 0 ? ds : t[side][1],
              center =
                  pieceIndex == 0
                      ? ds
                      : TextCharacter.fromCharacter(
                              c, side == 0 ? whitePieceColor : blackPieceColor, darkSquare,
                              SGR.BOLD)[
                          0];
          screen.setCharacter(x * 3, y, left);
          screen.setCharacter(x * 3 + 1, y, center);
          screen.setCharacter(x * 3 + 2, y, ds);
        }
      }
    }

    TextGraphics text = screen.newTextGraphics();
    text.setForegroundColor(boardTextColor);
    // Row 0 of the status block shows the two player counts joined by '+'.
    text.putString(
        25,
        0,
        position.position.playerCounts[0] + "+" + position.position.playerCounts[1],
        SGR.BOLD);
    // Move number from half moves: 7 half moves give 7 / 2 = 3 with an odd remainder, printed
    // "3.5"; 8 give "4.0".
    text.putString(
        25,
        1,
        (position.halfMoves / 2) + ((position.halfMoves % 2) == 1 ? ".5" : ".0"),
        SGR.BOLD);

    // During retraction runs, names the retracted move and its 1-based position among all tracked
    // retractions, e.g. "(2/5)". The line is padded to 30 columns so a shorter name erases a
    // longer earlier one.
    if (retractionIndex >= 0) {
      String s =
          "Retract: "
              + retractionTracker.moves.get(retractionIndex).name()
              + " ("
              + (retractionIndex + 1)
              + "/"
              + retractionTracker.moves.size()
              + ")";
      text.setForegroundColor(retractionColor);
      text.putString(25, 5, s + spaces[30 - s.length()], SGR.BOLD);
    } else {
      text.setForegroundColor(clockColor);
      // Placeholder in the spot where drawClock later writes the elapsed time, right-aligned one
      // column from the edge.
      text.putString(columnCount(screen) - 9, 1, "00:00:00", SGR.BOLD);
    }

    clearBoardArea(screen);
  }

  /**
   * Writes the white and black move names with their 1-based index in the solver's lists on rows 3
   * and 4 at column 25. Each is clipped and padded to 38 columns so leftovers from a longer
   * previous name are erased.
   */
  private void drawPlayerNames(
      TerminalScreen screen,
      MoveNode whiteMove,
      MoveNode blackMove,
      int whiteIndex,
      int whiteCount,
      int blackIndex,
      int blackCount) {
    TextGraphics text = screen.newTextGraphics();
    text.setForegroundColor(whiteNameColor);
    String s = clip(whiteMove.name() + " (" + (whiteIndex + 1) + "/" + whiteCount + ")", 38);
    text.putString(25, 3, s + spaces[38 - s.length()], SGR.BOLD);
    text.setForegroundColor(blackNameColor);
    s = clip(blackMove.name() + " (" + (blackIndex + 1) + "/" + blackCount + ")", 38);
    text.putString(
        25, 4, s + spaces[38 - s.length()], SGR.BOLD);
  }

  /**
   * Shows the move pair held in result.solutions. moveLine is a two-slot cache owned by the caller
   * that remembers the pair last drawn. The rows are repainted only when force is set or either
   * reference differs, which avoids rewriting identical text on every refresh.
   */
  protected final void drawMoveLine(
      TerminalScreen screen, SearchResult result, MoveNode[] moveLine, boolean force) {
    // Without a solutions array, both name rows are blanked and the cache is left as it was.
    if (result.solutions == null) {
      TextGraphics text = screen.newTextGraphics();
      text.putString(25, 3, spaces[38], SGR.BOLD);
      text.putString(25, 4, spaces[38], SGR.BOLD);
      return;
    }

    MoveNode whiteMove = result.solutions[0], blackMove = result.solutions[1];

    if (solver != null
        && whiteMove != null
        && blackMove != null
        && (force || whiteMove != moveLine[0] || blackMove != moveLine[1])) {
      moveLine[0] = whiteMove;
      moveLine[1] = blackMove;

      // Indices are found by reference comparison while walking the solver's lists, so the shown
      // position is that of the identical object, not of an equal one.
      List<MoveNode> whiteMoves = solver.sides[0].moves, blackMoves = solver.sides[1].moves;

      int whiteIndex = 0;
      while (whiteIndex < whiteMoves.size() && whiteMoves.get(whiteIndex) != whiteMove) {
        whiteIndex++;
      }

      int blackIndex = 0;
      while (blackIndex < blackMoves.size() && blackMoves.get(blackIndex) != blackMove) {
        blackIndex++;
      }

      drawPlayerNames(
          screen, whiteMove, blackMove,
          whiteIndex, whiteMoves.size(), blackIndex, blackMoves.size());
    }
  }

  /**
   * Shows time elapsed since fromTimeNano as HH:MM:SS, right-aligned on row 1 where drawBoard left
   * the placeholder.
   */
  protected final void drawClock(TerminalScreen screen, long fromTimeNano) {
    TextGraphics text = screen.newTextGraphics();
    text.setForegroundColor(clockColor);

    int seconds = (int) ((System.nanoTime() - fromTimeNano) / 1_000_000_000L);
    // Hours and minutes start as totals and are then reduced. 3725 seconds give hours 1 and
    // minutes 62; then seconds become 3725 - 3720 = 5 and minutes 62 - 60 = 2, printed "01:02:05".
    int hours = seconds / 60 / 60;
    int minutes = seconds / 60;
    seconds -= minutes * 60;
    minutes -= hours * 60;

    String time =
        (hours <= 9 ? "0" : "")
            + hours
            + (minutes <= 9 ? ":0" : ":")
            + minutes
            + (seconds <= 9 ? ":0" : ":")
            + seconds;

    text.putString(columnCount(screen) - time.length() - 1, 1, time, SGR.BOLD);
  }

  /**
   * Lays out histogram pairs as a grid of up to four 20-column blocks, each 14 rows deep from
   * screen row 9. It runs only when forced or when the histogram is flagged as changed. The two
   * SolverLogger objects act as mutable counters inside the lambda for the current row and block.
   */
  protected static void drawStrategyGrid(TerminalScreen screen, SearchResult result, boolean force) {
    if (force || result.stats.histogram.changed) {
      TextGraphics text = screen.newTextGraphics();
      StringBuilder sb =
          new StringBuilder(30)
              .append(" "), s = new StringBuilder(30);
      SolverLogger rowCount = new SolverLogger(), dimension = new SolverLogger();

      result.stats.histogram.forEachPair(
          (p, v) -> {
            // Clearing the flag inside the callback means the grid is not redrawn on the next call
            // unless the histogram changes again. An empty histogram never enters the callback, so
            // its flag stays as it was.
            result.stats.histogram.changed = false;
            // Builds a label such as "  3+12: ", with a leading blank and the first number
            // right-aligned to two digits. The value is padded so label plus value fill exactly 20
            // columns: an 8-character label and value "57" get 10 blanks.
            if (p.first < 10) sb.append(" ");
            sb.append(p.first)
                .append('+')
                .append(p.second);
            if (p.second < 10) sb.append(" ");
            sb.append(": ");
            s.append(v);
            s.append(spaces[20 - sb.length() - s.length()]);

            // Pairs beyond the fourth block, that is after 56 entries, are not drawn, but the
            // builders are still reset for the next pair.
            if (dimension.count <= 3) {
              text.setForegroundColor(highlightColor);
              text.putString(
                  dimension.count * 20,
                  9 + rowCount.count,
                  sb.toString(),
                  SGR.BOLD);
              text.setForegroundColor(whiteTextColor);
              text.putString(
                  dimension.count * 20 + sb.length(),
                  9 + rowCount.count,
                  s.toString(),
                  SGR.BOLD);
              if (++rowCount.count == 14) {
                rowCount.count = 0;
                dimension.count++;
              }
            }
            // Keeps only the leading blank for the next label.
            sb.setLength(1);
            s.setLength(0);
          });
      // Blanks every cell after the last one written, from the current row of the current block
      // through block 3, so entries that have disappeared are wiped.
      for (int x = dimension.count; x <= 3; x++) {
        for (int y = x == dimension.count ? rowCount.count : 0; y < 14; y++) {
          text.putString(
              x * 20, 9 + y, spaces[20], SGR.BOLD);
        }
      }
    }
  }

  /**
   * Shows the evaluation's a and b values in millions on row 5, right-aligned. The 15 leading
   * blanks overwrite the tail of any longer earlier text. Nothing is drawn when the result has no
   * evaluation.
   */
  protected final void drawMoveCount(TerminalScreen screen, SearchResult result) {
    if (result.evaluation != null) {
      int maxWidth = columnCount(screen);
      TextGraphics text = screen.newTextGraphics();
      text.setForegroundColor(statsColor);
      StringBuilder s = new StringBuilder(spaces[15]);
      s.append(result.evaluation.a() / 1_000_000L).append("m/");
      s.append(result.evaluation.b() / 1_000_000L).append("m");
      text.putString(maxWidth - s.length() - 1, 5, s.toString(), SGR.BOLD);
    }
  }

  /**
   * Lists found solutions from row 9 down. Solutions sharing the same PositionHistory reference
   * are grouped under one header showing both sides' history, then each solution's move text
   * follows line by line. Rows 4 (right part), 7 and 8 are cleared first, and every line is padded
   * to the width so older content is erased.
   */
  protected final void drawMoveList(TerminalScreen screen, SearchResult result) {
    TextGraphics text = screen.newTextGraphics();
    text.setForegroundColor(clockColor);

    int maxWidth = columnCount(screen);
    text.putString(maxWidth - 30, 4, spaces[30]);

    maxWidth = Math.min(199, maxWidth);
    text.putString(25, 7, spaces[10], SGR.BOLD);
    text.putString(0, 8, spaces[maxWidth], SGR.BOLD);
    PositionHistory last = null;
    int maxY = screen.getTerminalSize().getRows();
    int y = 9;

    int solutionCount = result.stats.solutionCount();
    for (int i = 0; i < solutionCount; i++) {
      Solution solution = result.stats.solutions[i];
      // Keeps the bottom rows free: once y passes maxY - 3, a " ..." marker replaces the rest of
      // the list.
      if (y > maxY - 3) {
        String s = " ...";
        text.putString(0, y++, s + spaces[maxWidth - s.length()], SGR.BOLD);
        break;
      }

      // A header is printed only when the position reference changes, so consecutive solutions
      // from one position share it.
      if (solution.position != last) {
        last = solution.position;
        text.setForegroundColor(labelColor);

        for (int side = 0; side <= 1; side++) {
          // History is wrapped to width minus 6. The first line gets a " w: " or " b: " prefix and
          // continuation lines a four-blank indent, which keeps every line within the width.
          List<String> lines = last.formatHistory(side, maxWidth - 6);
          for (int j = 0; j < lines.size(); j++) {
            String s = lines.get(j);
            if (j == 0) {
              s = " " + (side == 0 ? "w: " : "b: ") + s;
            } else {
              s = spaces[4] + s;
            }
            text.putString(0, y++, s + spaces[maxWidth - s.length()], SGR.BOLD);
          }
        }
        text.putString(0, y++, spaces[maxWidth], SGR.BOLD);
      }

      text.setForegroundColor(commentColor);
      String[] lines = solution.move.toString().split("\n");
      for (int i2 = 0; i2 < lines.length; i2++) {
        String s = lines[i2];
        text.putString(1, y++, s + spaces[maxWidth - s.length()], SGR.BOLD);
        // When the text reaches the second-last row, " ..." is written at row y and the inner loop
        // stops. y then exceeds maxY - 3, so the next solution ends the list at the check above.
        if (y >= maxY - 1) {
          text.putString(1, y, " ..." + spaces[maxWidth - 4], SGR.BOLD);
          break;
        }
      }
    }

    // Blanks every remaining row down to the bottom of the screen.
    while (y < maxY) {
      text.putString(0, y++, spaces[maxWidth], SGR.BOLD);
    }
  }

  /**
   * Draws the statistics line and refreshes the cached histogram cells when needed. It then
   * renders the strategy table: the current pair on row 7, and 16 rows per side from screen row 8,
   * side 0 at column 0 and side 1 at column 37. Histogram cells appear at column 72 beside the
   * side-1 rows.
   */
  protected final void drawSearchTree(
      TerminalScreen screen, SearchResult result, boolean redraw) {
    StrategyTable table = result.position;
    drawStatistics(screen, result);

    int maxWidth = columnCount(screen);
    TextGraphics text = screen.newTextGraphics();
    StringBuilder builder = new StringBuilder(100);
    text.setForegroundColor(labelColor);

    if (result.stats.histogram.changed || redraw) {
      StringBuilder builder2 = new StringBuilder(15).append(" ");
      result.stats.histogram.changed = false;
      SolverLogger rowCount = new SolverLogger();

      // Each top pair fills two consecutive slots. One holds the label, e.g. " 3+12"; the other
      // holds the count abbreviated to k, m or g, so 2_500_000 becomes " 2m". Both are
      // right-aligned to 7 columns.
      result.stats.histogram.forEachTopPair(
          (p, v) -> {
            if (p.first < 10) builder2.append(" ");
            builder2.append(p.first)
                .append('+')
                .append(p.second);
            historyLines[rowCount.count++] = spaces[7 - builder2.length()] + builder2;
            builder2.setLength(1);
            long v2 = v;
            if (v2 < 1_000L) {
              builder2.append(v2);
            } else if (v2 < 1_000_000L) {
              builder2.append(v2 / 1_000).append("k");
            } else if (v2 < 1_000_000_000L) {
              builder2.append(v2 / 1_000_000).append("m");
            } else {
              builder2.append(v2 / 1_000_000_000).append("g");
            }
            historyLines[rowCount.count++] = spaces[7 - builder2.length()] + builder2;
            builder2.setLength(1);
          });
    }

    // The table is read while holding its monitor, so code that synchronizes on the same object
    // can't change it while a row is being formatted.
    synchronized (result.position) {
      // Integer.MIN_VALUE in current[0] marks that no pair is active; the table area is then
      // cleared, but only on a forced redraw.
      if (table.current[0] != Integer.MIN_VALUE) {
        String current = table.current[0] + "+" + table.current[1] + spaces[2];
        TextColor color = text.getForegroundColor();
        text.setForegroundColor(highlightColor);
        text.putString(25, 7, current, SGR.BOLD);
        text.setForegroundColor(color);

        for (int side = 0; side <= 1; side++) {
          TextColor moveColor = highlightColor;

          for (int row = 0; row <= 15; row++) {
            int child = table.targets[side][row];
            // Rows without a child target use labelColor and rows with one use valueColor. The
            // colour is set only when it differs from the previous row's.
            if (color != (child == -1 ? labelColor : valueColor)) {
              color = child == -1 ? labelColor : valueColor;
              text.setForegroundColor(color);
            }
            builder.setLength(0);
            NodeRange cell = table.cells[side][row];
            // The count is right-aligned in two columns and shown blank when zero.
            int retracted = table.counts[side][row];
            if (retracted < 10) {
              builder.append(" ");
            }
            builder.append(retracted == 0 ? " " : retracted).append(" ");
            int fromSymbol = table.kinds[side][row];
            Tables fromKind = TableGrid.CELLS[side][fromSymbol];
            builder.append(fromKind.name());
            ListNode<MoveStep> strategy = cell.first;
            ListNode<MoveStep> last = cell.last;
            // lastKind starts as the row's own kind code, except for symbols 24, 25, 30 and 31,
            // which start at -1 so their first step never matches.
            int lastKind =
                (fromSymbol == 24
                        || fromSymbol == 25
                        || fromSymbol == 30
                        || fromSymbol == 31)
                    ? -1
                    : fromKind.kindCode;
            // Walks the linked steps from cell.first and stops after cell.last, so only this row's
            // range is printed even if the list continues. A step with a non-negative target
            // prints 'x', the target name and '|'. Otherwise a step whose kind equals the previous
            // one's prints "-??-", and any other step prints '-'.
            while (strategy != null) {
              if (strategy.value.target >= 0) {
                builder.append('x');
                builder.append(TableGrid.CELLS[SideIndex.SIDE_ROWS[side]][strategy.value.target].name()).append('|');
              } else if (lastKind == strategy.value.kind) {
                builder.append("-??-");
              } else {
                builder.append('-');
              }
              builder.append(PieceKind.symbolOf(strategy.value.kind));
              // Steps whose flags equal 2 also print '=' and the side-0 character for the row's
              // symbol.
              if (strategy.value.flags == 2) {
                int fromIndex = Tables.SYMBOL_INDEX[fromSymbol];
                builder.append('=').append(Symbols.CHARS[0][fromIndex]);
              }
              if (strategy == last) break;
              lastKind = strategy.value.kind;
              strategy = strategy.next();
            }
            if (child != -1) {
              builder.append(" (")
                  .append(TableGrid.CELLS[SideIndex.SIDE_ROWS[side]][child].name())
                  .append(")");
            }
            // Each row is padded or cut to exactly 37 columns, so the side-1 column starts cleanly
            // at 37.
            if (builder.length() < 37) {
              builder.append(spaces[37 - builder.length()]);
            } else if (builder.length() > 37) builder.setLength(37);
            String history = null;
            if (side == 1) {
              int index = row;
              if (historyLines[index] != null) {
                if (builder.length() > 37) builder.setLength(37);
                history = historyLines[index];
              }
            }
            String s2 = builder.toString();
            // Trailing padding, capped at 100 blanks, erases older content to the right of the
            // row.
            text.putString(
                side == 0 ? 0 : 37,
                row + 8,
                s2 + spaces[Math.min(100, maxWidth - s2.length() - 37)],
                SGR.BOLD);
            // Histogram cells are right-aligned in 7 columns at column 72. Their colour alternates
            // between highlight and white from one drawn cell to the next, and the row colour is
            // restored afterwards.
            if (history != null) {
              TextColor c = color;
              text.setForegroundColor(moveColor);
              text.putString(
                  72,
                  row + 8,
                  spaces[7 - history.length()] + history,
                  SGR.BOLD);
              text.setForegroundColor(c);
              moveColor = moveColor == whiteTextColor ? highlightColor : whiteTextColor;
            }
          }
        }
      } else if (redraw) {
        clearBoardArea(screen);
      }
    }
  }

  /**
   * Blanks screen rows 8 to 23 across the full width, the band shared by the strategy table, grid
   * and solution list.
   */
  protected final void clearBoardArea(TerminalScreen screen) {
    TextGraphics text = screen.newTextGraphics();
    int maxWidth = columnCount(screen);
    for (int i = 0; i <= 15; i++) {
      text.putString(0, i + 8, spaces[maxWidth], SGR.BOLD);
    }
  }

  /**
   * Writes the position count, node count in thousands and memory figures on row 6, right-aligned.
   * The 12 leading blanks cover any longer earlier line.
   */
  protected final void drawStatistics(TerminalScreen screen, SearchResult result) {
    int maxWidth = columnCount(screen);
    TextGraphics text = screen.newTextGraphics();
    text.setForegroundColor(statsColor);

    SearchStatistics stats = result.stats.counters;
    long nodeCount = stats.nodes / 1000L, positionCount = stats.count;

    // Memory shows d in millions, then d + c in tenths of billions. With d 300_000_000 and c
    // 1_250_000_000, 1_550_000_000 / 100_000_000 = 15 by integer division, then 1.5, giving
    // "/300m/1.5g". Without an evaluation the fixed zero text is used.
    String memory = "/0m/0.0g";
    if (result.evaluation != null) {
      memory =
          "/"
              + (result.evaluation.d() / 1_000_000L)
              + "m/"
              + (result.evaluation.d() + result.evaluation.c()) / 100_000_000L / 10.0
              + "g";
    }

    String moveCount = spaces[12] + positionCount + "/" + nodeCount + "k" + memory;
    text.putString(maxWidth - moveCount.length() - 1, 6, moveCount, SGR.BOLD);
  }

  /**
   * When a stop was requested and a pair is active, lists the first six placements as kind
   * character plus square symbol on row 4, right-aligned. Otherwise it blanks the last 25 columns
   * of that row. The placements array must hold at least six entries.
   */
  protected final void drawMaterial(TerminalScreen screen, SearchResult result) {
    if (result.stopRequested && result.position.current[0] != Integer.MIN_VALUE) {
      Placement[] material = result.moves.placements();
      StringBuilder s = new StringBuilder(20);
      for (int i = 0; i < 6; i++) {
        Placement m = material[i];
        s.append(Symbols.KIND_CHARS[Tables.KIND_INDEX[m.piece]])
            .append(PieceKind.symbolOf(m.square)).append(" ");
      }

      String s2 = s.toString();
      TextGraphics text = screen.newTextGraphics();
      text.setForegroundColor(materialColor);
      text.putString(columnCount(screen) - s2.length(), 4, s2);
    } else {
      String s = spaces[25];
      TextGraphics text = screen.newTextGraphics();
      text.setForegroundColor(materialColor);
      text.putString(columnCount(screen) - s.length(), 4, s);
    }
  }

  /**
   * Shows running totals on row 3 only while there is no verdict or the verdict is Cooked. Counts
   * stored in lastResult from earlier runs are added. For example, 2 current solutions plus a
   * stored 1 solution and 1 cook give "3 solutions, " in the count colour, followed by "1 cook" in
   * the error colour ending one column from the edge.
   */
  protected final void drawSolutionCounts(TerminalScreen screen, SearchResult result) {
    if (result.stats.verdict == null || result.stats.verdict == Verdict.Cooked) {
      int solutions = result.stats.solutionCount();
      int cooks = result.stats.cookCount();
      if (lastResult != null) {
        solutions += lastResult.solutionCount;
        cooks += lastResult.cookCount;
      }

      if (solutions > 0 || cooks > 0) {
        String s = "", s2 = "";
        if (solutions > 0) {
          s = solutions + " solution" + (solutions > 1 ? "s" : "");
          if (cooks > 0) s += ", ";
        }
        if (cooks > 0) {
          s2 = cooks + " cook" + (cooks > 1 ? "s" : "");
        }

        TextGraphics text = screen.newTextGraphics();
        text.setForegroundColor(solutionCountColor);
        text.putString(
            columnCount(screen) - (s2.length() + s.length()) - 1,
            3,
            s,
            SGR.BOLD);
        text.setForegroundColor(errorColor);
        text.putString(columnCount(screen) - s2.length() - 1, 3, s2, SGR.BOLD);
      }
    }
  }

  /**
   * Runs the whole session and never returns, since it ends with System.exit(0). Any Throwable
   * escaping the screen block is printed to standard error before exiting.
   */
  public final void run() {
    logger.printLine(
        "Starting Alnono 1.5 Copyright 2023 Alex Sample with parameters:"
            + parameters.describe()
            + "\n");

    try {
      Terminal terminal =
          new DefaultTerminalFactory().setTerminalEmulatorTitle("Alnono 1.5").createTerminal();

      // When the factory produced a Swing window rather than a text terminal, the window gets the
      // bundled icon.
      if (terminal instanceof JFrame) {
        ImageIcon icon = new ImageIcon(getClass().getResource("/icons/icon.png"));
        ((JFrame) terminal).setIconImage(icon.getImage());
      }

      Evaluation problem = loadProblem();

      // try-with-resources closes the screen, restoring the terminal, on every path out of the
      // block.
      try (TerminalScreen screen = new TerminalScreen(terminal)) {
        ParameterLoader.ensureStrategyDirectory(parameters, problem);
        screen.startScreen();
        screen.setCursorPosition(null);
        String s = "Alnono 1.5 Copyright 2023 Alex Sample";
        TextGraphics text = screen.newTextGraphics();
        text.setForegroundColor(titleColor);
        text.putString(columnCount(screen) - s.length() - 1, 0, s, SGR.BOLD);

        // A null problem means loadProblem failed for some reason; only the error line is shown,
        // and the session then waits for a key.
        if (problem == null) {
          TextGraphics text2 = screen.newTextGraphics();
          text2.setForegroundColor(errorColor);
          text2.putString(1, 2, "Invalid input. Problem could not be loaded.");
          screen.refresh();
        } else {
          drawBoard(screen, problem);
          screen.refresh();

          try {
            // In "kingInCheck" mode the position is analysed for retractions. Only a retractable
            // position switches the session to one search per tracked retraction.
            if ("kingInCheck".equals(parameters.retractionMode)) {
              retractionAnalysis = new RetractionAnalyzer(problem).analyze();
              if (retractionAnalysis.retractable) {
                retracting = true;
                retractionTracker = new RetractionTracker();
                retractionTracker.track(retractionAnalysis);
              }
            }
            // The output file is deleted and recreated empty, so every session starts with a fresh
            // log.
            File outputFile = new File(parameters.outputFileName);
            if (outputFile.exists()) {
              outputFile.delete();
            }
            outputFile.createNewFile();

            int index = -1, total = 1;
            Object cache = null;
            String id = null;
            // The header holds a title box, the start time and the problem text with "//" removed
            // and "Position" indented. It is logged before any search starts.
            StringBuilder header = new StringBuilder();
            header.append("\n /* ****************************************************************************************** */");
            header.append("\n /* ")
                .append(StringUtility.rpad("Alnono 1.5 Copyright 2023 Alex Sample", " ", 91))
                .append("*/");
            header.append("\n /* ****************************************************************************************** */");
            header.append("\n\n");
            if (index >= 0) {
              header.append("   Nr: ").append(index).append("/").append(total).append("\n");
            }
            if (StringUtility.hasText(id)) {
              header.append("   ID: ").append(id).append("\n");
            }

            header.append("\n   Starting at: ").append(DateUtility.format(new Date(), "HH:mm:ss; dd.MM.yyyy"));

            if (cache != null) {
              header.append("\n   Cache capacity: ").append(cache);
            }

            header.append(problem.toString().replace("//", "").replace("Position", "   Position"));
            header.append("\n\n");
            log(header.toString());
            // Start time shared by every run, so the clock and the fallback result measure the
            // whole session, not a single retraction.
            long fromTime = System.nanoTime();

            // moveLine, the formatters and the two stacks are shared by all runs; moveLine caches
            // the pair last drawn by drawMoveLine.
            MoveNode[] moveLine = new MoveNode[2];
            SolutionFormatter solutionFormatter = new SolutionFormatter(true);
            SolutionFormatter histogramFormatter = new SolutionFormatter(false);
            PieceState[] pieceStack = new PieceState[2];
            CellState[] kindStack = new CellState[2];

            // Each retraction gets its own search on the position stored for that move.
            // retractionIndex is set first so drawBoard shows the retraction line, and the piece
            // and cell stacks are set from the move.
            if (retracting) {
              for (int i = 0; i < retractionTracker.moves.size(); i++) {
                Move move = retractionTracker.moves.get(i);
                Evaluation position = retractionTracker.positions.get(move);
                retractionIndex = i;
                drawBoard(screen, position);
                screen.refresh();
                DebugPrinter.setMoveStates(move, pieceStack, kindStack);

                // Passing true here makes an invalid strategy return null, so that retraction is
                // skipped rather than ending the session.
                SolvingResult result = solve(move, position, screen, fromTime, moveLine, solutionFormatter, histogramFormatter, true, pieceStack, kindStack);

                if (result != null) {
                  if (parameters.histogramMode) {
                    logHistogram(move, result.histogram);
                  }

                  // attach the retracted move to every cook and solution of this run
                  for (Cook cook : (List<Cook>) result.cooks) {
                    for (MoveList moveList : cook.moves) {
                      SolutionFormatter.addRetraction(moveList, move);
                    }
                  }
                  for (Solution solution : (List<Solution>) result.solutions) {
                    SolutionFormatter.addSolutionRetraction(solution.move, move);
                  }
                  // Merging accumulates totals over runs; drawSolutionCounts and the final verdict
                  // read the merged result.
                  lastResult = SolvingResult.merge(lastResult, result);
                }

                // An aborted or failed run stops the remaining retractions; any other verdict
                // continues with the next one.
                if (lastResult != null && (lastResult.verdict == Verdict.Aborted || lastResult.verdict == Verdict.Exception)) {
                  break;
                }
              }
            } else {
              // Without retraction, a single run is made on the loaded problem with no move.
              // Passing false lets an invalid strategy propagate to the catch below.
              DebugPrinter.setMoveStates(null, pieceStack, kindStack);
              lastResult = solve(
                  null, problem, screen, fromTime, moveLine, solutionFormatter, histogramFormatter, false, pieceStack,
                  kindStack);
            }

            // No result at all, e.g. when every retraction was skipped, is reported as NoSolution
            // with the elapsed whole seconds and an empty histogram.
            if (lastResult == null) {
              lastResult = new SolvingResult(Verdict.NoSolution, 0, 0, null, (System.nanoTime() - fromTime) / 1_000_000_000L, new StrategyHistogram());
            }
            // Hook for subclasses to paint over the screen before the final status is written.
            drawOverlay(screen);

            TextGraphics text3 = screen.newTextGraphics();
            // Blanks the right end of rows 3 and 4 before the verdict text is written there.
            text3.putString(columnCount(screen) - 20, 3, spaces[20]);
            text3.putString(columnCount(screen) - 30, 4, spaces[30]);
            String done = "";
            // A null verdict only sets the colour; no message or names are drawn.
            if (lastResult.verdict == null) {
              text3.setForegroundColor(abortedColor);
            } else {
              switch (lastResult.verdict) {
                // Correct and Cooked print counts with plural forms; a cooked result with zero
                // solutions reads "no solution".
                case Correct -> {
                  int nCases = lastResult.solutionCount;
                  text3.setForegroundColor(doneColor);
                  done = "Done. Found " + nCases + " solution" + (nCases > 1 ? "s" : "");
                }

                case Cooked -> {
                  int nCases = lastResult.solutionCount;
                  int nStrats = lastResult.cookCount;
                  text3.setForegroundColor(errorColor);
                  String nStratString = nStrats + " cook" + (nStrats > 1 ? "s" : "");
                  done =
                      "Cooked. Found "
                          + (nCases == 0
                              ? "no solution"
                              : (nCases + " solution" + (nCases > 1 ? "s" : "")))
                          + " and "
                          + nStratString;
                }

                // In histogram mode a NoSolution verdict counts as a finished histogram rather
                // than a failure.
                case NoSolution -> {
                  if (parameters.histogramMode) {
                    text3.setForegroundColor(doneColor);
                    done = "Done. Histogram completed";
                  } else {
                    text3.setForegroundColor(noSolutionColor);
                    done = "Done. No solutions found";
                  }
                }

                case Exception -> {
                  text3.setForegroundColor(exceptionColor);
                  done = "Please report to feedback@alnono.example";
                }

                // An abort reports what was found before cancelling, choosing among four sentences
                // by whether the solution and cook counts are non-zero.
                case Aborted -> {
                  text3.setForegroundColor(abortedColor);
                  int nCases = lastResult.solutionCount;
                  int nStrats = lastResult.cookCount;
                  String nStratString = nStrats + " cook" + (nStrats > 1 ? "s" : "");
                  String nCasesString = nCases + " solution" + (nCases > 1 ? "s" : "");
                  if (parameters.histogramMode) {
                    done = "Histogram not yet completed";
                  } else if (nCases > 0 && nStrats > 0) {
                    done = nCasesString + " and " + nStratString + " found so far";
                  } else if (nCases > 0) {
                    done = "No cook and " + nCasesString + " found so far";
                  } else if (nStrats > 0) {
                    done = "No solution and " + nStratString + " found so far";
                  } else {
                    done = "No solution and no cook found so far";
                  }
                }
              }

              // The final names show the last entry of each side's list, with its index out of the
              // list size.
              if (solver != null) {
                List<MoveNode> whiteMoves = solver.sides[0].moves, blackMoves = solver.sides[1].moves;
                MoveNode whiteMove = whiteMoves.get(whiteMoves.size() - 1), blackMove = blackMoves.get(blackMoves.size() - 1);
                int whiteIndex = whiteMoves.size() - 1, blackIndex = blackMoves.size() - 1;
                drawPlayerNames(
                    screen, whiteMove, blackMove, whiteIndex, whiteMoves.size(),
                    blackIndex, blackMoves.size());
              }

              if (lastResult.verdict == Verdict.Exception) {
                text3.putString(columnCount(screen) - 17, 4, "Internal failure", SGR.BOLD);
              } else if (lastResult.verdict == Verdict.Aborted) {
                text3.putString(columnCount(screen) - 10, 4, "Cancelled", SGR.BOLD);
              }

              // The verdict line sits on row 5, right-aligned one column from the edge.
              text3.putString(columnCount(screen) - done.length() - 1, 5, done, SGR.BOLD);
            }

            screen.refresh();
            // The formatter's strategy histogram is always logged. The result histogram is logged
            // only in histogram mode, followed by the formatted result summary.
            logHistogram(null, histogramFormatter.strategies);
            if (parameters.histogramMode) {
              logHistogram(null, lastResult.histogram);
            }
            log(SolutionFormatter.formatResult(lastResult, parameters.histogramMode));
            // Waits for a key so the final screen stays visible.
            screen.readInput();
          } catch (Throwable e) {
            // Failures inside the session go to the output file as a stack trace rather than to
            // the screen.
            log(SolutionFormatter.stackTraceToString(e));
          }
        }

        // Blocks until a key arrives before the screen is closed, so any message drawn above stays
        // readable.
        screen.readInput();
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }

    System.exit(0);
  }

  /**
   * Runs one search on one position. reset clears subclass state, a new Solver replaces the shared
   * field so the draw methods see its move lists, then search does the work and result builds the
   * outcome.
   */
  private SolvingResult solve(
      Move move,
      Evaluation position,
      TerminalScreen screen,
      long fromTime,
      MoveNode[] moveLine,
      SolutionFormatter solutionFormatter,
      SolutionFormatter histogramFormatter,
      boolean store,
      PieceState[] pieceStack,
      CellState[] kindStack) {
    reset();

    try {
      solver = new Solver(position, parameters);
      search(move, screen, fromTime, moveLine, solutionFormatter, histogramFormatter, pieceStack, kindStack);
      SolvingResult result = result();
      return result;
    } catch (InvalidStrategyException e) {
      // In retraction runs an invalid strategy returns null, so the caller skips this retraction;
      // in a single run it is rethrown.
      if (store) {
        return null;
      } else {
        throw e;
      }
    } catch (InterruptedException e) {
      // Interruption is wrapped in an unchecked exception, which run's catch then logs.
      throw new RuntimeException(e);
    }
  }

  /**
   * Called before each new Solver is created, so subclass state is reset for every run.
   */
  protected abstract void reset();

  /**
   * Runs the search for one position with the solver that solve has just stored. run supplies the
   * retracted move, or null, together with the start time, shared formatters, stacks and move
   * cache.
   */
  protected abstract void search(Move move,
                                 TerminalScreen screen,
                                 long fromTime,
                                 MoveNode[] moveLine,
                                 SolutionFormatter solutionFormatter,
                                 SolutionFormatter histogramFormatter,
                                 PieceState[] pieceStack,
                                 CellState[] kindStack) throws InterruptedException;

  protected abstract boolean accept(Move move, boolean paused);

  /**
   * Builds the outcome of the run that search just completed. In retraction mode a null is
   * skipped; in a single run a null leads to the NoSolution fallback.
   */
  protected abstract SolvingResult result();

  /**
   * Empty by default; run calls it once after all runs and before the verdict is drawn.
   */
  protected void drawOverlay(TerminalScreen screen) {
  }

  // 0: no command, 1: terminate, 2: skip strategy, 3: pause, 4: previous retraction, 5: next retraction
  protected final int readCommand(TerminalScreen screen) throws IOException {
    // Non-blocking poll: with no pending key the method returns 0 at once, so it can be called
    // repeatedly during a search.
    KeyStroke key = screen.pollInput();
    if (key == null) return 0;

    // Ctrl+C and end of input are checked first. Every character test guards against null, since
    // special keys such as arrows carry no character.
    if ((key.getCharacter() != null && key.isCtrlDown() && key.getCharacter() == 'c') || key.getKeyType() == KeyType.EOF) {
      return 1;
    } else if (key.getCharacter() != null && (key.getCharacter() == 's' || key.getCharacter() == 'S')) {
      return 2;
    } else if (key.getCharacter() != null && key.getCharacter() == ' ') {
      return 3;
    } else if (key.getKeyType() == KeyType.ArrowLeft) {
      return 4;
    } else if (key.getKeyType() == KeyType.ArrowRight) {
      return 5;
    } else {
      return 0;
    }
  }

  /**
   * Reads the input file as UTF-8 and builds positions from it. Blank lines and lines starting
   * with '#' are skipped. A line containing '/' is kept as the current FEN; any other line is a
   * half-move count paired with the latest FEN. For example, a FEN line followed by "12" yields
   * one position with 12 half moves. Only the first position is returned.
   */
  private Evaluation loadProblem() {
    try {
      String problem = parameters.inputFileName;
      List<Evaluation> positions = new ArrayList<>();
      String fen = null;

      for (String line : IOUtility.readLines(new File(problem), "UTF-8")) {
        if (StringUtility.hasText(line) && !line.startsWith("#")) {
          if (line.contains("/")) {
            fen = line.trim();
          } else {
            int halfmoves = Integer.valueOf(line.trim());
            // A count over 120, a non-numeric line or an unreadable file all land in the catch and
            // make the whole load return null.
            if (halfmoves > 120) {
              throw new UnsupportedOperationException("Number of half moves may not exceed 120");
            }
            positions.add(new Evaluation(fen, halfmoves));
          }
        }
      }

      return CollectionUtility.firstElement(positions);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Appends the skipped strategy's number to the output file.
   */
  protected final void logSkipped(long strategy) {
    log("\n Skipped strategy: " + strategy + "\n");
  }

  /**
   * Reports solutions incrementally. count is the number already written, and only when the
   * current total differs are the newer ones formatted and logged; the caller keeps the returned
   * total and passes it back next time. With printStrategies set, pending strategy dumps are
   * drained and numbered by strategyCount, which keeps rising across calls.
   */
  protected final int reportMoves(Move parent, SearchResult result, int count, boolean kingMoved) {
    int total = result.stats.solutionCount();
    if (count != total) {
      log(SolutionFormatter.formatSolutions(
          parent, result.stats, count, total, kingMoved, parameters.pgnOutput));
    }

    if (parameters.printStrategies) {
      StringBuilder s = new StringBuilder();
      String[] hs = result.stats.histogram.drainDumps();

      if (hs.length > 0) {
        for (String h : hs) {
          s.append("\n").append(++strategyCount).append(": ").append(h).append("\n");
        }
      }
      log(s.toString());
    }

    return total;
  }

  /**
   * Same incremental scheme as reportMoves, but for cooks. The number already written comes in,
   * the formatted strategies are logged only when it differs from the current cook count, and that
   * count is returned for the next call.
   */
  protected final int reportMovesPgn(Move parent, SearchResult result, int count, boolean kingMoved, boolean writeToFile) {
    int total = result.stats.cookCount();
    if (count != total) {
      log(SolutionFormatter.formatStrategies(
          parent, result.stats, count, total, kingMoved, parameters.pgnOutput, writeToFile));
    }

    return total;
  }

  /**
   * Formats a histogram, optionally tied to a retracted move, and appends it to the output file.
   */
  private void logHistogram(Move parent, StrategyHistogram histogram) {
    log(SolutionFormatter.formatHistogram(parent, histogram));
  }

  private void log(String message) {
    output.log(message);
  }

  /**
   * Cuts text to 38 characters, the width drawPlayerNames pads to, so its padding index 38 -
   * length never goes negative.
   */
  private static String clip(String text, int length) {
    if (text.length() > 38) return text.substring(0, 38);
    return text;
  }
}
