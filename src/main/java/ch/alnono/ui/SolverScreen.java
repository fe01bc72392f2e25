/*
 * Drives a Lanterna terminal front end for a chess-problem solver and writes its report to the
 * output file. run reads every problem from the input file, can pair each with a copy one half
 * move shorter, and hands each one to computeAndShowSolution. That method resets the per-problem
 * fields, draws the board, and solves either the position itself or each retraction found in
 * king-in-check mode, merging the partial results before it shows and logs the final status. The
 * search itself is left to subclasses through searchStrategy and buildResult. The protected draw,
 * readCommand and print helpers cover the screen panels, key input and log output, and they read
 * the same per-problem fields (game, retractIndex, result, annotations).
 */
package ch.alnono.ui;

import ch.alnono.commons.Indexes;
import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.paths.Encoding;
import ch.alnono.commons.paths.NameTable;
import ch.alnono.commons.game.GameStateException;
import ch.alnono.commons.game.IllegalMoveException;
import ch.alnono.commons.moves2.Move;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.commons.scoring.Score;
import ch.alnono.commons.symbols.PieceSymbols;
import ch.alnono.commons.lists.Bucket;
import ch.alnono.commons.lists.Link;
import ch.alnono.commons.util.Triple;
import ch.alnono.commons.util.sync.BoardHelper;
import ch.alnono.commons.util.helper.BooleanRef;
import ch.alnono.commons.util.mutable.IntHolder;
import ch.alnono.path.PathEntry;
import ch.alnono.chess.movegen.LastMoveGenerator;
import ch.alnono.chess.movegen.MoveGenerator;
import ch.alnono.chess.movegen.PositionAnalyzer;
import ch.alnono.solver.ConditionParser;
import ch.alnono.solver.FileLogger;
import ch.alnono.solver.StrategyState;
import ch.alnono.solver.SolutionReport;
import ch.alnono.solver.SolverException;
import ch.alnono.solver.StrategyFiles;
import ch.alnono.chess.notation.ParseResult;
import ch.alnono.chess.notation.SanParser;
import ch.alnono.solver.cache.ResultType;
import ch.alnono.solver.cache.Solution;
import ch.alnono.solver.cache.SolverResult;
import ch.alnono.solver.cache.SolverState;
import ch.alnono.search.strategy.StrategyCounters;
import ch.alnono.search.strategy.StrategyPattern;
import ch.alnono.search.strategy.pool.StrategyHistogram;
import ch.alnono.chess.analysis.query.condition.StrategyConditions;
import ch.alnono.cache2.SearchTables;
import ch.alnono.cache2.Weight;
import ch.alnono.chess.castling.CacheEntry;
import ch.alnono.search.state.condition.PpmContext;
import ch.alnono.chess.board.model.graph.Graph;
import ch.alnono.pss.state.PssState;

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
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import lombok.SneakyThrows;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

import org.eclipse.scout.rt.platform.util.Assertions;
import org.eclipse.scout.rt.platform.util.IOUtility;
import org.eclipse.scout.rt.platform.util.StringUtility;
import org.eclipse.scout.rt.platform.util.date.DateUtility;

public abstract class SolverScreen {
    /**
     * Lookup of blank strings: padding[n] holds n spaces, for n from 0 to 199. Draw methods append
     * padding so that a shorter string overwrites any longer text drawn there before.
     * getScreenWidth caps widths at 199, which keeps indexes like padding[width] inside the array.
     */
    protected static final String[] padding = new String[200];

    static {
        padding[0] = "";
        // Each entry is the previous one plus one space, so the table fills in a single pass.
        for (int i = 1; i < padding.length; i++) {
            padding[i] = padding[i - 1] + " ";
        }
    }

    /**
     * Board square backgrounds; these and the colours below are fixed RGB values parsed once when
     * the class loads.
     */
    private static TextColor brownSquare = TextColor.Factory.fromString("#A76B50");
    private static TextColor greySquare = TextColor.Factory.fromString("#CCCCCC");
    private static TextColor whiteText = TextColor.Factory.fromString("#FFFFFF");
    private static TextColor darkText = TextColor.Factory.fromString("#424242");
    private static TextColor headerText = TextColor.Factory.fromString("#FFFFFF");
    protected static final TextColor titleColor = TextColor.Factory.fromString("#9D6C82");
    private static TextColor clockColor = TextColor.Factory.fromString("#9D6C82");
    private static TextColor nrColor = TextColor.Factory.fromString("#9D6C82");
    private static TextColor timeColor = TextColor.Factory.fromString("#CCCCCC");
    private static TextColor highlightColor = TextColor.Factory.fromString("#E1D1FF");
    private static TextColor dimColor = TextColor.Factory.fromString("#B0A0CE");
    /**
     * Set in the later static initializer; the top and bottom label lines of drawLastMoves share
     * this one colour.
     */
    private static TextColor topLineColor;
    private static TextColor bottomLineColor;
    protected static final TextColor accentColor = TextColor.Factory.fromString("#5B867F");
    private static TextColor retractColor = accentColor;
    private static TextColor solutionColor = TextColor.Factory.fromString("#BAD5CE");
    private static TextColor doneColor = TextColor.Factory.fromString("#8888E1");
    private static TextColor warningColor = TextColor.Factory.fromString("#CD7574");
    private static TextColor noSolutionColor = TextColor.Factory.fromString("#CD7574");
    private static TextColor errorColor = TextColor.Factory.fromString("#CD7574");
    private static TextColor abortedColor = TextColor.Factory.fromString("#CD7574");
    private static TextColor moveHighlightColor = TextColor.Factory.fromString("#D0C0FF");
    private static TextColor lightText = TextColor.Factory.fromString("#FFFFFF");
    private static TextColor counterColor = TextColor.Factory.fromString("#DDACC2");
    private static TextColor commentColor = TextColor.Factory.fromString("#FFFFFF");
    private static TextColor blackMoveColor = TextColor.Factory.fromString("#9AC5BE");
    private static TextColor infoColor = TextColor.Factory.fromString("#FFFFFF");
    private static TextColor textColor = TextColor.Factory.fromString("#9D6C82");
    /**
     * Run settings read throughout: file names, the retraction mode, and the printing and
     * histogram switches.
     */
    protected final AlnonoParameters parameters;
    /**
     * Receives every log call, so all report text ends up in the output file named in the
     * parameters.
     */
    private FileLogger outputWriter;
    /**
     * Running number printed before each strategy line by printStrategies; reset to zero at the
     * start of each problem.
     */
    private long strategyCounter;
    /**
     * Sixteen slots that drawAnalysis fills with alternating key and value strings from the
     * summary stats and shows beside the side 1 rows; all are set back to null for each new
     * problem.
     */
    private final String[] annotations;
    /**
     * Analyzer of the position being solved, replaced by every solve call; drawSolutionLines and
     * the final status read its per-side pattern lists. It is volatile, so a write on one thread
     * is seen by a reader on another.
     */
    protected volatile PositionAnalyzer game;
    /**
     * Move generation result for the problem position, set only in kingInCheck retraction mode;
     * its inCheck flag decides whether retractions are searched.
     */
    private volatile MoveGenerator kingCheckInfo;
    /**
     * Retractions of a checked position: legalMoves gives them in order, and nextPositions maps
     * each move to the position it leads back to. drawBoard reads it to show the current
     * retraction.
     */
    private volatile LastMoveGenerator kingCheckSearch;
    /**
     * Index into kingCheckSearch.legalMoves of the retraction being solved, or -1 when the problem
     * position itself is shown; drawBoard uses it to choose between the retraction line and the
     * clock placeholder.
     */
    private volatile int retractIndex;
    /**
     * True when the retraction mode is kingInCheck and move generation reports the position in
     * check; computeAndShowSolution then solves each retraction instead of the position.
     */
    protected volatile boolean kingInCheck;
    /**
     * Receives the start-up line and the stack trace of any failure caught in
     * computeAndShowSolution.
     */
    private BoardHelper reporter;
    /**
     * Result merged over all retractions of the current problem so far, null at the start of each
     * problem; drawSolutionCounts adds its counts to the live counts of the running search.
     */
    private SolverResult result;

