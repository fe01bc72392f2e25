/*
 * Runs several seeker tasks and several player tasks, each on its own SolverThread, all sharing
 * one StrategyPool, while the UI thread polls them every 160 ms to read key commands and redraw.
 * Seekers are either SeekingSolvers or a single ResultDrainer when strategies come from a file,
 * and they get onRunnerDone as a callback. Players get the pool plus the shared doneCount and
 * cookCount. The runners array lists seekers first, then players, and the index in selected
 * decides which runner's SearchResult is on screen. Once search returns, result() merges every
 * runner's statistics into one SolvingResult, and reset() clears all of this before another
 * search.
 */
package ch.alnono.ui;

import ch.alnono.engine.board.Board;
import ch.alnono.engine.board.MoveNode;
import ch.alnono.a.search.PlayingSolver;
import ch.alnono.a.search.ResultDrainer;
import ch.alnono.a.search.SearchResult;
import ch.alnono.a.search.SeekingSolver;
import ch.alnono.a.search.Solution;
import ch.alnono.a.search.SolutionFormatter;
import ch.alnono.a.search.SolverTask;
import ch.alnono.a.search.SolverThread;
import ch.alnono.a.search.SolvingResult;
import ch.alnono.a.search.Verdict;
import ch.alnono.chess.solver.cook.output.strategy.StrategyPrinter;
import ch.alnono.chess.solver.cook.grid.cell.CellState;
import ch.alnono.commons.notation.Move;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.play.search.PieceState;
import ch.alnono.solver.cook.stats.StrategyHistogram;
import ch.alnono.solver.cook.stats.StrategyPool;

import com.googlecode.lanterna.SGR;
import com.googlecode.lanterna.graphics.TextGraphics;
import com.googlecode.lanterna.screen.Screen.RefreshType;
import com.googlecode.lanterna.screen.TerminalScreen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Multi-threaded terminal UI running strategy seekers and players.
 */
public final class MultiThreadedUI extends AbstractTerminalUi {

    /**
     * Holds one slot when strategies are read from a file, otherwise numStrategySeekers slots;
     * search fills it.
     */
    private final SolverTask[] seekers;
    /**
     * Not final because reset() replaces it with a fresh pool for each search; seekers and players
     * share this one instance.
     */
    private StrategyPool queue;

    /**
     * Holds no slots in histogram mode, so only seekers run there.
     */
    private final PlayingSolver[] players;
    /**
     * Parallel to players: counts of solutions and cooks already reported for each player, carried
     * between accept calls.
     */
    private final StrategyCounters[] playerCounts;

    /**
     * Seekers sit at indices 0 to seekers.length-1 and players follow them; labels and finished
     * are indexed the same way.
     */
    private final SolverTask[] runners;
    /**
     * Index into runners of the runner whose result is drawn.
     */
    private int selected = 0;
    private final String[] labels;
    private final boolean[] finished;

    /**
     * Number of runners that are done; the polling loop in search ends once it equals
     * runners.length.
     */
    private final AtomicInteger doneCount = new AtomicInteger(0);
    /**
     * Shared with every player; search stops once it reaches stopAfterXCooks.
     */
    private final AtomicInteger cookCount = new AtomicInteger(0);

    public MultiThreadedUI(AlnonoParameters parms) {
        super(parms);
        this.seekers = new SolverTask[parms.readStrategiesFromFile ? 1 : parms.numStrategySeekers];
        this.players = new PlayingSolver[parms.histogramMode ? 0 : parms.numStrategyPlayers];
        this.playerCounts = new StrategyCounters[this.players.length];
        this.runners = new SolverTask[this.seekers.length + this.players.length];
        this.queue = new StrategyPool(parms.strategyQueueSize, parms.numStrategySeekers, this.players.length);
        // Starts on the first player, for example index 2 with 2 seekers and 3 players; in
        // histogram mode there are no players, so it starts on seeker 0.
        this.selected = parms.histogramMode ? 0 : this.seekers.length;
        this.labels = new String[this.runners.length];
        this.finished = new boolean[this.runners.length];
    }

