/*
 * Runs a batch of chess problems in a terminal. run reads board definitions from the input file,
 * draws each board on a Lanterna screen, and may split the work into one search per retracted
 * move. Each search is handed to the subclass through solve, runUI and collectResults. The
 * protected draw methods, which run itself does not call, paint fixed screen regions from a
 * SearchContext: the board at top left, status and counters on the right, and solution or
 * histogram lines from row 8 down. Results of retraction searches are merged into lastResult, and
 * every text report is appended to the output file through writeOutput.
 */
package ch.alnono.ui;

import ch.alnono.commons.BoardConstants;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.chess.BoardException;
import ch.alnono.commons.chess.PositionException;
import ch.alnono.commons.indexed.bits.BooleanHolder;
import ch.alnono.commons.indexed.bits.ChessUtils;
import ch.alnono.commons.moves.PieceTable;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.commons.pieces.Piece;
import ch.alnono.commons.problem.Board;
import ch.alnono.commons.moves2.Move;
import ch.alnono.protection.plan.ProtectionPattern;
import ch.alnono.search2.ScoreBound;
import ch.alnono.engine.tree.cache.log.eval.EvalTable;
import ch.alnono.engine.strategy.state.path.PssNode;
import ch.alnono.engine.tree.model.views.PssView;
import ch.alnono.solver.io.ConfigLoader;
import ch.alnono.solver.io.Cook;
import ch.alnono.solver.io.FileLogger;
import ch.alnono.solver.io.MoveNode;
import ch.alnono.solver.io.ResultStatus;
import ch.alnono.solver.io.SearchAbortException;
import ch.alnono.solver.io.SearchContext;
import ch.alnono.solver.io.SolverReport;
import ch.alnono.solver.io.SolvingResult;
import ch.alnono.solver.io.stats.histogram.Histogram;
import ch.alnono.chess.moves.MoveGenerator;
import ch.alnono.chess.moves.RetractionMoves;
import ch.alnono.chess.moves.StrategyAnalysis;
import ch.alnono.solver.play.model.SolutionLine;

import com.googlecode.lanterna.SGR;
import com.googlecode.lanterna.TextCharacter;
import com.googlecode.lanterna.TextColor;
import com.googlecode.lanterna.input.KeyType;
import com.googlecode.lanterna.screen.TerminalScreen;
import com.googlecode.lanterna.terminal.DefaultTerminalFactory;
import com.googlecode.lanterna.terminal.Terminal;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

import org.eclipse.scout.rt.platform.util.IOUtility;
import org.eclipse.scout.rt.platform.util.StringUtility;
import org.eclipse.scout.rt.platform.util.date.DateUtility;

/**
 * Subclasses supply reset, runUI, updateStats, collectResults and printRetracted. This class owns
 * the screen loop, the layout and the output file.
 */
public abstract class SolverScreen {

    /**
     * padding[i] holds exactly i spaces for i from 0 to 199, so padding[n] pads or blanks n
     * columns. Every index used must stay in that range, which is why screenWidth caps at 199.
     */
    protected static final String[] padding = new String[200];

    static {
        padding[0] = "";
        // Each entry is the previous one plus one space, so padding[3] is padding[2] followed by a
        // space.
        for (int i = 1; i < padding.length; i++) {
            padding[i] = padding[i-1] + " ";
        }
    }

    /**
     * Board square shades; the colors after these serve the status area and the lists.
     */
    private static TextColor darkSquare = TextColor.Factory.fromString("#A76B50");
    private static TextColor lightSquare = TextColor.Factory.fromString("#CCCCCC");
    private static TextColor whiteText = TextColor.Factory.fromString("#FFFFFF");
    private static TextColor darkText = TextColor.Factory.fromString("#424242");
    private static TextColor whiteFg = TextColor.Factory.fromString("#FFFFFF");
    protected static final TextColor titleColor = TextColor.Factory.fromString("#9D6C82");
    private static TextColor clockColor = TextColor.Factory.fromString("#9D6C82");
    private static TextColor countColor = TextColor.Factory.fromString("#9D6C82");
    private static TextColor dimColor = TextColor.Factory.fromString("#CCCCCC");
    private static TextColor moveColor = TextColor.Factory.fromString("#E1D1FF");
    private static TextColor whiteLineColor = TextColor.Factory.fromString("#8BB6AF");
    /**
     * Shares whiteLineColor, so both protection pattern lines look the same.
     */
    private static TextColor blackLineColor = whiteLineColor;
    protected static final TextColor retractDarkColor = TextColor.Factory.fromString("#5B867F");
    private static TextColor retractColor = retractDarkColor;
    private static TextColor solutionCountColor = TextColor.Factory.fromString("#BAD5CE");
    private static TextColor doneColor = TextColor.Factory.fromString("#8888E1");
    private static TextColor cookedColor = TextColor.Factory.fromString("#CD7574");
    private static TextColor noSolutionColor = TextColor.Factory.fromString("#CD7574");
    private static TextColor exceptionColor = TextColor.Factory.fromString("#CD7574");
    private static TextColor abortedColor = TextColor.Factory.fromString("#CD7574");
    private static TextColor highlightColor = TextColor.Factory.fromString("#D0C0FF");
    private static TextColor altHighlightColor = TextColor.Factory.fromString("#FFFFFF");
    private static TextColor memoryColor = TextColor.Factory.fromString("#DDACC2");
    private static TextColor strategyTextColor = TextColor.Factory.fromString("#FFFFFF");
    private static TextColor blackMoveColor = TextColor.Factory.fromString("#9AC5BE");
    private static TextColor statusColor = TextColor.Factory.fromString("#FFFFFF");
    private static TextColor historyColor = TextColor.Factory.fromString("#9D6C82");
    /**
     * Run configuration read by run and the print methods: file names, retraction mode, histogram
     * mode and the printing switches.
     */
    protected final AlnonoParameters params;
    /**
     * Appends to the file named by params.outputFileName; run deletes and recreates that file
     * before the first board.
     */
    private FileLogger output;
    /**
     * Running number used by printStrategies; run sets it to zero per board, so numbering restarts
     * with each problem.
     */
    private long strategyCount;
    /**
     * Sixteen slots filled in pairs (label, count) by drawSolutionBlock, so at most eight
     * histogram entries; they are shown beside the black lines and cleared per board.
     */
    private final String[] historyLines;
    /**
     * Replaced by every solve; drawRetractionPatterns and the verdict display in run read both
     * sides' strategy lists from it. It is volatile, so a read on another thread sees the latest
     * assignment.
     */
    protected volatile StrategyAnalysis solverContext;
    private volatile MoveGenerator retractionSearch;
    private volatile RetractionMoves retractionState;
    /**
     * -1 while no retraction is being searched; otherwise the index into retractionState.moves
     * that drawBoard shows.
     */
    private volatile int retractionIndex;
    /**
     * Set only when the retraction mode is "kingInCheck" and the generated position is in check.
     */
    protected volatile boolean retractionEnabled;
    private ChessUtils logWriter;
    /**
     * Merged result of all searches of the current board; drawSolutionCount adds its counts to the
     * live ones, and run sets it to null per board.
     */
    private SolvingResult lastResult;