    static {
        topLineColor = TextColor.Factory.fromString("#8BB6AF");
        bottomLineColor = topLineColor;
        TextColor.Factory.fromString("#8BB8AF");
    }

    /**
     * Opens the logger for the output file at construction; run later deletes and recreates that
     * file before the first problem.
     */
    public SolverScreen(AlnonoParameters p) {
        parameters = p;
        outputWriter = new FileLogger(p.outputFileName);

        annotations = new String[16];
        reporter = new BoardHelper(p);
    }


    /**
     * Caps the width at 199 so that padding[width], used to blank a full row, stays within the
     * 200-entry table.
     */
    protected static int getScreenWidth(TerminalScreen screen) {
        return Math.min(199, screen.getTerminalSize().getColumns());
    }

    /**
     * Paints the board in the top-left corner, three columns and one row per square, then writes
     * material, move number and either the retraction line or the clock placeholder at column 25
     * and beyond. The loop variable named rank is the screen column and file is the screen row.
     * Screen row 0 reads BoardTables.squares[7], so the table's last row is drawn at the top. The
     * method ends by blanking rows 8 to 23 through clearBoardArea.
     */
    private void drawBoard(TerminalScreen screen, Score position) {
        TextCharacter[][] border = new TextCharacter[2][2];
        border[0][0] = TextCharacter.fromCharacter(' ', null, greySquare)[0];
        border[0][1] = TextCharacter.fromCharacter(' ', null, brownSquare)[0];
        border[1][0] = TextCharacter.fromCharacter(' ', null, greySquare)[0];
        border[1][1] = TextCharacter.fromCharacter(' ', null, brownSquare)[0];

        TextCharacter whiteEmpty = TextCharacter.fromCharacter(' ', null, greySquare)[0];
        TextCharacter blackEmpty = TextCharacter.fromCharacter(' ', null, brownSquare)[0];

        for (int rank = 0; rank <= 7; rank++) {
            for (int file = 0; file <= 7; file++) {
                int cord = BoardTables.squares[7 - file][rank];

                int piece = position.board.pieces[cord];
                int side = position.board.colors[cord];
                char pieceSymbol = ' ';
                if (piece != 0) {
                    pieceSymbol = PieceSymbols.symbols[side][piece];
                }

                // Square colour follows the parity of row plus column: even sums are grey, odd
                // ones brown. Each square is a blank cell, then the piece symbol in bold (white
                // for side 0, dark otherwise), then another blank cell, all on the square's
                // background.
                if ((file + rank) % 2 == 0) {
                    TextCharacter left = piece == 0 ? whiteEmpty : border[side][0];
                    TextCharacter pieceChar = piece == 0 ? whiteEmpty : TextCharacter.fromCharacter(pieceSymbol,
                            side == 0 ? whiteText : darkText, greySquare, SGR.BOLD)[0];
                    screen.setCharacter(rank * 3, file, left);
                    screen.setCharacter(rank * 3 + 1, file, pieceChar);
                    screen.setCharacter(rank * 3 + 2, file, whiteEmpty);

                } else {
                    TextCharacter left = piece == 0 ? blackEmpty : border[side][1];
                    TextCharacter pieceChar = piece == 0 ? blackEmpty : TextCharacter.fromCharacter(pieceSymbol,
                            side == 0 ? whiteText : darkText, brownSquare, SGR.BOLD)[0];
                    screen.setCharacter(rank * 3, file, left);
                    screen.setCharacter(rank * 3 + 1, file, pieceChar);
                    screen.setCharacter(rank * 3 + 2, file, blackEmpty);
                }
            }
        }
        TextGraphics gui = screen.newTextGraphics();
        gui.setForegroundColor(headerText);
        // Piece counts of both sides as a+b; the two trailing spaces erase digits left over from
        // an earlier, larger count.
        gui.putString(25, 0, position.board.sideCounts[0] + "+" + position.board.sideCounts[1] + "  ", SGR.BOLD);
        // Half moves shown as moves: halves 7 gives 7/2 = 3 with remainder 1, so "3.5 "; halves 8
        // gives "4.0 ".
        gui.putString(25, 1, (position.halves / 2) + (position.halves % 2 == 1 ? ".5 " : ".0 "), SGR.BOLD);
        // During a retraction, row 5 shows its SAN and its 1-based position among all retractions,
        // padded to 30 columns. Otherwise a zero clock is drawn at width-9, the column where
        // drawElapsedTime later writes the real eight-character time.
        if (retractIndex >= 0) {
            String m = "Retract: " + ((Move) kingCheckSearch.legalMoves.get(retractIndex)).toSan() + " (" + (retractIndex + 1)
                    + "/" + kingCheckSearch.legalMoves.size() + ")";
            gui.setForegroundColor(SolverScreen.retractColor);
            gui.putString(25, 5, m + padding[30 - m.length()], SGR.BOLD);
        } else {
            gui.setForegroundColor(clockColor);
            gui.putString(getScreenWidth(screen) - 9, 1, "00:00:00", SGR.BOLD);
        }
        clearBoardArea(screen);
    }

    /**
     * Row 4 gets the side 0 pattern label and row 3 the side 1 label, each with its 1-based index
     * and list size. Both are cut to 38 characters and padded to 38, so an older, longer label is
     * fully overwritten.
     */
    private void drawLastMoves(TerminalScreen screen, StrategyPattern sc, StrategyPattern sc2, int moveIndex1, int moveCount1, int moveIndex2, int moveCount2) {
        TextGraphics gui = screen.newTextGraphics();
        gui.setForegroundColor(topLineColor);
        String m = SolverScreen.truncate(sc.label() + " (" + (moveIndex1 + 1) + "/" + moveCount1 + ")", 38);
        gui.putString(25, 4, m + padding[38 - m.length()], SGR.BOLD);
        gui.setForegroundColor(bottomLineColor);
        String m2 = SolverScreen.truncate(sc2.label() + " (" + (moveIndex2 + 1) + "/" + moveCount2 + ")", 38);
        gui.putString(25, 3, m2 + padding[38 - m2.length()], SGR.BOLD);
    }

    /**
     * Redraws the two pattern labels only when force is set or the solver state's current
     * operators differ by identity from those in lastSC. lastSC is the caller's memo and is
     * updated here, so repeated calls with unchanged operators do no work. With no state or no
     * operators, it blanks both label rows instead.
     */
    protected final void drawSolutionLines(TerminalScreen screen, SolverState cache, StrategyPattern[] lastSC, boolean force) {
        if (cache == null || cache.operators == null) {
            TextGraphics gui = screen.newTextGraphics();
            gui.putString(25, 3, padding[38], SGR.BOLD);
            gui.putString(25, 4, padding[38], SGR.BOLD);
            return;
        }

        StrategyPattern sc = cache.operators[0];
        StrategyPattern sc2 = cache.operators[1];
        if (game == null || sc == null || sc2 == null || !force && sc == lastSC[0] && sc2 == lastSC[1]) {
            return;
        }

        lastSC[0] = sc;
        lastSC[1] = sc2;
        List<StrategyPattern> list1 = game.sides[0].patterns;
        List<StrategyPattern> list2 = game.sides[1].patterns;
        int moveIndex1 = 0;
        // Linear search by identity for the operator's position in the side's pattern list; if it
        // is absent, the index ends at the list size and the label reads size+1 over size.
        while (moveIndex1 < list1.size() && list1.get(moveIndex1) != sc) {
            moveIndex1++;
        }
        int moveIndex2 = 0;
        while (moveIndex2 < list2.size() && list2.get(moveIndex2) != sc2) {
            moveIndex2++;
        }
        drawLastMoves(screen, sc, sc2, moveIndex1, list1.size(), moveIndex2, list2.size());
    }