    @Override
    protected final void reset() {
        this.solver = null;
        this.doneCount.set(0);
        this.cookCount.set(0);
        Arrays.fill(this.runners, null);
        Arrays.fill(this.seekers, null);
        Arrays.fill(this.players, null);
        Arrays.fill(this.finished, false);
        Arrays.fill(playerCounts, null);
        this.queue = new StrategyPool(parms.strategyQueueSize, this.seekers.length, this.players.length);
    }

    /**
     * Needs runners filled by search first, or the selected slot is null.
     */
    private SearchResult loadProblem() {
        return this.runners[selected].result;
    }

    @Override
    protected final void search(Move ppn, TerminalScreen s, long startTime, MoveNode[] notation, SolutionFormatter formatter, SolutionFormatter noSlots, PieceState[] problem, CellState[] cells) throws InterruptedException {
        SearchResult result = null;
        StrategyPrinter printer = null;
        // Only SeekingSolver takes the printer, so none is built when a ResultDrainer feeds the
        // pool.
        if (!parms.readStrategiesFromFile) {
            printer = new StrategyPrinter(solver);
        }
        // Retracting is rejected together with reading strategies from a file or saving them,
        // before any thread starts.
        if (retracting) {
            if (parms.readStrategiesFromFile) {
                throw new UnsupportedOperationException("Unsupported: Retracting and reading strategies from file");
            } else if (parms.saveEveryXStrategiesToFile > 0) {
                throw new UnsupportedOperationException("Unsupported: Retracting and saving strategies to file");
            }
        }
        for (int i = 0; i < this.seekers.length; i++) {
            this.seekers[i] = parms.readStrategiesFromFile ? new ResultDrainer(i, parms, solver.setup, this.queue, this::onRunnerDone) :
                    new SeekingSolver(i, parms, solver, this.queue, printer, this::onRunnerDone, cells);
            labels[i] = "Seeker " + (i + 1) + "/" + this.seekers.length;
            this.runners[i] = this.seekers[i];
        }
        Board board = solver.board();
        for (int i = 0; i < this.players.length; i++) {
            this.players[i] = new PlayingSolver(i, parms, board, this.queue, this.doneCount, this.cookCount, problem);
            this.playerCounts[i] = new StrategyCounters();
            labels[i + this.seekers.length] = "Player " + (i + 1) + "/" + this.players.length + "        ";
            this.runners[i + this.seekers.length] = this.players[i];
        }
        // Each runner starts right away on its own SolverThread, which is also given that runner's
        // result; seekers start before players.
        Arrays.stream(this.seekers).map(s1 -> new SolverThread(s1::run, s1.result)).forEach(Thread::start);
        Arrays.stream(this.players).map(s2 -> new SolverThread(s2::run, s2.result)).forEach(Thread::start);
        drawHeader(s);
        boolean playerStrats = false;
        boolean seekerStrats = false;
        // Besides all runners finishing, the loop also ends on abort or on reaching the cook
        // limit.
        while (this.doneCount.get() < this.runners.length) {
            // Re-read on each pass because the selection may have changed.
            result = loadProblem();
            // 1 = abort, 2 = retract, 3 = toggle detail, 4 = previous runner, 5 = next runner
            int cmd = readCommand(s);
            if (cmd == 1) {
                result.stats.status = Verdict.Aborted;
                break;
            } else if (cmd == 2) {
                retractMove(result.stats.metrics.lastMove);
                result.position.retracting = true;
            } else if (cmd == 3) {
                formatter.verbose = !formatter.verbose;
            } else if (cmd == 4) {
                // Both flags are worked out from the index before it moves. seekerStrats is true
                // for a seeker or the first player, and playerStrats is its negation. With 2
                // seekers and 3 players, index 2 gives seekerStrats true and moves to 1, and index
                // 0 wraps to 4.
                playerStrats = !(seekerStrats = selected <= this.seekers.length && selected >= 0);
                selected = selected == 0 ? this.runners.length - 1 : selected - 1;
                result = loadProblem();
                drawHeader(s);
            } else if (cmd == 5) {
                // seekerStrats is true when the old index is a seeker or the last runner, which
                // wraps to 0. With 2 seekers and 3 players, index 1 gives true and moves to 2, the
                // first player.
                playerStrats = !(seekerStrats = selected == this.runners.length - 1 || selected < this.seekers.length);
                selected = selected == this.runners.length - 1 ? 0 : selected + 1;
                result = loadProblem();
                drawHeader(s);
            }
            // Detail view applies only when verbose is on and a player is selected; the two flags
            // become drawFrame's moveLine and playersOnly.
            drawFrame(s, result, notation, startTime, formatter.verbose && !isSeekerSelected(), seekerStrats, playerStrats);
            drawOverlay(s);
            // Only the selected runner is checked, so the header gains " - Done" once per runner,
            // the first time it is seen finished while selected.
            if (!this.finished[selected] && loadProblem().stats.finished) {
                this.finished[selected] = true;
                drawHeader(s);
            }
            // Reports new moves from all players; feeding the result back keeps verbose on once
            // anything has been reported.
            noSlots.verbose = accept(ppn, noSlots.verbose);
            // Counts cooks across all players through the shared counter.
            if (cookCount.get() >= parms.stopAfterXCooks) {
                break;
            }
            // About six redraws per second.
            Thread.sleep(160L);
        }
        // A final report and redraw after the loop, so results reached after the last pass, or at
        // a break, still appear.
        noSlots.verbose = accept(ppn, noSlots.verbose);
        drawFrame(s, result, notation, startTime, formatter.verbose && !isSeekerSelected(), seekerStrats, playerStrats);
    }