    /**
     * Creates the file logger and the ChessUtils writer from params; the terminal is not touched
     * until run.
     */
    public SolverScreen(AlnonoParameters params) {
        this.params = params;
        this.output = new FileLogger(params.outputFileName);
        this.historyLines = new String[16];
        this.logWriter = new ChessUtils(params);
    }

    /**
     * Capped at 199 so padding[screenWidth(screen)] stays inside the 200-entry table; for example,
     * a 250-column terminal is treated as 199 wide.
     */
    protected static int screenWidth(TerminalScreen screen) {
        return Math.min(199, screen.getTerminalSize().getColumns());
    }

    /**
     * Paints the board in the top-left 24 by 8 cell block, three characters per square with the
     * piece letter in the middle. It then writes counts, the move number and either the retraction
     * line or a zeroed clock, and finally clears rows 8 to 23.
     */
    private void drawBoard(TerminalScreen screen, Board board) {
        // Both rows of squareColors are identical, so the side index only picks an entry and the
        // cell shade depends on the square alone.
        var squareColors = new TextCharacter[][] {
            { TextCharacter.fromCharacter(' ', null, lightSquare, new SGR[0])[0], TextCharacter.fromCharacter(' ', null, darkSquare, new SGR[0])[0] },
            { TextCharacter.fromCharacter(' ', null, lightSquare, new SGR[0])[0], TextCharacter.fromCharacter(' ', null, darkSquare, new SGR[0])[0] }};
        var lightBackground = TextCharacter.fromCharacter(' ', null, lightSquare, new SGR[0])[0];
        var darkBackground = TextCharacter.fromCharacter(' ', null, darkSquare, new SGR[0])[0];

        // row walks screen columns (x = row*3) and col walks screen lines;
        // Squares.squareAt[7-col][row] maps that cell to a board square index.
        for (int row = 0; row <= 7; row++) {
            for (int col = 0; col <= 7; col++) {
                int square = Squares.squareAt[7-col][row];
                int piece = board.position.kinds[square];
                int color = board.position.levels[square];
                char c = ' ';
                // Kind 0 keeps a blank; any other kind takes its letter from Piece.symbolTable by
                // side and kind.
                if (piece != 0) {
                    c = Piece.symbolTable[color][piece];
                }
                TextCharacter square1;
                TextCharacter square2;
                TextCharacter square3;
                // An even (row+col) uses the light shade; the bold letter is white text for side 0
                // and dark text for side 1.
                if ((row+col) % 2 == 0) {
                    square1 = piece == 0 ? lightBackground : squareColors[color][0];
                    square2 = piece == 0 ? lightBackground
                            : TextCharacter.fromCharacter(c, color == 0 ? whiteText : darkText, lightSquare, new SGR[] { SGR.BOLD })[0];
                    square3 = lightBackground;
                } else {
                    square1 = piece == 0 ? darkBackground : squareColors[color][1];
                    square2 = piece == 0 ? darkBackground
                            : TextCharacter.fromCharacter(c, color == 0 ? whiteText : darkText, darkSquare, new SGR[] { SGR.BOLD })[0];
                    square3 = darkBackground;
                }
                screen.setCharacter(row*3, col, square1);
                screen.setCharacter(row*3+1, col, square2);
                screen.setCharacter(row*3+2, col, square3);
            }
        }

        // Piece counts and move number
        var text = screen.newTextGraphics();
        text.setForegroundColor(whiteFg);
        // Shows the counts as "a+b" with two trailing spaces, which overwrite the end of a longer
        // earlier string.
        String countStr = board.position.pieceCounts[0] + "+" + board.position.pieceCounts[1] + "  ";
        text.putString(25, 0, countStr, SGR.BOLD);
        // Whole moves with a half suffix: halfMoves 7 gives "3.5" and 8 gives "4.0".
        String moveStr = ((board.halfMoves / 2) + (board.halfMoves %2 == 1 ? ".5" : ".0"));
        text.putString(25, 1, moveStr, SGR.BOLD);

        // Clock or retraction state
        if (retractionIndex >= 0) {
            // Shows the retracted move in SAN with its 1-based position among all retractions, as
            // "(2/5)". padding fills the field to 30 columns, so the text must stay at most 30
            // characters.
            String info = "Retract: " + ((Move) retractionState.moves.get(retractionIndex)).toSan() + " (" + (retractionIndex+1) + "/" + retractionState.moves.size() + ")";
            text.setForegroundColor(retractColor);
            text.putString(25, 5, info + padding[30 - info.length()], SGR.BOLD);
        }
        else {
            text.setForegroundColor(clockColor);
            // Writes zeros where drawElapsed puts an eight-character time, at width minus 9.
            text.putString(screenWidth(screen) - 9, 1, "00:00:00", SGR.BOLD);
        }
        // Drawing a board also blanks the solution area, so lines from the previous board or
        // retraction vanish.
        clearSolutionArea(screen);
    }

    /**
     * Returns at most the first 38 characters, the width of a pattern line, so padding[38 -
     * length] never gets a negative index.
     */
    private static String truncate(String str, int maxLength) {
        if (str.length() > 38) {
            return str.substring(0, 38);
        }
        return str;
    }

    /**
     * Writes the black pattern on row 3 and the white one on row 4 from column 25. Each shows its
     * 1-based index among its side's strategies and is padded to 38 columns to erase older text.
     */
    private void drawPairLines(TerminalScreen screen, ProtectionPattern white, ProtectionPattern black, int whiteIndex, int whiteTotal, int blackIndex, int blackTotal) {
        var text = screen.newTextGraphics();
        text.setForegroundColor(whiteLineColor);
        String w = truncate(white.toShortString() + " (" + (whiteIndex+1) + "/" + whiteTotal + ")", 38);
        text.putString(25, 4, w + padding[38-w.length()], SGR.BOLD);
        text.setForegroundColor(blackLineColor);
        String b = truncate(black.toShortString() + " (" + (blackIndex+1) + "/" + blackTotal + ")", 38);
        text.putString(25, 3, b + padding[38-b.length()], SGR.BOLD);
    }

    /**
     * Shows each side's current protection pattern. last holds the pair drawn before and is
     * updated here, so the caller must pass the same two-element array each time; force redraws an
     * unchanged pair.
     */
    protected final void drawRetractionPatterns(TerminalScreen screen, SearchContext context, ProtectionPattern[] last, boolean force) {
        // A null positions array blanks both pattern lines and returns.
        if (context.positions == null) {
            // No patterns: clear both lines
            var text = screen.newTextGraphics();
            text.putString(25, 3, padding[38], SGR.BOLD);
            text.putString(25, 4, padding[38], SGR.BOLD);
            return;
        }
        var white = context.positions[0];
        var black = context.positions[1];
        // Nothing is drawn until a solve has created solverContext and both sides have a pattern.
        if (solverContext == null || white == null || black == null) {
            return;
        }

        // Patterns unchanged since the last draw
        if (!force && white == last[0] && black == last[1]) {
            return;
        }
        last[0] = white;
        last[1] = black;

        // Now search index for both
        var whiteStrategies = solverContext.sides[0].strategies;
        var blackStrategies = solverContext.sides[1].strategies;
        int whiteIndex = 0, blackIndex = 0;
        // Linear search by reference; a pattern missing from the list leaves the index at size,
        // which shows as size+1 over size.
        while(whiteIndex < whiteStrategies.size() && whiteStrategies.get(whiteIndex) != white) {
            whiteIndex++;
        }
        while(blackIndex < blackStrategies.size() && blackStrategies.get(blackIndex) != black) {
            blackIndex++;
        }

        drawPairLines(screen, white, black, whiteIndex, whiteStrategies.size(), blackIndex, blackStrategies.size());
    }