    protected final void drawElapsedTime(TerminalScreen screen, long startTime) {
        TextGraphics gui = screen.newTextGraphics();
        gui.setForegroundColor(clockColor);
        // Whole seconds since startTime, which must come from System.nanoTime. Example: 3725 s
        // gives minutes 62 and hours 1, then secs 3725 - 3720 = 5 and minutes 62 - 60 = 2, shown
        // as 01:02:05.
        int diff = (int) ((System.nanoTime() - startTime) / 1000000000L);
        int minutes = diff / 60;
        int hours = minutes / 60;
        int secs = diff - minutes * 60;
        minutes = minutes - hours * 60;
        String m = (hours <= 9 ? "0" : "") + hours + (minutes <= 9 ? ":0" : ":") + minutes + (secs <= 9 ? ":0" : ":") + secs;
        // Right-aligned on row 1, one column from the edge; past 99 hours the string grows and
        // starts further left.
        gui.putString(getScreenWidth(screen) - m.length() - 1, 1, m, SGR.BOLD);
    }

    /**
     * Lays out the stats entries as a grid of up to four 20-column cells across and 14 rows down
     * from row 9, then blanks every cell after the last one drawn. It does nothing unless forced
     * or the stats are marked dirty. The dirty flag is cleared inside the loop, so it stays set
     * when there are no entries.
     */
    protected static void drawHistogram(TerminalScreen screen, SolverState cache, boolean forceTime) {
        if (!forceTime && !cache.result.stats.dirty) {
            return;
        }
        TextGraphics gui = screen.newTextGraphics();

        StringBuilder key = new StringBuilder(30);
        key.append(" ");
        StringBuilder sb = new StringBuilder(30);
        // IntHolder counters because the lambda below cannot assign local variables; holderY is
        // the row within a grid column and holderX the grid column.
        IntHolder holderY = new IntHolder();
        IntHolder holderX = new IntHolder();

        cache.result.stats.forEachEntry((k, v) -> {
            cache.result.stats.dirty = false;
            // The key is right-aligned to a fixed width: first 3 and second 12 give "  3+12: ",
            // while first 3 and second 5 give "  3+5 : ". The value is then padded so that key and
            // value together fill 20 columns.
            if (k.first < 10) {
                key.append(" ");
            }
            key.append(k.first).append('+').append(k.second);
            if (k.second < 10) {
                key.append(" ");
            }
            key.append(": ");
            sb.append(v);
            sb.append(padding[20 - key.length() - sb.length()]);

            // Only the first 56 entries (4 columns of 14) are drawn; later entries are still
            // visited but skipped.
            if (holderX.value <= 3) {
                gui.setForegroundColor(moveHighlightColor);
                gui.putString(20 * holderX.value, 9 + holderY.value, key.toString(), SGR.BOLD);
                gui.setForegroundColor(lightText);
                gui.putString(20 * holderX.value + key.length(), 9 + holderY.value, sb.toString(), SGR.BOLD);
                holderY.value++;
                if (holderY.value == 14) {
                    holderY.value = 0;
                    holderX.value++;
                }
            }
            // Keeps the single leading space of key for the next entry.
            key.setLength(1);
            sb.setLength(0);
        });

        // Blanks the rest of the current grid column from holderY on and every later column in
        // full, erasing entries left by an earlier, longer histogram.
        for (int x = holderX.value; x <= 3; x++) {
            for (int y = x == holderX.value ? holderY.value : 0; y < 14; y++) {
                gui.putString(20 * x, 9 + y, padding[20], SGR.BOLD);
            }
        }
    }

    /**
     * Shows the solution cache's size and capacity in millions as size m/capacity m, right-aligned
     * on row 5. The 15 leading spaces erase a longer earlier value. Nothing is drawn when there is
     * no solution cache.
     */
    protected final void drawMemory(TerminalScreen screen, SolverState cache) {
        if (cache.solutionCache != null) {
            int w = getScreenWidth(screen);
            TextGraphics guiT = screen.newTextGraphics();
            guiT.setForegroundColor(counterColor);
            StringBuilder sb = new StringBuilder(padding[15]);
            String freeMem = String.valueOf(cache.solutionCache.size() / 1_000_000);
            sb.append(freeMem).append("m/");
            String maxMem = String.valueOf(cache.solutionCache.capacity() / 1_000_000);
            sb.append(maxMem).append("m");
            guiT.putString(w - sb.length() - 1, 5, sb.toString(), SGR.BOLD);
        }
    }

    /**
     * Lists the found solutions from row 9 down. Whenever a solution's context graph differs by
     * identity from the previous one, both sides of that graph are described first, then the
     * solver's text is printed line by line. Beforehand it blanks part of rows 4 and 7 and all of
     * row 8; afterwards it blanks every row below the last one written.
     */
    protected final void drawStrategies(TerminalScreen screen, SolverState cache) {
        TextGraphics gui = screen.newTextGraphics();
        gui.setForegroundColor(clockColor);
        int screenWidth = getScreenWidth(screen);
        gui.putString(screenWidth - 33, 4, padding[33]);
        int range = Math.min(199, screenWidth);

        gui.putString(25, 7, padding[10], SGR.BOLD);
        gui.putString(0, 8, padding[range], SGR.BOLD);

        int maxLines = screen.getTerminalSize().getRows();
        // One-element arrays serve as mutable locals the consumer lambda must update: the last
        // context shown, the next free row, and whether the screen is full.
        Graph[] lastContext = new Graph[1];
        int[] currentLine = new int[]{9};
        boolean[] full = new boolean[]{false};

        Consumer<Solution> consumer = r -> {
            if (full[0]) {
                return;
            }

            // Once fewer than three rows remain, a single " ..." marks the cut, and full makes
            // every further solution return at once.
            if (currentLine[0] > maxLines - 3) {
                gui.putString(0, currentLine[0]++, " ..." + padding[range - 4], SGR.BOLD);
                full[0] = true;
                return;
            }

            if (r.context != lastContext[0]) {
                lastContext[0] = r.context;
                gui.setForegroundColor(commentColor);
                // Side 0 lines start with " w: " and side 1 lines with " b: "; continuation lines
                // from describeSide are indented four spaces, and a blank row follows both sides.
                for (int c = 0; c <= 1; c++) {
                    List<String> annotations1 = lastContext[0].describeSide(c, screenWidth - 6);
                    for (int i = 0; i < annotations1.size(); i++) {
                        String m = annotations1.get(i);
                        if (i == 0) {
                            m = " " + (c == 0 ? "w: " : "b: ") + m;
                        } else {
                            m = padding[4] + m;
                        }
                        gui.putString(0, currentLine[0]++,
                                m + padding[range - m.length()], SGR.BOLD);
                    }
                }
                gui.putString(0, currentLine[0]++, padding[range], SGR.BOLD);
            }

            gui.setForegroundColor(textColor);
            String[] plan = r.solver.toString().split("\n");
            for (int i = 0; i < plan.length; i++) {
                String m = plan[i];
                gui.putString(1, currentLine[0]++, m + padding[range - m.length()], SGR.BOLD);
                // Reaching the second-to-last row stops this solution's text with " ..."; the next
                // solution then finds currentLine past maxLines - 3 and sets full.
                if (currentLine[0] >= maxLines - 1) {
                    gui.putString(1, currentLine[0], " ..." + padding[range - 4], SGR.BOLD);
                    return;
                }
            }
        };

        cache.result.solutions.forEach(consumer);

        for (int i = currentLine[0]; i < maxLines; i++) {
            gui.putString(0, i, padding[range], SGR.BOLD);
        }
    }