    @Override
    protected final SolvingResult result() {
        boolean exception = false;
        boolean aborted = false;
        int cooked = 0;
        int solved = 0;
        double time = 0;
        String errorMsg = "";
        StrategyHistogram strategyStats = new StrategyHistogram();
        List<Solution> solutions = new ArrayList<>();
        List strategies = new ArrayList<>();
        var seek = this.seekers;
        var pla = this.players;
        boolean reportMetrics = parms.histogramMode;
        for (int i = 0; i < seek.length; i++) {
            SearchResult r = seek[i].result;
            if (r.stats.status == Verdict.Exception) {
                errorMsg = r.stats.failure;
                exception = true;
            }
            aborted |= r.stats.status == Verdict.Aborted;
            time = Math.max(time, r.stats.elapsedSeconds);
            if (reportMetrics) {
                strategyStats.merge(r.stats.counters);
            }
        }
        for (int i = 0; i < pla.length; i++) {
            PlayingSolver p = pla[i];
            SearchResult r = p.result;
            strategyStats.merge(r.stats.counters);
            if (r.stats.status == Verdict.Exception) {
                errorMsg = r.stats.failure;
                exception = true;
            }
            aborted |= r.stats.status == Verdict.Aborted;
            cooked += r.stats.cookCount();
            solved += r.stats.freeSlot();
            time = Math.max(time, r.stats.elapsedSeconds);
            // Solution slots are read from the front, and the first empty slot or slot without a
            // move ends the copy for that player.
            for (Solution s : p.result.stats.solutionSlots) {
                if (s != null && s.move != null) {
                    solutions.add(s);
                } else {
                    break;
                }
            }
            strategies.addAll(p.result.stats.cookList);
        }
        // Precedence is Exception, then Aborted, then Cooked, then NoSolution, then Correct. For
        // example, a player with 2 cooks and another that threw give Exception.
        Verdict status;
        if (exception) {
            status = Verdict.Exception;
        } else if (aborted) {
            status = Verdict.Aborted;
        } else if (cooked > 0) {
            status = Verdict.Cooked;
        } else if (solved == 0) {
            status = Verdict.NoSolution;
        } else {
            status = Verdict.Correct;
        }
        SolvingResult result = new SolvingResult(status, solved, cooked, errorMsg, time, strategyStats);
        result.reserved.addAll(solutions);
        result.addStrategies(strategies);
        return result;
    }