    /**
     * Converts nanoseconds since startTime into whole seconds and prints hh:mm:ss right-aligned on
     * row 1. For example, 3725 s gives minutes 62, hours 1, min 2 and sec 5, shown as "01:02:05".
     * Past 99 hours the string grows and moves left.
     */
    protected final void drawElapsed(TerminalScreen screen, long startTime) {
        var text = screen.newTextGraphics();
        text.setForegroundColor(clockColor);
        int duration = (int)((System.nanoTime() - startTime) / 1_000_000_000);
        int minutes = duration / 60;
        int hours = minutes / 60;
        int sec = duration - minutes * 60;
        int min = minutes - hours * 60;
        String timeStr = (hours <= 9 ? "0" : "") + hours + (min <= 9 ? ":0" : ":") + min + (sec <= 9 ? ":0" : ":") + sec;
        text.putString(screenWidth(screen) - timeStr.length() - 1, 1, timeStr, SGR.BOLD);
    }

    /**
     * Lays histogram entries out in at most four blocks of 20 columns by 14 rows from row 9,
     * filling each block top to bottom before the next. Entries past the 56th are not drawn. The
     * method returns at once unless the histogram is dirty or force is set.
     */
    protected static void drawHistogram(TerminalScreen screen, SearchContext context, boolean force) {
        if (!force && !context.results.histogram.dirty) {
            return;
        }

        var text = screen.newTextGraphics();
        var moveCountStr = new StringBuilder(30);
        moveCountStr.append(" ");
        var numberStr = new StringBuilder(30);

        // Only the count field of these SolverReport objects is used: they act as counters the
        // lambda can change, which a local int cannot be.
        var row = new SolverReport();
        var block = new SolverReport();

        context.results.histogram.forEachEntry((key, value) -> {
            // The flag is cleared while entries are drawn, so a later call without force does
            // nothing until something sets dirty again.
            context.results.histogram.dirty = false;

            // Right-aligns the label: key 5+12 gives "  5+12: ", one space kept from the start and
            // one added for the single-digit white count.
            if (key.white < 10) { moveCountStr.append(" "); };
            moveCountStr.append(key.white).append('+').append(key.black);
            if (key.black < 10) { moveCountStr.append(" "); };
            moveCountStr.append(": ");
            numberStr.append(value);
            // Pads the count so label and count fill 20 columns: label "  5+12: " (8) and count
            // "345" (3) get padding[9].
            numberStr.append(padding[20 - moveCountStr.length() - numberStr.length()]);

            // block.count 0 to 3 are the visible blocks; once it reaches 4, entries are still
            // visited but not drawn.
            if (block.count <= 3) {
                text.setForegroundColor(highlightColor);
                text.putString(20 * block.count, 9 + row.count, moveCountStr.toString(), SGR.BOLD);
                text.setForegroundColor(altHighlightColor);
                text.putString(20 * block.count + moveCountStr.length(), 9 + row.count, numberStr.toString(), SGR.BOLD);
                if (++row.count == 14) {
                    row.count = 0;
                    block.count++;
                }
            }

            // Cuts back to the single leading space for the next entry.
            moveCountStr.setLength(1);
            numberStr.setLength(0);
        });

        // Clear rest
        for (int i = block.count; i <= 3; i++) {
            // The block where drawing stopped is cleared from its next free row, and later blocks
            // from row 0, so rows of an older, longer histogram disappear.
            var iStart = i == block.count ? row.count : 0;
            for (int j = iStart; j < 14; j++) {
                text.putString(i*20, j+9, padding[20], SGR.BOLD);
            }
        }
    }

    /**
     * Prints the current solver's used and maximum bytes in whole megabytes, right-aligned on row
     * 5: 1,234,567,890 used of 4,000,000,000 gives "1234m/4000m". Fifteen leading spaces erase a
     * longer previous value. Nothing is drawn while no solver is set.
     */
    protected final void drawMemoryUsage(TerminalScreen screen, SearchContext context) {
        if (context.currentSolver == null) {
            return;
        }
        int tScreenWidth = screenWidth(screen);
        var text = screen.newTextGraphics();
        text.setForegroundColor(memoryColor);
        var mem = new StringBuilder(padding[15]);
        mem.append(context.currentSolver.usedBytes() / 1_000_000);
        mem.append("m/");
        mem.append(context.currentSolver.maxBytes() / 1_000_000);
        mem.append("m");
        text.putString(tScreenWidth - mem.length() - 1, 5, mem.toString(), SGR.BOLD);
    }

    /**
     * Lists the found solutions from row 9 down. When a solution's view differs from the previous
     * one, the two strategy sides are printed first, then a blank row, then the variation lines.
     * Sides use "w:" and "b:" prefixes, with continuation lines indented four spaces. Every row is
     * padded to the screen width, and rows below the list are blanked.
     */
    protected final void drawMoveList(TerminalScreen screen, SearchContext context) {
        var text = screen.newTextGraphics();
        text.setForegroundColor(clockColor);

        // Clear area first
        int tScreenWidth = screenWidth(screen);
        // Clears the status field on row 4, the score field on row 7 and all of row 8 before
        // drawing.
        text.putString(tScreenWidth-30, 4, padding[30]);
        var tScreenWidthClipped = Math.min(199, tScreenWidth);
        text.putString(25, 7, padding[10], SGR.BOLD);
        text.putString(0, 8, padding[tScreenWidthClipped], SGR.BOLD);

        // firstFreeSlot is used as the number of filled entries in results.solutions.
        int firstFreeSlot = context.results.firstFreeSlot();
        PssView lastView = null;

        // Draw recent solutions
        int y = 9;
        int tScreenHeight = screen.getTerminalSize().getRows();
        for (int i = 0; i < firstFreeSlot; i++) {
            var node = context.results.solutions[i];
            // Ends the list with a " ..." row once fewer than three rows remain below y.
            if (y > tScreenHeight - 3) {
                // No more room: mark the list as truncated
                text.putString(0, y++, " ...".concat(padding[tScreenWidthClipped-4]), SGR.BOLD);
                break;
            }
            // Views are compared by reference, so consecutive solutions sharing one view object
            // print its strategy once.
            if (node.view != lastView) {
                lastView = node.view;
                text.setForegroundColor(strategyTextColor);
                for (int j = 0; j <= 1; j++) {
                    // formatLines gets the width minus six, leaving room for the prefix or indent.
                    var sideLines = lastView.formatLines(j, tScreenWidth - 6);
                    for (int k = 0; k < sideLines.size(); k++) {
                        var sideLine = sideLines.get(k);
                        var s = k == 0 ? " " + (j == 0 ? "w: " : "b: ") + sideLine : padding[4] + sideLine;
                        text.putString(0, y++, s + padding[tScreenWidthClipped - s.length()], SGR.BOLD);
                    }
                }
                text.putString(0, y++, padding[tScreenWidthClipped], SGR.BOLD);
            }

            text.setForegroundColor(historyColor);
            String[] lines = node.variation.toString().split("\n");
            for (int j = 0; j < lines.length; j++) {
                var line = lines[j];
                text.putString(1, y++, line + padding[tScreenWidthClipped - line.length()], SGR.BOLD);
                // Inside a long variation, the " ..." marker goes on the next-to-last row. This
                // break leaves only the variation loop; the outer loop's own limit then stops the
                // list.
                if (y >= tScreenHeight - 1) {
                    text.putString(1, y , " ...".concat(padding[tScreenWidthClipped - 4]), SGR.BOLD);
                    break;
                }
            }
        }

        // Clear the remaining rows
        for (int i = y; i < tScreenHeight; i++) {
            text.putString(0, i, padding[tScreenWidthClipped], SGR.BOLD);
        }
    }