    /**
     * Updates the statistics line and rebuilds the annotation strings when needed. When h has a
     * selection, it draws 16 rows from row 8 for each side, describing that side's move lists:
     * side 0 in the left 37 columns, side 1 from column 37, with the annotations at column 72
     * beside the side 1 rows. Without a selection, rows 8 to 23 are cleared instead.
     */
    protected final void drawAnalysis(TerminalScreen screen, SolverState cache, boolean highlightOptimistic, SearchTables h) {
        drawStatistics(screen, cache);
        int screenWidth = getScreenWidth(screen);
        TextGraphics gui = screen.newTextGraphics();
        StringBuilder sb = new StringBuilder(100);
        gui.setForegroundColor(commentColor);

        // Rebuilds the annotations array from the summary stats; it holds alternating key/value
        // strings, so only the first 8 summary entries are kept in its 16 slots.
        if (cache.result.stats.dirty || highlightOptimistic) {
            final SolverState c = cache;
            final StringBuilder key = new StringBuilder(15);
            key.append(" ");
            // The flag is cleared before the loop, so a later drawHistogram call without forceTime
            // skips its redraw until the stats turn dirty again.
            c.result.stats.dirty = false;
            final IntHolder idx = new IntHolder();
            c.result.stats.forEachSummaryEntry((k, v) -> {
                if (idx.value + 2 > annotations.length) {
                    return;
                }
                if (k.first < 10) {
                    key.append(" ");
                }
                key.append(k.first).append('+').append(k.second);
                // Key part: first 3 and second 12 build "  3+12" (6 characters), and padding[1] in
                // front makes it 7 columns wide.
                annotations[idx.value++] = padding[7 - key.length()] + key;
                key.setLength(1);

                // Values are shortened by integer division: 9999 stays as is, 2,500,000 becomes
                // "2m" and 1,500,000,000 becomes "1g". The leading space is kept, so the value is
                // also right-aligned to 7 columns.
                if (v < 10_000) {
                    key.append(v);
                } else if (v < 1_000_000) {
                    key.append(v / 1000).append("k");
                } else if (v < 1_000_000_000) {
                    key.append(v / 1_000_000).append("m");
                } else {
                    key.append(v / 1_000_000_000).append("g");
                }
                annotations[idx.value++] = padding[7 - key.length()] + key;
                key.setLength(1);
            });
        }

        if (h != null) {
            // Reads h's arrays while holding its monitor, so the reads never interleave with any
            // update that also synchronizes on h.
            synchronized (h) {
                // Integer.MIN_VALUE in selection[0] marks that nothing is selected.
                if (h.selection[0] != Integer.MIN_VALUE) {
                    String highlight = h.selection[0] + "+" + h.selection[1] + padding[2];

                    TextColor tempColor = gui.getForegroundColor();
                    gui.setForegroundColor(moveHighlightColor);
                    gui.putString(25, 7, highlight, SGR.BOLD);
                    gui.setForegroundColor(tempColor);

                    for (int c = 0; c <= 1; c++) {
                        // The annotation colour toggles after each annotation drawn, so keys and
                        // values alternate between the two colours.
                        TextColor annotationColor = moveHighlightColor;
                        for (int i = 0; i <= 15; i++) {
                            int childIdx = h.targets[c][i];
                            // Rows with a target index set are drawn in the black-move colour, the
                            // others in the comment colour; the foreground is switched only when
                            // it actually changes.
                            TextColor curr = childIdx == -1 ? commentColor : blackMoveColor;
                            if (curr != tempColor) {
                                gui.setForegroundColor(childIdx == -1 ? commentColor : blackMoveColor);
                                tempColor = curr;
                            }

                            sb.setLength(0);
                            Bucket events = h.moveLists[c][i];
                            int cp = h.counts[c][i];
                            // Count right-aligned in two columns plus a space, with zero shown as
                            // blanks: 5 gives " 5 ", 12 gives "12 ", and 0 gives three spaces.
                            if (cp < 10) {
                                sb.append(" ");
                            }
                            sb.append(cp == 0 ? " " : cp).append(" ");
                            int code = h.codes[c][i];
                            Encoding s = NameTable.entries[c][code];
                            sb.append(s.shortName());
                            Link from = events.first;
                            Link to = events.last;

                            // The chain starts from the piece's start square, except for codes 24,
                            // 25, 30 and 31, which start with no previous square, so their first
                            // step never prints "-??-".
                            int prevSquare = code != 24 && code != 25 && code != 30 && code != 31 ? s.startSquare : -1;
                            // Walks the links from first to last inclusive. A step with vMt of 0
                            // or more is written as x, the opponent piece name and a bar. A step
                            // to the same square as the previous step is written as -??-, and any
                            // other step as a dash. Each is followed by its square name. A sign of
                            // 2 appends = and this code's promotion piece.
                            while (from != null) {
                                PssState step = (PssState) from.value;
                                if (step.vMt >= 0) {
                                    sb.append('x');
                                    sb.append(NameTable.entries[Indexes.opponent[c]][step.vMt].shortName());
                                    sb.append('|');
                                } else if (prevSquare == step.sequence) {
                                    sb.append("-??-");
                                } else {
                                    sb.append('-');
                                }
                                sb.append(BoardTables.squareName(step.sequence));

                                if (step.sign == 2) {
                                    int promoted = Encoding.promotionPiece[code];
                                    sb.append('=').append(PieceSymbols.symbols[0][promoted]);
                                }
                                if (from == to) {
                                    break;
                                }
                                prevSquare = step.sequence;
                                from = from.next();
                            }
                            // A set target index appends the opponent piece it refers to, in
                            // parentheses.
                            if (childIdx != -1) {
                                sb.append(" (").append(NameTable.entries[Indexes.opponent[c]][childIdx].shortName()).append(")");
                            }
                            // Each line is forced to exactly 37 characters, the width of one
                            // side's column.
                            if (sb.length() < 37) {
                                sb.append(padding[37 - sb.length()]);
                            } else if (sb.length() > 37) {
                                sb.setLength(37);
                            }

                            // Only side 1 rows take an annotation, and row i uses slot i, so the
                            // 16 slots line up with the 16 rows.
                            String annotation = null;
                            if (c == 1) {
                                int idx = i;
                                if (annotations[idx] != null) {
                                    if (sb.length() > 37) {
                                        sb.setLength(37);
                                    }
                                    annotation = annotations[idx];
                                }
                            }

                            String line = sb.toString();
                            // Side 0 is drawn first, with trailing blanks that reach into the
                            // right half; side 1 then overwrites from column 37, which is why the
                            // c loop must run in this order.
                            gui.putString(c == 0 ? 0 : 37, i + 8, line + padding[Math.min(100, screenWidth - line.length() - 37)], SGR.BOLD);
                            if (annotation != null) {
                                TextColor tc = tempColor;
                                gui.setForegroundColor(annotationColor);
                                // Annotation right-aligned in 7 columns from column 72, over the
                                // last two columns of the side 1 line.
                                gui.putString(72, i + 8, padding[7 - annotation.length()] + annotation, SGR.BOLD);
                                gui.setForegroundColor(tc);
                                annotationColor = (annotationColor == lightText ? moveHighlightColor : lightText);
                            }
                        }
                    }
                } else {
                    clearBoardArea(screen);
                }
            }
        }
    }

    /**
     * Blanks rows 8 to 23 across the full capped width, the area below the board that the
     * histogram, history and analysis views draw into.
     */
    protected final void clearBoardArea(TerminalScreen screen) {
        TextGraphics gui = screen.newTextGraphics();
        int w = getScreenWidth(screen);
        for (int i = 0; i <= 15; i++) {
            gui.putString(0, i + 8, padding[w], SGR.BOLD);
        }
    }

