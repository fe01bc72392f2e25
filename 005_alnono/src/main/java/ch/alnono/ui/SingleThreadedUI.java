/*
 * Runs a single Cooker on a background SolverThread while the UI thread polls its SearchResult
 * every 160 ms, reading commands and redrawing. If the Cooker cannot be built, a fresh
 * SearchResult with NoSolution or Exception status takes its place, so the loop and result() still
 * have something to read. accept carries the counts of solutions and cooks already reported from
 * call to call, and result() turns the final SearchResult into a SolvingResult. reset() clears all
 * of this between searches.
 */
package ch.alnono.ui;

import ch.alnono.engine.board.MoveNode;
import ch.alnono.a.search.Cooker;
import ch.alnono.a.search.SearchResult;
import ch.alnono.a.search.Solution;
import ch.alnono.a.search.SolutionFormatter;
import ch.alnono.a.search.SolverThread;
import ch.alnono.a.search.SolvingResult;
import ch.alnono.a.search.Verdict;
import ch.alnono.chess.solver.cook.grid.cell.CellState;
import ch.alnono.commons.notation.Move;
import ch.alnono.commons.error.InvalidStrategyException;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.play.search.PieceState;

import com.googlecode.lanterna.screen.Screen.RefreshType;
import com.googlecode.lanterna.screen.TerminalScreen;

/**
 * Interactive single-threaded terminal mode.
 */
public final class SingleThreadedUI extends AbstractTerminalUi {

    /**
     * Count of solutions already reported, handed to reportMoves on each accept call.
     */
    private int solutionCount = 0;
    /**
     * Count of cooks already reported, handed to reportMovesPgn on each accept call.
     */
    private int cookedCount = 0;
    /**
     * Stays null until search runs, and accept checks for that.
     */
    private SearchResult result;

    public SingleThreadedUI(AlnonoParameters parms) {
        super(parms);
    }

    @Override
    protected final void reset() {
        this.solver = null;
        this.solutionCount = 0;
        this.cookedCount = 0;
        this.result = null;
    }

    @Override
    protected final void search(Move ppn, TerminalScreen s, long now, MoveNode[] notation, SolutionFormatter formatter, SolutionFormatter noSlots, PieceState[] problem, CellState[] cells) throws InterruptedException {
        try {
            // Uses the first two entries of cells, so cells needs at least two.
            Cooker cooker = new Cooker(solver, cells[0], cells[1], null, null, problem);
            // Taken before the thread starts, so the loop reads the same object the cooker
            // updates.
            this.result = cooker.result;
            new SolverThread(cooker::cook, result).start();
        } catch (InvalidStrategyException e) {
            // An InvalidStrategyException ends as NoSolution, and any other Throwable as Exception
            // with its stack trace text as the failure.
            result = new SearchResult();
            result.stats.status = Verdict.NoSolution;
        } catch (Throwable e) {
            result = new SearchResult();
            result.stats.status = Verdict.Exception;
            result.stats.failure = SolutionFormatter.stackTraceToString(e);
        }
        while (true) {
            // 1 = abort, 2 = retract, 3 = toggle detail
            int cmd = readCommand(s);
            if (cmd == 1) {
                result.stats.status = Verdict.Aborted;
                break;
            } else if (cmd == 2) {
                retractMove(result.stats.metrics.lastMove);
                result.position.retracting = true;
            } else if (cmd == 3) {
                formatter.verbose = !formatter.verbose;
            }
            drawFrame(s, result, notation, now, formatter.verbose);
            noSlots.verbose = accept(ppn, noSlots.verbose);
            // The null checks cover the moments before the cooker sets a status. The loop stops
            // once the search is finished, once the status is anything but Cooked, or once the
            // cook limit is reached. For example, Cooked with 3 cooks and stopAfterXCooks of 3
            // stops it.
            if (result.stats != null && result.stats.status != null && (result.stats.finished ||
                    result.stats.status != Verdict.Cooked ||
                    result.stats.cookCount() >= parms.stopAfterXCooks)) {
                break;
            }
            Thread.sleep(160L);
        }
        // A last redraw and report, so the final state is shown even after an abort.
        drawFrame(s, result, notation, now, formatter.verbose);
        noSlots.verbose = accept(ppn, noSlots.verbose);
    }

    @Override
    protected final boolean accept(Move ppn, final boolean verbose) {
        // Called before search has set a result, so the flag passes through unchanged.
        if (result == null) {
            return verbose;
        }
        boolean verb = verbose;
        solutionCount = reportMoves(ppn, result, solutionCount, verb ||
                solutionCount > 0 || cookedCount > 0);
        cookedCount = reportMovesPgn(ppn, result, cookedCount, verb ||
                solutionCount > 0 || cookedCount > 0, parms.printCookStrategy);
        // Once anything has been reported, this keeps returning true, and the caller stores it in
        // noSlots.verbose.
        if (verb || solutionCount > 0 || cookedCount > 0) {
            return true;
        }
        return false;
    }

    @Override
    protected final SolvingResult result() {
        SolvingResult stats = new SolvingResult(result.stats.status, result.stats.freeSlot(), result.stats.cookCount(),
                result.stats.failure, result.stats.elapsedSeconds, result.stats.counters);
        // Copies only the leading filled slots and stops at the first empty one.
        for (Solution s : result.stats.solutionSlots) {
            if (s == null || s.move == null) {
                break;
            }
            stats.reserved.add(s);
        }
        stats.addStrategies(result.stats.cookList);
        return stats;
    }

    /**
     * Same layout as a selected player in the multi-threaded view, with the move-line and
     * players-only flags fixed to false.
     */
    private void drawFrame(TerminalScreen s, SearchResult result, MoveNode[] notation, long now, boolean detail) {
        drawMoveLine(s, result, notation, false);
        drawMaterial(s, result);

        if (parms.histogramMode) {
            drawStatistics(s, result);
            drawStrategyGrid(s, result, false);
        } else {
            if (!detail && (result.stats.freeSlot() != 0 || result.stats.cookCount() != 0)) {
                drawMoveList(s, result);
            } else {
                drawMoveCount(s, result);
                drawSearchTree(s, result, false);
            }
        }

        drawSolutionCounts(s, result);
        drawClock(s, now);
        s.refresh(RefreshType.DELTA);
    }
}