    /**
     * Updates the counters and, if needed, the histogram labels, then prints 16 lines per side
     * from row 8: white at column 0, black at column 37. Each line is 37 characters: score, piece
     * key, move chain and an optional piece in parentheses. Only a cleared area is shown while
     * bestScores[0] is still Integer.MIN_VALUE.
     */
    protected final void drawSolutionBlock(TerminalScreen screen, SearchContext context, boolean force) {
        var ms = context.moveBuffer;

        drawCounters(screen, context);
        int maxWidth = 100;
        int tScreenWidth = screenWidth(screen);
        var text = screen.newTextGraphics();
        var m = new StringBuilder(maxWidth);
        text.setForegroundColor(strategyTextColor);
        var buf = new StringBuilder(15);

        var self = this;

        // Fill the histogram lines shown beside the moves
        if (context.results.histogram.dirty || force) {
            // Counter for the next free historyLines slot, changed inside the lambda.
            var i = new SolverReport();
            buf.append(" ");
            context.results.histogram.dirty = false;

            context.results.histogram.forEachSorted((key, value) -> {
                // Each entry takes two slots, so with 16 slots at most eight entries are stored;
                // later ones return at once.
                if (i.count + 2 > self.historyLines.length) {
                    return;
                }
                // Right-aligns the label in seven columns: key 5+12 builds "  5+12", which
                // padding[1] turns into "   5+12".
                if (key.white < 10) { buf.append(" "); };
                buf.append(key.white).append('+').append(key.black);
                self.historyLines[i.count++] = padding[7 - buf.length()] + buf;
                buf.setLength(1);
                // Shortens counts by integer division: 9999 stays "9999", 12,345 becomes "12k",
                // 2,500,000 becomes "2m" and 1,500,000,000 becomes "1g".
                if (value < 10_000) {
                    buf.append(value);
                } else if (value < 1_000_000) {
                    buf.append(value / 1_000).append("k");
                } else if (value < 1_000_000_000) {
                    buf.append(value / 1_000_000).append("m");
                } else {
                    buf.append(value / 1_000_000_000).append("g");
                }
                self.historyLines[i.count++] = padding[7 - buf.length()] + buf;
                buf.setLength(1);
            });
        }

        // Now render the screen text
        synchronized (context.moveBuffer) {
            // Integer.MIN_VALUE in bestScores[0] means no scored line yet, so the area is cleared
            // and nothing more is drawn. The moveBuffer lock is held for all reads here, so they
            // are consistent against any code that locks the same object.
            if (ms.bestScores[0] == Integer.MIN_VALUE) {
                clearSolutionArea(screen);
                return;
            }

            // Draw total move count
            var str = (ms.bestScores[0] + "+" + ms.bestScores[1]) + padding[2];

            // Draw scoring first
            var lastColor = text.getForegroundColor();
            // Shows the best score pair "w+b" in the highlight color at column 25 of row 7, with
            // two trailing spaces.
            text.setForegroundColor(highlightColor);
            text.putString(25, 7, str, SGR.BOLD);
            text.setForegroundColor(lastColor);

            // Now draw scoring lines
            TextColor regularFg = highlightColor;

            // Covers 2 sides by 16 slots, each on row vIdx + 8, so rows 8 to 23: the same rows
            // clearSolutionArea blanks.
            for (int colorIdx = 0; colorIdx <= 1; colorIdx++) {
                for (int vIdx = 0; vIdx <= 15; vIdx++) {

                    // Set text color
                    var depth = ms.depths[colorIdx][vIdx];
                    // A depth of -1 means no bracketed piece and uses the strategy color; any
                    // other depth uses blackMoveColor. The color is switched only when it changes.
                    var fg = depth == -1 ? strategyTextColor : blackMoveColor;
                    if (fg != lastColor) {
                        text.setForegroundColor(depth == -1 ? strategyTextColor : blackMoveColor);
                        lastColor = fg;
                    }

                    m.setLength(0);
                    var moves = ms.entries[colorIdx][vIdx];
                    int score = ms.upperBounds[colorIdx][vIdx];
                    // Right-aligns the score in two columns and shows 0 as a blank, so 7 gives " 7
                    // " and 12 gives "12 ".
                    if (score < 10) { m.append(" "); };
                    m.append(score == 0 ? " " : score).append(" ");
                    int vMt0 = ms.lowerBounds[colorIdx][vIdx];
                    // The lowerBounds entry picks the piece in PieceTable.pieces whose key starts
                    // the line.
                    var pVMt0 = PieceTable.pieces[colorIdx][vMt0];
                    m.append(pVMt0.key());
                    var move = moves.head;
                    var tail = moves.tail;
                    // from holds the square of the previous step: -1 for piece indices 24, 25, 30
                    // and 31, otherwise the piece's text value. A node whose square equals it is
                    // written as "-??-" plus the square instead of a dash.
                    int from = vMt0 == 24 || vMt0 == 25 || vMt0 == 30 || vMt0 == 31
                            ? -1 : pVMt0.text;
                    // Walks the linked entries from head and stops after tail. Each node adds "x",
                    // the captured piece key and "|" when vMt is non-negative, otherwise a dash,
                    // then the square name.
                    while (move != null) {
                        var node = (PssNode) move.value;
                        if (node.vMt >= 0) {
                            m.append('x'); m.append(PieceTable.pieces[BoardConstants.colors[colorIdx]][node.vMt].key()); m.append('|');
                        } else if (from == node.square) {
                            m.append("-??-");
                        } else
                            m.append('-');

                        m.append(Squares.toName(node.square));

                        // Promotion
                        if (node.sign == 2) {
                            // sign 2 appends "=" and the letter Symbol.lengthsB gives for the
                            // moving piece index.
                            var type = Symbol.lengthsB[vMt0];
                            m.append('=').append(Piece.symbolTable[0][type]);
                        }

                        if (move == tail) {
                            break;
                        }

                        from = node.square;
                        move = move.getNext();
                    }
                    if (depth != -1) {
                        var pieceMt = PieceTable.pieces[BoardConstants.colors[colorIdx]][depth];
                        m.append(" ").append("(").append(pieceMt.key()).append(")");
                    }
                    // Fixes the width at 37: short lines are padded and long ones cut, so the
                    // white text ends before the black column at x = 37.
                    if (m.length() < 37) {
                        m.append(padding[37 - m.length()]);
                    } else if (m.length() > 37) {
                        m.setLength(37);
                    }

                    // Now regular output
                    String superScript = null;
                    // Only black rows get a superscript, taken from the historyLines slot with the
                    // same vIdx.
                    if (colorIdx == 1 && historyLines[vIdx] != null) {
                        if (m.length() > 37) {
                            m.setLength(37);
                        }
                        superScript = historyLines[vIdx];
                    }

                    String pTextMove = m.toString();
                    // The padding after the text blanks the rest of the row, up to maxWidth
                    // columns.
                    text.putString(colorIdx == 0 ? 0 : 37, vIdx + 8, pTextMove + padding[Math.min(maxWidth, tScreenWidth-pTextMove.length()-37)], SGR.BOLD);

                    // Render the superscript
                    if (superScript != null) {
                        var lastFg = lastColor;
                        text.setForegroundColor(regularFg);
                        // Right-aligned in seven columns at x = 72. regularFg toggles after each
                        // drawn superscript, so labels and counts alternate between the two
                        // highlight colors.
                        text.putString(72, vIdx + 8, padding[7 - superScript.length()] + superScript, SGR.BOLD);
                        text.setForegroundColor(lastFg);
                        regularFg = regularFg == altHighlightColor ? highlightColor : altHighlightColor;
                    }
                }
            }
        }
    }