    /**
     * Builds hits/visits plus a cache part, right-aligned on row 6. Visits are shown in thousands
     * with k, or the depth when there have been no visits. The cache part is the size in millions,
     * then size plus evictions in tenths of billions. Example: 1,234,567,890 divided by
     * 100,000,000 gives 12, and 12 / 10.0 gives 1.2g. The 12 leading spaces erase a longer earlier
     * line.
     */
    protected final void drawStatistics(TerminalScreen screen, SolverState cache) {
        int screenWidth = getScreenWidth(screen);
        TextGraphics gui = screen.newTextGraphics();
        gui.setForegroundColor(counterColor);
        StrategyCounters counters = cache.result.counters;
        long hits = counters.hits;
        String allHits;
        if (counters.visits > 0) {
            allHits = (counters.visits / 1000) + "k";
        } else {
            allHits = String.valueOf(counters.depth);
        }
        String path;
        if (cache.solutionCache != null) {
            path = "/" + cache.solutionCache.size() / 1_000_000 + "m/" + (cache.solutionCache.size() + cache.solutionCache.evictions()) / 100_000_000L / 10.0 + "g";
        } else {
            path = "/0m/0.0g";
        }
        String m = padding[12] + hits + "/" + allHits + path;

        gui.putString(screenWidth - m.length() - 1, 6, m, SGR.BOLD);
    }

    /**
     * Lists up to 14 entries passed by cache.model.forEachActive, from row 9: the age in seconds
     * at column 0, then kind, text and key from column 10. Entries whose key is "UNUSED" are
     * skipped but still counted. An entry is bright only while its position among all visited
     * entries is below strategySeekingSyncDepth. Remaining rows are blanked, and the model's
     * lastUpdate is shown in thousands at the right of row 9.
     */
    protected void drawHistory(TerminalScreen screen, SolverState cache) {
        TextGraphics gui = screen.newTextGraphics();

        StringBuilder entry = new StringBuilder(30);
        entry.append(" ");
        IntHolder linesDrawn = new IntHolder();
        IntHolder tot = new IntHolder();
        long now = System.currentTimeMillis();
        int screenWidth = getScreenWidth(screen);

        Consumer<CacheEntry> consumer = (e) -> {
            if (!Objects.equals(e.key, "UNUSED") && linesDrawn.value < 14) {
                // Age from updatedAt in whole seconds, padded so the leading space and the age
                // fill 11 columns.
                entry.append((now - e.updatedAt) / 1000L);
                entry.append(padding[11 - entry.length()]);

                gui.setForegroundColor(timeColor);
                gui.putString(0, 9 + linesDrawn.value, entry.toString(), SGR.BOLD);
                entry.setLength(1);

                // Kind padded to column 26, then text and key, padded to the screen width; the
                // leading space is dropped when the line is drawn at column 10, where the age
                // column ends.
                entry.append(e.kind);
                entry.append(padding[26 - entry.length()]);
                entry.append(e.text);
                entry.append(" ");
                entry.append(e.key);
                if (entry.length() < screenWidth) {
                    entry.append(padding[screenWidth - entry.length()]);
                }

                gui.setForegroundColor(tot.value < parameters.strategySeekingSyncDepth ? highlightColor : dimColor);
                gui.putString(10, 9 + linesDrawn.value++, StringUtility.substring(entry.toString(), 1, screenWidth), SGR.BOLD);
                entry.setLength(1);
            }
            tot.value++;
        };
        cache.model.forEachActive(consumer, 0, 24);

        // Blanks columns 50 to 99 of the unused rows, down to row 23.
        for (int i = linesDrawn.value; i <= 14; i++) {
            gui.putString(50, i + 9, padding[50], SGR.BOLD);
        }
        gui.setForegroundColor(highlightColor);
        final String cacheSize = cache.model.lastUpdate / 1000L + "k";
        String cacheSizeText = padding[14 - cacheSize.length()] + cacheSize;
        gui.putString(screenWidth - 15, 9, cacheSizeText, SGR.BOLD);
    }

    /**
     * With the config flag set and a selection in ph, shows the first 8 of the trace's last moves
     * as piece letter plus source square, right-aligned on row 4. Otherwise it blanks the last 25
     * columns of that row. The first branch needs lastMoves to return at least 8 entries.
     */
    protected final void drawSolutionDetails(TerminalScreen screen, SolverState cache, SearchTables ph) {
        PathEntry[] solutionCandidate;
        if (cache.config.flag && ph != null && ph.selection[0] != Integer.MIN_VALUE) {
            solutionCandidate = cache.trace.lastMoves();
            StringBuilder sb = new StringBuilder(20);
            for (int i = 0; i < 8; i++) {
                PathEntry move = solutionCandidate[i];
                sb.append(PieceSymbols.letters[Encoding.pieceType[move.target]]).append(BoardTables.squareName(move.source)).append(" ");
            }
            String result = sb.toString();
            TextGraphics gui = screen.newTextGraphics();
            gui.setForegroundColor(infoColor);
            gui.putString(getScreenWidth(screen) - result.length(), 4, result);
        } else {
            String result = padding[25];
            TextGraphics gui = screen.newTextGraphics();
            gui.setForegroundColor(infoColor);
            gui.putString(getScreenWidth(screen) - result.length(), 4, result);
        }
    }

    /**
     * Shows running counts while the search has no result type yet or is already cooked. The
     * counts are the live state's plus those merged from earlier retractions in result. Example: 2
     * solutions and 1 cook give "2 solutions, " in the solution colour, followed by "1 cook" in
     * the warning colour, the pair ending one column from the right edge of row 3.
     */
    protected final void drawSolutionCounts(TerminalScreen screen, SolverState cache) {
        if (cache.result.resultType == null || cache.result.resultType == ResultType.Cooked) {
            final int total = cache.result.solutions.solutionCount() + (result == null ? 0 : result.solutions.solutionCount());
            final int cooks = cache.result.solutions.cookCount() + (result == null ? 0 : result.solutions.cookCount());
            if (total > 0 || cooks > 0) {
                StringBuilder sb1 = new StringBuilder();
                StringBuilder sb2 = new StringBuilder();
                if (total > 0) {
                    sb1.append(total).append(" solution");
                    if (total > 1) {
                        sb1.append("s");
                    }
                    if (cooks > 0) {
                        sb1.append(", ");
                    }
                }
                if (cooks > 0) {
                    sb2.append(cooks).append(" cook");
                    if (cooks > 1) {
                        sb2.append("s");
                    }
                }

                TextGraphics gui = screen.newTextGraphics();
                gui.setForegroundColor(solutionColor);
                gui.putString(getScreenWidth(screen) - (sb2.length() + sb1.length()) - 1, 3, sb1.toString(), SGR.BOLD);
                gui.setForegroundColor(warningColor);
                gui.putString(getScreenWidth(screen) - sb2.length() - 1, 3, sb2.toString(), SGR.BOLD);
            }
        }
    }