    @Override
    protected final boolean accept(Move ppn, boolean verbose) {
        boolean verb = verbose;
        for (int i = 0; i < this.players.length; i++) {
            PlayingSolver s = this.players[i];
            if (s == null) {
                break;
            }
            SearchResult result = s.result;
            StrategyCounters cur = this.playerCounts[i];
            // Each player's previous count goes in and the returned count is stored back. Once any
            // player has reported something, verb stays true for the players after it.
            cur.solutionCount = reportMoves(ppn, result, cur.solutionCount, verb || cur.solutionCount > 0 || cur.cookedCount > 0);
            cur.cookedCount = reportMovesPgn(ppn, result, cur.cookedCount, verb || cur.solutionCount > 0 || cur.cookedCount > 0, parms.printCookStrategy);
            verb |= (cur.solutionCount > 0 || cur.cookedCount > 0);
        }
        return verb;
    }

    private boolean isSeekerSelected() {
        // True exactly when the index falls in the seeker range at the front of runners.
        if (this.selected < this.seekers.length) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Histogram mode shows statistics and the strategy grid. A selected seeker gets a cleared
     * board area with statistics. A selected player gets its move list when it has solutions or
     * cooks and detail is off, and otherwise its move count and search tree.
     */
    private void drawFrame(TerminalScreen s, SearchResult result, MoveNode[] notation, long now, boolean detail, boolean moveLine, boolean playersOnly) {
        drawMoveLine(s, result, notation, moveLine);
        drawMaterial(s, result);

        if (parms.histogramMode) {
            drawStatistics(s, result);
            drawStrategyGrid(s, result, moveLine);
        } else if (isSeekerSelected()) {
            clearBoardArea(s);
            drawTitle(s);
            drawFooter(s);
            drawStatistics(s, result);
        } else {
            if (!detail && (result.stats.freeSlot() != 0 || result.stats.cookCount() != 0)) {
                drawMoveList(s, result);
            } else {
                drawMoveCount(s, result);
                drawSearchTree(s, result, playersOnly);
            }
        }
        drawSolutionCounts(s, result);
        drawClock(s, now);
        s.refresh(RefreshType.DELTA);
    }

    private void drawFooter(TerminalScreen s) {
        // Blanks 15 columns on row 5, starting 16 columns from the right edge.
        final int cols = columnCount(s);
        TextGraphics l = s.newTextGraphics();
        l.putString(cols - 16, 5, spaces[15], SGR.BOLD);
    }

    private static void drawTitle(TerminalScreen s) {
        // Blanks 10 columns at column 25, row 7.
        TextGraphics t = s.newTextGraphics();
        t.putString(25, 7, spaces[10], SGR.BOLD);
    }

    @Override
    protected final void drawOverlay(TerminalScreen s) {
        if (!parms.histogramMode) {
            TextGraphics t = s.newTextGraphics();
            String total = "Queued : " + queue.size();
            t.setForegroundColor(dimColor);
            t.putString(25, 6, total + spaces[38 - total.length()], SGR.BOLD);
        }
    }

    private void drawHeader(TerminalScreen s) {
        // Draws only the runner label, not the title. The label starts at the column where the
        // title would end one column from the right edge, and is followed by " - Done" or by seven
        // spaces of padding.
        TextGraphics t = s.newTextGraphics();
        String title = "Alnono 1.5 Copyright 2023 Alex Morgenthal";
        t.setForegroundColor(titleColor);
        String label = labels[selected] + (finished[selected] ? " - Done" : "       ");
        t.putString(columnCount(s) - title.length() - 1, 1, label, SGR.BOLD);
    }

    /**
     * Passed to seekers as a callback. It releases the pool before counting the runner as done.
     */
    private void onRunnerDone() {
        this.queue.release();
        this.doneCount.incrementAndGet();
    }
}