    /**
     * Blanks rows 8 to 23 across the capped screen width: the 16 variation rows of
     * drawSolutionBlock.
     */
    protected final void clearSolutionArea(TerminalScreen screen) {
        var text = screen.newTextGraphics();
        int tScreenWidth = screenWidth(screen);
        for (int i = 0; i <= 15; i++) {
            text.putString(0, i + 8, padding[tScreenWidth], SGR.BOLD);
        }
    }

    /**
     * Prints "maximum/minimum/allocated m/total g" right-aligned on row 6. minimum is shown in
     * thousands when positive and as the duration field otherwise. The gigabyte figure divides by
     * 100,000,000 in integers and then by 10: 3,456,000,000 allocated plus free bytes gives 34,
     * shown as "3.4g". Twelve leading spaces erase a longer previous string.
     */
    protected final void drawCounters(TerminalScreen screen, SearchContext context) {
        int tScreenWidth = screenWidth(screen);
        var text = screen.newTextGraphics();

        // Draw current counts
        text.setForegroundColor(memoryColor);
        String s = "";
        var count = context.results.statistics;
        var percent = count.maximum;
        var minimum = count.minimum > 0 ? (count.minimum / 1_000) + "k" : String.valueOf(count.duration);
        if (context.currentSolver != null) {
            s = "/" + (context.currentSolver.allocatedBytes() / 1000000) + "m/" + ((double)((context.currentSolver.allocatedBytes() + context.currentSolver.freeBytes()) / 100_000_000) / 10) + "g";
        } else {
            s = "/0m/0.0g";
        }
        s = padding[12] + percent + "/" + minimum + s;
        text.putString(tScreenWidth - s.length() - 1, 6, s, SGR.BOLD);

    }

    /**
     * Lists up to 14 statistics ranges from row 9, skipping those named "UNUSED". Each row shows
     * (t0 - timestamp) / 1000 in the dim color, seconds when timestamps are in milliseconds, then
     * hash, description and name from column 10. The total in thousands goes right-aligned on row
     * 9.
     */
    protected void drawCurrent(TerminalScreen screen, SearchContext context) {
        var text = screen.newTextGraphics();
        var buf = new StringBuilder(30);
        buf.append(" ");
        var row = new SolverReport();
        long t0 = System.currentTimeMillis();
        int tScreenWidth = screenWidth(screen);

        // forEachRange gets the bounds 0 and 24; the 14-row limit still applies inside.
        context.statistics.forEachRange(x -> {
            if (Objects.equals(x.name, "UNUSED")) {
                return;
            }
            if (row.count >= 14) {
                return;
            }
            // buf keeps a leading space; the age is padded to eleven characters including it.
            buf.append((t0 - x.timestamp) / 1000);
            buf.append(padding[11 - buf.length()]);
            text.setForegroundColor(dimColor);
            text.putString(0, 9 + row.count, buf.toString(), SGR.BOLD);
            buf.setLength(1);

            // Pads hash to position 26 of buf, then adds description and name. The substring from
            // index 1 drops the leading space and cuts the text to the screen width.
            buf.append(x.hash);
            buf.append(padding[26 - buf.length()]);
            buf.append(x.description);
            buf.append(" ");
            buf.append(x.name);
            if (buf.length() < tScreenWidth) {
                buf.append(padding[tScreenWidth - buf.length()]);
            }

            text.setForegroundColor(moveColor);
            text.putString(10, 9 + row.count++, StringUtility.substring(buf.toString(), 1, tScreenWidth), SGR.BOLD);
            buf.setLength(1);

        }, 0, 24);
        // Rows below the list are blanked only in columns 50 to 99, down to row 23.
        for (int i = row.count; i <= 14; i++) {
            text.putString(50, 9 + i, padding[50], SGR.BOLD);
        }
        String s = context.statistics.total / 1_000 + "k";
        text.putString(tScreenWidth - 15, 9, padding[14 - s.length()] + s, SGR.BOLD);
    }

    /**
     * While cooking with a scored line, shows the first six moves of the current path, each as
     * piece symbol plus square, right-aligned on row 4; otherwise writes 25 blanks there. The path
     * is read up to index 5, so it must hold at least six moves.
     */
    protected final void drawPosition(TerminalScreen screen, SearchContext context) {
        if (!context.cooking || context.moveBuffer.bestScores[0] == Integer.MIN_VALUE) {
            var str = padding[25];
            var text = screen.newTextGraphics();
            text.setForegroundColor(statusColor);
            text.putString(screenWidth(screen) - str.length(), 4, str);
            return;
        }
        var moves = context.moveStack.currentPath();
        var builder = new StringBuilder(20);
        for (int i = 0; i < 6; i++) {
            var move = moves[i];
            builder.append(Piece.symbols[Symbol.lengthsA[move.piece]]).append(Squares.toName(move.square)).append(" ");
        }
        String str = builder.toString();
        var text = screen.newTextGraphics();
        text.setForegroundColor(statusColor);
        text.putString(screenWidth(screen) - str.length(), 4, str);
    }

    /**
     * Shows "n solution(s), m cook(s)" right-aligned on row 3, with the cook part in cookedColor.
     * It draws only while there is no verdict or the verdict is Cooked, and it adds the counts of
     * earlier retraction searches from lastResult. For example, 3 live solutions and 1 cook in
     * lastResult give "3 solutions, " then "1 cook". Nothing is drawn when both totals are zero.
     */
    protected final void drawSolutionCount(TerminalScreen screen, SearchContext context) {
        if (context.results.verdict != null && context.results.verdict != ResultStatus.Cooked) {
            return;
        }
        int count = context.results.firstFreeSlot();
        int cookCount = context.results.cookCount();
        if (lastResult != null) {
            count += lastResult.solutionCount;
            cookCount += lastResult.cookCount;
        }
        if (count > 0 || cookCount > 0) {
            var s1 = "";
            var s2 = "";
            if (count > 0) {
                s1 = count + " solution" + (count > 1 ? "s" : "");
                if (cookCount > 0) {
                    s1 += ", ";
                }
            }
            if (cookCount > 0) {
                s2 = cookCount + " cook" + (cookCount > 1 ? "s" : "");;
            }
            var text = screen.newTextGraphics();
            text.setForegroundColor(solutionCountColor);
            var tScreenWidth = screenWidth(screen);
            text.putString(tScreenWidth - (s2.length() + s1.length()) - 1, 3, s1, SGR.BOLD);
            text.setForegroundColor(cookedColor);
            text.putString(tScreenWidth - s2.length() - 1, 3, s2, SGR.BOLD);
        }
    }