    /**
     * Runs every problem of the input file through computeAndShowSolution on one screen, then
     * waits for a key and ends the JVM with status 0, even after a failure, which is only printed.
     * Problems that failed to parse are logged and skipped. A half-move count over 120 or an
     * unreadable count line stops reading, so no problem is solved.
     */
    public final void run() {
        reporter.log("Starting Alnono 4.6 Copyright 2023-26 Jan Beispiel with parameters:" + parameters.describe() + "\n");

        try (TerminalScreen screen = new TerminalScreen(createTerminal())) {
            screen.startScreen();
            // Passing null hides the cursor.
            screen.setCursorPosition(null);

            String header = "Alnono 4.6 Copyright 2023-26 Jan Beispiel";
            TextGraphics gui = screen.newTextGraphics();
            gui.setForegroundColor(titleColor);
            gui.putString(getScreenWidth(screen) - header.length() - 1, 0, header, SGR.BOLD);

            // Delete results file if it already exists
            File outFile = new File(parameters.outputFileName);
            if (outFile.exists()) {
                outFile.delete();
            }
            outFile.createNewFile();

            SolverScreen ui = this;
            List<Triple<Score, StrategyConditions, Throwable>> problems = readFenInput(parameters.inputFileName, ui.parameters.retractionMode);

            List<Triple<Score, StrategyConditions, Throwable>> workload;
            // With includeTestWithHalfMoveLess, every parsed problem is followed by a copy with
            // one half move fewer and the same conditions; entries that failed to parse are
            // dropped in this mode rather than logged.
            if (ui.parameters.includeTestWithHalfMoveLess) {
                workload = new ArrayList<>();
                for (Triple<Score, StrategyConditions, Throwable> value : problems) {
                    if (value.getRight() != null) {
                        continue;
                    }
                    workload.add(value);
                    workload.add(new Triple<>(new Score(value.getLeft().board.fen, value.getLeft().halves - 1), value.getMiddle(), null));
                }
            } else {
                workload = problems;
            }

            for (int nr = 0; nr < workload.size(); nr++) {
                Triple<Score, StrategyConditions, Throwable> currentProblem = workload.get(nr);
                if (currentProblem.getRight() != null) {
                    log("Exception while parsing input: \n    " + SolutionReport.stackTraceOf(currentProblem.getRight()));
                    continue;
                }
                Score position = currentProblem.getLeft();
                // A single problem gets index -1, which keeps the Nr line off the screen and out
                // of the log title.
                int index = workload.size() == 1 ? -1 : nr + 1;
                int workloadSize = workload.size();
                StrategyConditions conditions = currentProblem.getMiddle();
                computeAndShowSolution(screen, position, index, workloadSize, conditions);
            }

            // readInput blocks until a key arrives, so the final screen stays visible.
            screen.readInput();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // Ends the JVM, which also stops any threads still running.
        System.exit(0);
    }

    /**
     * When the factory opens its Swing terminal window instead of a text terminal, that window
     * gets the bundled icon, and closing it exits the application.
     */
    private Terminal createTerminal() throws IOException {
        Terminal terminal = new DefaultTerminalFactory().setTerminalEmulatorTitle("Alnono 4.6").createTerminal();
        if (terminal instanceof JFrame) {
            ImageIcon icon = new ImageIcon(getClass().getResource("/icons/icon.png"));
            ((JFrame) terminal).setIconImage(icon.getImage());
            ((JFrame) terminal).setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        }
        return terminal;
    }


    /**
     * Receives the strategy graph of the current conditions before each solve, and null when a new
     * problem starts.
     */
    protected abstract void setGraph(Graph g);

    /**
     * Builds the analyzer for the position, runs the subclass search and collects its result. A
     * null return means no result for this position: an illegal move is tolerated this way only
     * while solving a retraction, and a game-state error always is. An interruption is rethrown
     * unchecked and reaches the catch in computeAndShowSolution.
     */
    private SolverResult solve(Move lastMove, Score position, TerminalScreen screen, long startTime, StrategyPattern[] lastSC, BooleanRef movesDone, BooleanRef solutionsCounted, boolean kingInCheck, Weight[] weights, PpmContext[] ppmContext, StrategyConditions conditions) {
        setGraph(conditions.getStrategy());

        try {
            game = new PositionAnalyzer(position, parameters);

            searchStrategy(lastMove, screen, startTime, lastSC, movesDone, solutionsCounted, weights, ppmContext, conditions);

            return buildResult();
        } catch (IllegalMoveException ime) {
            if (kingInCheck) {
                return null;
            } else {
                throw ime;
            }
        } catch (GameStateException gse) {
            return null;
        } catch (InterruptedException ie) {
            throw new RuntimeException(ie);
        }
    }

    /**
     * Reads problems in two formats, one Triple per problem holding the score, its conditions and
     * any parse error. A #Sol: line is parsed as SAN in the given mode; a failed parse stores only
     * its error and consumes no further line. A line with a slash that does not start with # is a
     * FEN, followed by its half-move count and optionally a StrategyConditions line. Blank lines,
     * other # lines and lines without a slash are ignored.
     */
    private List<Triple<Score, StrategyConditions, Throwable>> readFenInput(String inputFile, String kingInCheckMode) {
        SolverScreen ui = this;
        List<Triple<Score, StrategyConditions, Throwable>> ret = new ArrayList<>();
        List<String> lines = IOUtility.readLines(new File(inputFile), "UTF-8");
        for (int nr = 0; nr < lines.size(); nr++) {
            String fen = lines.get(nr);
            if (!StringUtility.hasText(fen)) {
                continue;
            }

            if (fen.startsWith("#Sol:")) {
                ParseResult pgn = SanParser.parse(fen.substring("#Sol:".length()), kingInCheckMode);
                if (pgn.error == null) {
                    ui.checkHalfMoves(pgn.fen.halves);
                    // The following line is consumed as the condition line whether or not it
                    // starts with StrategyConditions:; at the end of the file the conditions carry
                    // only pgn.board and pgn.move.
                    StrategyConditions condition = nr + 1 < lines.size() ? ui.parseConditions(lines.get(nr + 1).trim(), pgn.board, pgn.move) : new StrategyConditions(null, pgn.board, pgn.move);
                    nr++;
                    ret.add(new Triple<>(pgn.fen, condition, null));
                } else {
                    ret.add(new Triple<>(null, null, pgn.error));
                }

            } else if (!fen.startsWith("#") && fen.contains("/")) {
                fen = fen.trim();
                // The half-move count must be on the next line; a missing or non-numeric line
                // throws, and the exception leaves readFenInput.
                int halfMoves = Integer.parseInt(lines.get(nr + 1).trim());
                ui.checkHalfMoves(halfMoves);
                StrategyConditions conditions = StrategyConditions.EMPTY;
                boolean conditionLine = false;
                // Example: a FEN at index 0, 40 at 1 and a StrategyConditions line at 2 advance nr
                // by 2, so the loop resumes at 3; without that line it resumes at 2.
                if (nr + 2 < lines.size()) {
                    conditions = ui.parseConditions(lines.get(nr + 2).trim(), null, null);
                    conditionLine = lines.get(nr + 2).trim().regionMatches(true, 0, "StrategyConditions:", 0, 19);
                }
                // Skips the half-move line, and the condition line only when one follows.
                nr += conditionLine ? 2 : 1;
                ret.add(new Triple<>(new Score(fen, halfMoves), conditions, null));
            }
        }
        return ret;
    }

    /**
     * Called in histogram mode with each retraction whose solve gave a result, and with null once
     * the problem is finished, each time just before its histogram is logged.
     */
    protected abstract void showRetraction(Move move);

    /**
     * Solves one problem and shows it. It resets every per-problem field, draws the header and
     * board, logs a title block, and solves either the position or each of its retractions, then
     * draws and logs the final status. Failures in the solving part are logged to the reporter and
     * the output file instead of propagating, so run carries on with the next problem.
     */
    private void computeAndShowSolution(TerminalScreen screen, Score position, int nr, int total, StrategyConditions conditions) throws IOException {
        SolverScreen ui = this;
        Assertions.assertNotNull(conditions);
        ui.result = null;
        Arrays.fill(ui.annotations, null);
        ui.retractIndex = -1;
        ui.strategyCounter = 0;
        ui.kingCheckInfo = null;
        ui.kingCheckSearch = null;
        kingInCheck = false;
        ui.setGraph(null);
        StrategyFiles.ensureStrategyDirectory(ui.parameters, position);

        if (position == null) {
            TextGraphics gui = screen.newTextGraphics();
            gui.setForegroundColor(warningColor);
            gui.putString(1, 2, "Invalid input. Problem could not be loaded.");
            screen.refresh();
            return;
        }

        // Blanks 60 columns of rows 3 to 7 at the right edge, clearing the previous problem's
        // status lines.
        final int rightMargin = getScreenWidth(screen) - 60 - 1;
        TextGraphics gui = screen.newTextGraphics();
        gui.putString(rightMargin, 3, padding[60], SGR.BOLD);
        gui.putString(rightMargin, 4, padding[60], SGR.BOLD);
        gui.putString(rightMargin, 5, padding[60], SGR.BOLD);
        gui.putString(rightMargin, 6, padding[60], SGR.BOLD);
        gui.putString(rightMargin, 7, padding[60], SGR.BOLD);

        if (total > 1) {
            gui = screen.newTextGraphics();
            gui.setForegroundColor(nrColor);
            String str = "Nr: " + nr + "/" + total;
            // The Nr text is right-aligned in 15 columns and placed to end left of the clock.
            str = padding[15 - str.length()] + str;
            gui.putString(getScreenWidth(screen) - str.length() - 11, 1, str, SGR.BOLD);
        }
        ui.drawBoard(screen, position);

        screen.refresh();

        try {
            // Only in kingInCheck mode: when move generation reports the position in check, the
            // candidate last moves are computed under the conditions' config, and each is solved
            // separately below.
            if ("kingInCheck".equals(ui.parameters.retractionMode)) {
                ui.kingCheckInfo = new MoveGenerator(position).generateMoves();
                if (ui.kingCheckInfo.inCheck) {
                    kingInCheck = true;
                    ui.kingCheckSearch = new LastMoveGenerator();
                    ui.kingCheckSearch.computeLastMoves(ui.kingCheckInfo, conditions.getConfig());
                }
            }

            Object cache = null;
            String id = null;

            StringBuilder title = new StringBuilder();
            title.append("\n").append(" /* ****************************************************************************************** */");
            title.append("\n").append(" /* ").append(StringUtility.rpad("Alnono 4.6 Copyright 2023-26 Jan Beispiel", " ", 91)).append("*/");
            title.append("\n").append(" /* ****************************************************************************************** */");
            title.append("\n\n");

            if (nr >= 0) {
                title.append("   Nr: ").append(nr).append("/").append(total).append("\n");
            }
            if (StringUtility.hasText(id)) {
                title.append("   ID: ").append(id).append("\n");
            }
            title.append("\n").append("   Starting at: ").append(DateUtility.format(new Date(), "HH:mm:ss; dd.MM.yyyy"));
            if (cache != null) {
                title.append("\n   Cache capacity: ");
                throw new NullPointerException();
            }

            // The position text is appended with // removed and Position indented to match the
            // title block.
            title.append(position.toString().replace("//", "").replace("Position", "   Position")).append("\n\n");

            ui.log(title.toString());

            long startTime = System.nanoTime();
            // Created once per problem and handed to every solve, so the pattern memo, the two
            // flags, and the per-side weights and contexts carry over from one retraction to the
            // next; resetContexts is called with each move before its solve.
            StrategyPattern[] lastSC = new StrategyPattern[2];
            BooleanRef movesDone = new BooleanRef(true);
            BooleanRef solutionsCounted = new BooleanRef(false);
            Weight[] weights = new Weight[2];
            PpmContext[] ppmContexts = new PpmContext[2];
            if (ui.kingInCheck) {
                // Conditions for every retraction after the first keep only the root node, without
                // the previous strategy and move that the first one carries.
                StrategyConditions retractedConditions = new StrategyConditions(conditions.getRootNode(), null, null);
                for (int r = 0; r < ui.kingCheckSearch.legalMoves.size(); r++) {
                    Move move = (Move) ui.kingCheckSearch.legalMoves.get(r);
                    // The position this retraction leads back to; it is drawn, then solved.
                    Score retracted = (Score) ui.kingCheckSearch.nextPositions.get(move);
                    ui.retractIndex = r;
                    ui.drawBoard(screen, retracted);
                    screen.refresh();
                    BoardHelper.resetContexts(move, weights, ppmContexts);
                    SolverResult partial = ui.solve(move, retracted, screen, startTime, lastSC, movesDone, solutionsCounted, true, weights, ppmContexts, r == 0 ? conditions : retractedConditions);
                    if (partial != null) {
                        if (ui.parameters.histogramMode) {
                            ui.showRetraction(move);
                            ui.printRetraction(move, partial.stats);
                        }
                        // Each partial result is combined with its retraction through
                        // StrategyState.apply and merged into result, so counts accumulate over
                        // retractions.
                        StrategyState.apply(partial, move);
                        ui.result = SolverResult.merge(ui.result, partial);
                    }
                    // An aborted or failed merged result stops the loop, leaving the remaining
                    // retractions unsolved.
                    if (ui.result != null && (ui.result.resultType == ResultType.Aborted
                            || ui.result.resultType == ResultType.Exception)) {
                        break;
                    }
                }
            } else {
                BoardHelper.resetContexts(null, weights, ppmContexts);
                ui.result = ui.solve(null, position, screen, startTime, lastSC, movesDone, solutionsCounted, false, weights, ppmContexts, conditions);
            }
            // No result at all, from a null solve or from no retraction giving one, is shown as
            // NoSolution, with the elapsed whole seconds as its cost.
            if (ui.result == null) {
                ui.result = new SolverResult();
                ui.result.resultType = ResultType.NoSolution;
                ui.result.cost = (System.nanoTime() - startTime) / 1000000000;
            }
            // Subclass hook, called before the final status is drawn.
            onFrame(screen);

            gui = screen.newTextGraphics();
            gui.putString(getScreenWidth(screen) - 20, 3, padding[20]);
            gui.putString(getScreenWidth(screen) - 30, 4, padding[30]);
            String s = "";

            // A missing result type is drawn in the aborted colour with an empty status text.
            if (ui.result.resultType == null) {
                gui.setForegroundColor(abortedColor);
            } else {
                switch (ui.result.resultType) {
                    case Cooked:
                        final int solutionCount = ui.result.solutions.solutionCount();
                        final int cookCount = ui.result.solutions.cookCount();
                        gui.setForegroundColor(warningColor);
                        String data = solutionCount == 0 ? "no solution" : solutionCount + " solution" + (solutionCount > 1 ? "s" : "");
                        s = "Cooked. Found " + data + " and " + cookCount + " cook" + (cookCount > 1 ? "s" : "");
                        break;
                    case Correct:
                        int foundTotal = ui.result.solutions.solutionCount();
                        gui.setForegroundColor(doneColor);
                        s = "Done. Found " + foundTotal + " solution" + (foundTotal > 1 ? "s" : "");
                        break;
                    case NoSolution:
                        if (ui.parameters.histogramMode) {
                            gui.setForegroundColor(doneColor);
                            s = "Done. Histogram completed";
                        } else {
                            gui.setForegroundColor(noSolutionColor);
                            s = "Done. No solutions found";
                        }
                        break;
                    case Exception:
                        gui.setForegroundColor(errorColor);
                        s = "Please report to feedback@support.example";
                        break;
                    case Aborted:
                        gui.setForegroundColor(abortedColor);
                        int solutionCountt = ui.result.solutions.solutionCount();
                        int cookCountt = ui.result.solutions.cookCount();
                        String cf = cookCountt + " cook" + (cookCountt > 1 ? "s" : "");
                        String sf = solutionCountt + " solution" + (solutionCountt > 1 ? "s" : "");
                        if (ui.parameters.histogramMode) {
                            s = "Histogram not yet completed";
                        } else if (solutionCountt > 0 && cookCountt > 0) {
                            s = sf + " and " + cf + " found so far";
                        } else if (solutionCountt > 0) {
                            s = "No cook and " + sf + " found so far";
                        } else if (cookCountt > 0) {
                            s = "No solution and " + cf + " found so far";
                        } else {
                            s = "No solution and no cook found so far";
                        }
                        break;
                    default:
                        break;
                }

                if (ui.game != null) {
                    List<StrategyPattern> sequence1 = ui.game.sides[0].patterns;
                    List<StrategyPattern> sequence2 = ui.game.sides[1].patterns;
                    // Shows the last pattern of each side with its index and count, taken from the
                    // analyzer of the last solve; both lists must be non-empty here.
                    ui.drawLastMoves(screen, sequence1.get(sequence1.size() - 1), sequence2.get(sequence2.size() - 1), sequence1.size() - 1, sequence1.size(), sequence2.size() - 1, sequence2.size());
                }

                if (ui.result.resultType == ResultType.Exception) {
                    gui.putString(getScreenWidth(screen) - 17, 4, "Internal failure", SGR.BOLD);
                } else if (ui.result.resultType == ResultType.Aborted) {
                    gui.putString(getScreenWidth(screen) - 10, 4, "Cancelled", SGR.BOLD);
                }
                // Status right-aligned on row 5; rows 3 and 4 were blanked above, and row 4 is
                // reused for Internal failure or Cancelled.
                gui.putString(getScreenWidth(screen) - s.length() - 1, 5, s, SGR.BOLD);
            }

            screen.refresh();
            // Prints the solutions and cooks not yet printed; the stats histogram only in histogram
            // mode.
            ui.shouldRetract(null, solutionsCounted.value);

            if (ui.parameters.histogramMode) {
                ui.showRetraction(null);
                ui.printRetraction(null, ui.result.stats);
            }
            // The final report goes to the output file after any solutions, cooks and histogram
            // lines.
            ui.log(SolutionReport.formatResult(ui.result, ui.parameters, conditions));
        } catch (Throwable e) {
            // The reporter always gets the stack trace; in the output file, a SolverException gets
            // a fixed message about saved strategies instead of its trace.
            reporter.log("Exception: " + SolutionReport.stackTraceOf(e));
            if (e instanceof SolverException) {
                outputWriter.append("   Reading strategies from file failed: Directory not found. It seems the strategies were not previously saved to disk.");
            } else {
                outputWriter.append(SolutionReport.stackTraceOf(e));
            }
        }
    }

    /**
     * Runs the search on game for this position, given the start time for the clock and the
     * per-problem objects shared across retractions.
     */
    protected abstract void searchStrategy(Move lastMove, TerminalScreen screen, long startTime, StrategyPattern[] lastSC, BooleanRef movesDone, BooleanRef solutionsCounted, Weight[] weights, PpmContext[] ppmContext, StrategyConditions conditions) throws InterruptedException;

    /**
     * Called here only with a null move after solving, together with whether solutions were
     * already counted.
     */
    protected abstract boolean shouldRetract(Move r, boolean printHistogram);

    /**
     * Called right after searchStrategy returns, to turn the search state into this position's
     * result.
     */
    protected abstract SolverResult buildResult();

    /**
     * Empty by default.
     */
    protected void onFrame(TerminalScreen screen) {

    }

    /**
     * Polls without blocking and maps the key to a command code: 0 for none or unknown, 1 for
     * Ctrl+C or end of input, 2 for s or S, 3 for either vertical arrow, 4 for left and 5 for
     * right. SneakyThrows lets the IOException from pollInput pass unchecked.
     */
    @SneakyThrows
    protected final int readCommand(TerminalScreen screen) {
        KeyStroke key = screen.pollInput();
        if (key == null) {
            return 0;
        }
        // && binds tighter than ||, so EOF matches without the character checks.
        if (key.getCharacter() != null && key.isCtrlDown() && key.getCharacter() == 'c' || key.getKeyType() == KeyType.EOF) {
            return 1;
        } else if (key.getCharacter() != null && (key.getCharacter() == 's' || key.getCharacter() == 'S')) {
            return 2;
        } else if (key.getKeyType() == KeyType.ArrowDown || key.getKeyType() == KeyType.ArrowUp) {
            return 3;
        } else if (key.getKeyType() == KeyType.ArrowLeft) {
            return 4;
        } else if (key.getKeyType() == KeyType.ArrowRight) {
            return 5;
        }
        return 0;
    }

    protected final void printSkipped(long nr) {
        log("\n Skipped strategy: " + nr + "\n");
    }

    /**
     * Logs the solutions between solutionsDone and the current count when they differ, always
     * prints the strategies, and returns the count for the caller to pass as solutionsDone next
     * time. Example: solutionsDone 2 with 3 solutions calls the formatter with 2 and 3 and returns
     * 3.
     */
    protected final int printSolutions(SolverResult result, int solutionsDone, boolean newSolutionsFound) {
        int totalSolutions = result.solutions.solutionCount();
        if (solutionsDone != totalSolutions) {
            log(SolutionReport.formatFoundSolutions(result, solutionsDone, totalSolutions, newSolutionsFound, parameters.pgnOutput, parameters.printSolutionStrategyForDebug));
        }
        printStrategies(result.stats);
        return totalSolutions;
    }

    /**
     * Numbers each strategy line with strategyCounter, which keeps counting across calls within a
     * problem; nothing is printed unless printStrategies is set.
     */
    protected final void printStrategies(StrategyHistogram h) {
        if (parameters.printStrategies) {
            StringBuilder sb = new StringBuilder();
            String[] strategies = h.strategyLines();
            if (0 < strategies.length) {
                for (String string : strategies) {
                    sb.append("\n").append(++strategyCounter).append(": ").append(string).append("\n");
                }
            }
            log(sb.toString());
        }
    }

    /**
     * Same pattern as printSolutions, for cooks: it logs only when the count changed since
     * cooksDone and returns the new count.
     */
    protected final int printCooks(SolverResult result, int cooksDone, boolean newCooksFound, boolean staleMate) {
        int totalCooks = result.solutions.cookCount();
        if (cooksDone != totalCooks) {
            log(SolutionReport.formatSolutionsList(result, cooksDone, totalCooks, newCooksFound, parameters.pgnOutput, staleMate));
        }
        return totalCooks;
    }

    /**
     * Logs the histogram of one retraction, or of the whole problem when move is null.
     */
    private void printRetraction(Move move, StrategyHistogram histogram) {
        log(SolutionReport.formatHistogram(move, histogram));
    }

    protected final void log(String msgEvent) {
        this.outputWriter.append(msgEvent);
    }


    /**
     * Rejects more than 120 half moves, logging the message first; 120 itself passes. The
     * exception leaves readFenInput and stops reading.
     */
    private void checkHalfMoves(int halfMoves) {
        if (halfMoves > 120) {
            String msg = "Number of half moves may not exceed 120";
            log(msg);
            throw new UnsupportedOperationException(msg);
        }
    }

    /**
     * A line that starts with StrategyConditions:, compared case-insensitively, and is longer than
     * those 19 characters is parsed from index 20, which skips the one character after the colon.
     * Parse failures are logged and rethrown unchecked. Any other line gives conditions with no
     * root node that carry only the given strategy graph and move.
     */
    private StrategyConditions parseConditions(String conditionsString, Graph previousStrategy, Move previousMove) {
        if (conditionsString.length() > 19 && conditionsString.substring(0, 19).equalsIgnoreCase("StrategyConditions:")) {
            try {
                return new ConditionParser().parse(conditionsString.substring(20), previousStrategy, previousMove);
            } catch (Exception e) {
                log("StrategyConditions could not be parsed. Invalid input: " + conditionsString.substring(20));
                throw new RuntimeException("StrategyConditions could not be parsed. Invalid input: " + conditionsString.substring(20), e);
            }
        } else {
            return new StrategyConditions(null, previousStrategy, previousMove);
        }
    }


    /**
     * Cuts a label to at most 38 characters, the width drawLastMoves pads to.
     */
    private static String truncate(String m, int i) {
        if (m.length() > 38) {
            return m.substring(0, 38);
        }
        return m;
    }


}