    /**
     * Solves every problem in the input file on one terminal screen, then exits the JVM. For each
     * board it resets state, draws the board and writes a header to the output file. It then
     * solves the position or each retraction, shows the verdict and appends the report. After the
     * last board it waits for one key.
     */
    public final void run() throws IOException {
        logWriter.println("Starting Alnono 2.5 Copyright 2023/24 Max Muster with parameters:" + params.describe() + "\n");

        var self = this;
        var factory = new DefaultTerminalFactory().setTerminalEmulatorTitle("Alnono 2.5");

        Terminal terminal = factory.createTerminal();

        // When the factory returns a Swing window, it gets the bundled icon, and closing it exits
        // the JVM.
        if (terminal instanceof JFrame) {
            var icon = new ImageIcon(self.getClass().getResource("/icons/icon.png"));
            var frame = ((JFrame)terminal);
            frame.setIconImage(icon.getImage());
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        }

        // try-with-resources closes the screen; any failure escaping the body is printed to
        // stderr, and System.exit(0) still runs.
        try (TerminalScreen screen = new TerminalScreen(terminal)) {
            screen.startScreen();
            screen.setCursorPosition(null);
            self = this;

            // Draw the heading
            {
                var text = screen.newTextGraphics();
                text.setForegroundColor(titleColor);
                String s = "Alnono 2.5 Copyright 2023/24 Max Muster";
                text.putString(screenWidth(screen) - s.length() - 1, 0, s, SGR.BOLD);
            }

            // Start with an empty output file
            {
                // Deletes and recreates the output file empty, so earlier reports are lost; every
                // writeOutput call appends after this.
                var outputFile = new File(self.params.outputFileName);

                if (outputFile.exists()) {
                    outputFile.delete();
                }
                outputFile.createNewFile();
            }

            // Read boards from file
            var boards = new ArrayList<Board>();
            {
                String inputFileName = params.inputFileName;
                String line;
                String source = null;

                // Blank and "#" lines are skipped. A line containing "/" sets the position for the
                // boards that follow, and any other line is a half-move count creating a board
                // with the latest position. A position line followed by "6" and "8" gives two
                // boards of one position; a count before any position line passes a null source.
                for (var textLine : IOUtility.readLines(new File(inputFileName), "UTF-8")) {
                    line = textLine;
                    if (!StringUtility.hasText(line) || line.startsWith("#")) {
                        continue;
                    }
                    if (line.contains("/")) {
                        source = line.trim();
                        continue;
                    }

                    // Parse half move count
                    int halfMoves = Integer.parseInt(line.trim());
                    // A count above 120, like a line that is not a number, ends the whole run
                    // through the outer catch.
                    if (halfMoves > 120) {
                        throw new UnsupportedOperationException("Number of half moves may not exceed 120");
                    }
                    boards.add(new Board(source, halfMoves));
                }
            }

            // Follows each board with a copy one half-move shorter, so boards for 6 and 8 become
            // 6, 5, 8, 7.
            if (params.includeTestWithHalfMoveLess) {
                var boards2 = new ArrayList<Board>();
                for (var board: boards) {
                    boards2.add(board);
                    boards2.add(new Board(board.position.source, board.halfMoves - 1));
                }
                boards = boards2;
            }

            // We have stored boards, now solve them...
            for (int j = 0; j < boards.size(); j++) {
                var board = boards.get(j);
                // -1 marks a single-board run, for which the "Nr:" text is left out on screen and
                // in the file.
                int remainingCount = boards.size() == 1 ? -1 : j + 1;
                int totalCount = boards.size();

                int tScreenWidth;

                // Prepare the board for drawing
                {
                    // Clears all per-board state before drawing; each solve calls reset again.
                    lastResult = null;
                    Arrays.fill(self.historyLines, null);
                    self.retractionIndex = -1;
                    self.strategyCount = 0;
                    self.retractionSearch = null;
                    self.retractionState = null;
                    self.retractionEnabled = false;
                    self.reset();

                    ConfigLoader.createStrategyDirectory(self.params, board);

                    // A null board gets an error message and is skipped; createStrategyDirectory
                    // has already been called with it.
                    if (board == null) {
                        var boardInfo = screen.newTextGraphics();
                        boardInfo.setForegroundColor(cookedColor);
                        boardInfo.putString(1, 2, "Invalid input. Problem could not be loaded.");
                        screen.refresh();
                        continue;
                    }

                    tScreenWidth = screenWidth(screen);
                    self = this;
                    var text = screen.newTextGraphics();
                    // Clears a 60-column block on rows 3 to 7 at the right edge, where the
                    // previous board's status lines were.
                    int boardMoveX = tScreenWidth - 60 - 1;
                    for (int i = 3; i <= 7; i++) {
                        text.putString(boardMoveX, i, padding[60], SGR.BOLD);
                    }
                    if (totalCount > 1) {
                        var text2 = screen.newTextGraphics();
                        text2.setForegroundColor(countColor);
                        String s = "Nr: " + remainingCount + "/" + totalCount;
                        s = padding[15 - s.length()] + s;
                        text2.putString(tScreenWidth - s.length() - 11, 1, s, SGR.BOLD);
                    }
                    self.drawBoard(screen, board);
                    screen.refresh();
                }

                try {
                    // Retractions are generated only in "kingInCheck" mode and only when the
                    // generated position is in check; otherwise the position is solved directly.
                    if ("kingInCheck".equals(self.params.retractionMode)) {
                        self.retractionSearch = new MoveGenerator(board).generateMoves();
                        if (self.retractionSearch.inCheck) {
                            self.retractionEnabled = true;
                            self.retractionState = new RetractionMoves();
                            self.retractionState.findPreviousMoves(self.retractionSearch);
                        }
                    }

                    String id = null;
                    Object cacheImportStatus = null;

                    // Include some basic info on the search in the file
                    var message = new StringBuilder();
                    // Writes a header to the output file before solving: title, optional board
                    // number, start time, and the board text with "//" removed and "Position"
                    // indented.
                    message.append("\n /* ****************************************************************************************** */");
                    message.append("\n /* ").append(StringUtility.rpad("Alnono 2.5 Copyright 2023/24 Max Muster", " ", 91)).append("*/");
                    message.append("\n /* ****************************************************************************************** */");
                    message.append("\n\n");
                    if (remainingCount >= 0) {
                        message.append("   Nr: ").append(remainingCount).append("/").append(totalCount).append("\n");
                    }
                    if (StringUtility.hasText(id)) {
                        message.append("   ID: ").append(id).append("\n");
                    }
                    message.append("\n   Starting at: ").append(DateUtility.format(new Date(), "HH:mm:ss; dd.MM.YYYY"));
                    if (cacheImportStatus != null) {
                        message.append("\n   Cache capacity: ").append(cacheImportStatus);
                    }
                    message.append(board.toString().replace("//", "").replace("Position", "   Position"));
                    message.append("\n\n");
                    self.writeOutput(message.toString());
                    long startTime = System.nanoTime();
                    // lastPatterns, whiteMove and whiteWinning are shared by all retraction
                    // searches of this board, so their state carries from one solve to the next.
                    ProtectionPattern[] lastPatterns = new ProtectionPattern[2];
                    var whiteMove = new BooleanHolder(true);
                    var whiteWinning = new BooleanHolder(false);

                    ScoreBound[] boundGrid = new ScoreBound[2];
                    EvalTable[] eval = new EvalTable[2];
                    if (self.retractionEnabled) {
                        // Each retracted move is solved on its successor board. retractionIndex
                        // makes drawBoard show it, applyMove rebuilds boundGrid and eval for it,
                        // and tolerateError is true, so a PositionException just skips the move.
                        for (int i = 0; i < self.retractionState.moves.size(); i++) {
                            Move rMove = (Move) self.retractionState.moves.get(i);
                            Board rBoard = (Board) self.retractionState.successors.get(rMove);
                            self.retractionIndex = i;
                            self.drawBoard(screen, rBoard);
                            screen.refresh();

                            // Recreate the boundGrid for currently applied move
                            ChessUtils.applyMove(rMove, boundGrid, eval);

                            // Now run solver as usual
                            var result = self.solve(rMove, rBoard, screen, startTime, lastPatterns, whiteMove, whiteWinning, true, boundGrid, eval);
                            // A result gets the retracted move added to every cook line and
                            // solution variation and is then merged into lastResult, which holds
                            // the board's totals.
                            if (result != null) {
                                if (self.params.histogramMode) {
                                    self.printRetracted(rMove);
                                    self.printHistogram(rMove, result.histogram);
                                }
                                // Attach the retracted move to all found lines
                                for (Cook cook : (List<Cook>) result.cooks) {
                                    for (SolutionLine line : cook.lines) {
                                        SolverReport.addRetraction(line, rMove);
                                    }
                                }
                                for (MoveNode node : (List<MoveNode>) result.solutions) {
                                    SolverReport.addRetraction(node.variation, rMove);
                                }
                                self.lastResult = SolvingResult.merge(self.lastResult, result);
                            }

                            // Abort immediately in case of error
                            if (self.lastResult != null && (self.lastResult.verdict == ResultStatus.Aborted || self.lastResult.verdict == ResultStatus.Exception)) {
                                // An Aborted or Exception verdict in the merged result stops the
                                // remaining retractions.
                                break;
                            }
                        }
                    } else {
                        // Without retraction, applyMove gets null and the single result replaces
                        // lastResult; a PositionException reaches the catch below.
                        ChessUtils.applyMove(null, boundGrid, eval);
                        self.lastResult = self.solve(null, board, screen, startTime, lastPatterns, whiteMove, whiteWinning, false, boundGrid, eval);
                    }
                    // With no result at all, whether every retraction was skipped or a
                    // BoardException occurred, the board is reported as NoSolution with the
                    // elapsed seconds and an empty histogram.
                    if (self.lastResult == null) {
                        self.lastResult = new SolvingResult(ResultStatus.NoSolution, 0, 0,
                            null, (System.nanoTime() - startTime) / 1_000_000_000, new Histogram());
                    }

                    // Let subclasses draw pending output
                    self.drawQueued(screen);

                    // Render the result further down
                    var text2 = screen.newTextGraphics();
                    // Blanks the status fields on rows 3 and 4 before the verdict is written.
                    text2.putString(screenWidth(screen) - 20, 3, padding[20]);
                    text2.putString(screenWidth(screen) - 30, 4, padding[30]);
                    String status = "";
                    // A null verdict gets the aborted color but no status text, since the text is
                    // written only in the else branch.
                    if (self.lastResult.verdict == null) {
                        text2.setForegroundColor(abortedColor);
                    } else {
                        switch (self.lastResult.verdict) {
                            case NoSolution: {
                                // Render with special message in case of histogram mode
                                if (self.params.histogramMode) {
                                    text2.setForegroundColor(doneColor);
                                    status = "Done. Histogram completed";
                                } else {
                                    text2.setForegroundColor(noSolutionColor);
                                    status = "Done. No solutions found";
                                }
                                break;
                            }
                            case Correct: {
                                text2.setForegroundColor(doneColor);
                                int count = self.lastResult.solutionCount;
                                status = "Done. Found " + count + " solution" + (count > 1 ? "s" : "");
                                break;
                            }
                            case Cooked: {
                                text2.setForegroundColor(cookedColor);
                                int sCount = self.lastResult.solutionCount;
                                int cCount = self.lastResult.cookCount;
                                // For example, 0 solutions and 2 cooks give "Cooked. Found no
                                // solution and 2 cooks".
                                String sols = sCount == 0 ? "no solution" : sCount + " solution" + (sCount > 1 ? "s" : "");
                                String cooks = cCount + " cook" + (cCount > 1 ? "s" : "");
                                status = "Cooked. Found " + sols + " and " + cooks;
                                break;
                            }
                            case Exception: {
                                text2.setForegroundColor(exceptionColor);
                                status = "Please report to feedback@solver.example";
                                break;
                            }
                            case Aborted: {
                                text2.setForegroundColor(abortedColor);
                                int sCount = self.lastResult.solutionCount;
                                int cCount = self.lastResult.cookCount;
                                String cooks = cCount + " cook" + (cCount > 1 ? "s" : "");
                                String sols = sCount + " solution" + (sCount > 1 ? "s" : "");
                                // Reports partial counts: 2 solutions and 0 cooks give "No cook
                                // and 2 solutions found so far".
                                if (self.params.histogramMode) {
                                    status = "Histogram not yet completed";
                                } else if (sCount > 0 && cCount > 0) {
                                    status = sols + " and " + cooks + " found so far";
                                } else if (sCount > 0) {
                                    status = "No cook and " + sols + " found so far";
                                } else if (cCount > 0) {
                                    status = "No solution and " + cooks + " found so far";
                                } else {
                                    status = "No solution and no cook found so far";
                                }
                                break;
                            }
                        }

                        // Shows the last strategy of each side with the index n of n; both lists
                        // must be non-empty here.
                        if (self.solverContext != null) {
                            var whiteStrategies = self.solverContext.sides[0].strategies;
                            var blackStrategies = self.solverContext.sides[1].strategies;

                            this.drawPairLines(screen, (ProtectionPattern) whiteStrategies.get(whiteStrategies.size() - 1), (ProtectionPattern) blackStrategies.get(blackStrategies.size() - 1),
                                whiteStrategies.size() - 1, whiteStrategies.size(), blackStrategies.size() - 1, blackStrategies.size());
                        }

                        if (self.lastResult.verdict == ResultStatus.Exception) {
                            text2.putString(screenWidth(screen) - 17, 4, "Internal failure", SGR.BOLD);
                        } else if (self.lastResult.verdict == ResultStatus.Aborted) {
                            text2.putString(screenWidth(screen) - 10, 4, "Cancelled", SGR.BOLD);
                        }
                        // The status goes right-aligned on row 5.
                        text2.putString(screenWidth(screen) - status.length() - 1, 5, status, SGR.BOLD);
                    }
                    screen.refresh();

                    // updateStats is called once more with a null move after all searches of the
                    // board.
                    self.updateStats(null, whiteWinning.value);

                    // Also print the histogram if needed
                    if (self.params.histogramMode) {
                        self.printRetracted(null);
                        self.printHistogram(null, self.lastResult.histogram);
                    }

                    // The board's final report is appended after any solution and histogram text
                    // written during the search.
                    String info = SolverReport.formatResult(self.lastResult, self.params.histogramMode);
                    self.writeOutput(info);

                } catch (Throwable e) {
                    // Any failure on one board is written to the output file and the loop moves on
                    // to the next board. A SearchAbortException gets a fixed message instead of a
                    // stack trace.
                    if (e instanceof SearchAbortException) {
                        self.output.appendLine("   Reading strategies from file failed: Directory not found. It seems the strategies were not previously saved to disk.");
                    } else {
                        self.output.appendLine(SolverReport.stackTraceOf(e));
                    }
                }
            }
            // Waits for a key so the last screen stays visible before the exit.
            screen.readInput();

        } catch (Throwable t) {
            t.printStackTrace();
        }

        System.exit(0);
    }

    /**
     * Called in histogram mode just before the matching histogram is printed, with the retracted
     * move, or with null for the board's totals.
     */
    protected abstract void printRetracted(Move move);

    /**
     * Runs one search: reset, a new StrategyAnalysis for the position stored in solverContext,
     * runUI, then collectResults. A PositionException returns null when tolerateError is set and
     * is rethrown otherwise. A BoardException always returns null, and an interruption is rethrown
     * wrapped in a RuntimeException.
     */
    private SolvingResult solve(Move move, Board position, TerminalScreen screen, long startTime, ProtectionPattern[] lastPatterns,
                                BooleanHolder whiteMove, BooleanHolder whiteWinning, boolean tolerateError, ScoreBound[] boundGrid, EvalTable[] eval) {
        reset();
        try {
            solverContext = new StrategyAnalysis(position, params);

            runUI(move, screen, startTime, lastPatterns, whiteMove, whiteWinning, boundGrid, eval);
            return collectResults();
        } catch (PositionException e) {
            if (tolerateError) {
                return null;
            }
            throw e;

        } catch (BoardException e) {
            return null;

        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Called at the start of every board and again at the start of every solve.
     */
    protected abstract void reset();

    /**
     * Performs the search for one position and returns when it is done. solverContext is already
     * set, and last is the retracted move or null.
     */
    protected abstract void runUI(Move last, TerminalScreen screen, long startTime, ProtectionPattern[] lastPatterns,
                                  BooleanHolder whiteMove, BooleanHolder whiteWinning, ScoreBound[] boundGrid, EvalTable[] eval) throws InterruptedException;

    /**
     * run calls this once per board, with a null move and the final whiteWinning value, and
     * ignores the return value.
     */
    protected abstract boolean updateStats(Move last, boolean whiteWinning);

    /**
     * Supplies the result of the search runUI just finished; null counts as no result.
     */
    protected abstract SolvingResult collectResults();

    /**
     * Hook run after all searches of a board and before the verdict is drawn; empty by default.
     */
    protected void drawQueued(TerminalScreen screen) {
    }

    /**
     * Polls without waiting and maps one key to a code: 1 for Ctrl+C or end of input, 2 for s or
     * S, 3 for up or down arrow, 4 for left, 5 for right, 0 for any other key or none.
     */
    protected final int readCommand(TerminalScreen screen) {
        var input = screen.pollInput();
        return input != null ? (input.getCharacter() != null && input.isCtrlDown() && input.getCharacter().charValue() == 'c') || input.getKeyType() == KeyType.EOF
            ? 1 : input.getCharacter() != null && (input.getCharacter().charValue() == 's' || input.getCharacter().charValue() == 'S') ? 2
            : input.getKeyType() == KeyType.ArrowDown || input.getKeyType() == KeyType.ArrowUp ? 3
            : input.getKeyType() == KeyType.ArrowLeft ? 4 : input.getKeyType() == KeyType.ArrowRight ? 5 : 0 : 0;
    }

    protected final void printSkipped(long solutionNumber) {
        // Appends a numbered line about a skipped strategy to the output file.
        writeOutput("\n Skipped strategy: " + solutionNumber + "\n");
    }

    /**
     * Writes the solutions from index solutionCount up to firstFreeSlot when the count changed,
     * and returns the new count. The caller passes that count back next time, so each solution is
     * written once. Strategies are printed on every call.
     */
    protected final int printSolutionCount(Move retracted, SearchContext codeTree, int solutionCount, boolean hasCooks) {
        int newCount = codeTree.results.firstFreeSlot();
        if (solutionCount != newCount) {
            writeOutput(SolverReport.formatSolutions(retracted, codeTree.results, solutionCount, newCount, hasCooks, params.pgnOutput, params.printSolutionStrategyForDebug));
        }
        printStrategies(codeTree.results.histogram);
        return newCount;
    }

    /**
     * Works only with params.printStrategies set. Each histogram entry is numbered by
     * strategyCount, which runs on across calls and restarts per board.
     */
    protected final void printStrategies(Histogram histogram) {
        if (!params.printStrategies) {
            return;
        }
        var strategies = new StringBuilder();
        String[] list = histogram.toStringArray();
        if (list.length > 0) {
            for (var s: list) {
                strategies.append("\n").append(++strategyCount).append(": ").append(s).append("\n");;
            }
        }
        writeOutput(strategies.toString());
    }

    /**
     * Writes the cooks from oldCookCount up to cookCount, each with optional strategy lines and a
     * separator, and returns the new count for the next call. A non-null retracted move is first
     * added to every written line, which changes the Cook's lines. Lines are PGN when pgnOutput is
     * set, otherwise the line text indented three spaces.
     */
    protected final int printCookCount(Move retracted, SearchContext codeTree, int oldCookCount, boolean suppressHeader, boolean printStrategies) {
        int cookCount = codeTree.results.cookCount();
        if (oldCookCount != cookCount) {
            String cookLines;
            if (cookCount > oldCookCount) {
                var builder = new StringBuilder();
                if (!suppressHeader) {
                    builder.append("   Found solutions: \n");
                }
                for (int i = oldCookCount; i < cookCount; i++) {
                    Cook cook = (Cook) codeTree.results.cooks.get(i);
                    if (printStrategies) {
                        builder.append("\n     Strategy:\n     ").append(cook.view.formatLines(0, 1000)).append("\n     ")
                                .append(cook.view.formatLines(1, 1000)).append("\n");
                    }
                    for (SolutionLine line : cook.lines) {
                        if (retracted != null) {
                            SolverReport.addRetraction(line, retracted);
                        }
                        if (params.pgnOutput) {
                            builder.append("\n   ").append(SolverReport.toPgn(line)).append("\n");
                        } else {
                            builder.append("\n   ").append(line.toString().replace("\n", "\n   ")).append("\n");
                        }
                    }
                    builder.append("\n   /* ****************************************************************************************** */ \n");
                }
                cookLines = builder.toString();
            } else {
                cookLines = null;
            }
            writeOutput(cookLines);
        }
        return cookCount;
    }

    private void printHistogram(Move move, Histogram histogram) {
        // The move is the retracted one, or null for the board's merged histogram.
        String historyStr = SolverReport.formatHistogram(move, histogram);
        writeOutput(historyStr);
    }

    /**
     * Every report goes through here to the file logger on outputFileName.
     */
    protected final void writeOutput(String text) {
        output.appendLine(text);
    }
}
