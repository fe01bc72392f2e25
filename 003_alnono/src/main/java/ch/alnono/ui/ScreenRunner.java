/*
 * Runs a solver in the terminal: seeker threads put strategies into a shared StrategyQueue, and
 * player threads take them from it. Meanwhile the UI thread reads keys and redraws whichever
 * runner is selected. reset clears all per-run state before a run. runUI builds the seekers and
 * players into one runners array, starts each on its own SolverThread, and loops until every
 * runner has finished, the user aborts, or the cook limit is reached. collectResults then merges
 * the per-runner results into one SolvingResult. finishedCount and cookCount are shared between
 * the UI thread and the solver threads.
 */
package ch.alnono.ui;

import ch.alnono.commons.moves2.Move;
import ch.alnono.commons.indexed.bits.BooleanHolder;
import ch.alnono.commons.indexed.bits.ChessUtils;
import ch.alnono.commons.indexed.bits.VolatileBooleanHolder;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.protection.plan.ProtectionPattern;
import ch.alnono.search2.ScoreBound;
import ch.alnono.pattern.condition.PpmPattern;
import ch.alnono.seek.choice.Seeker;
import ch.alnono.solver.cache.Strategy;
import ch.alnono.solver.io.cache.shared.Histogram;
import ch.alnono.solver.io.cache.shared.StrategyQueue;
import ch.alnono.solver.io.AbstractSolver;
import ch.alnono.solver.io.MoveNode;
import ch.alnono.solver.io.PlayingSolver;
import ch.alnono.solver.io.QueueSolver;
import ch.alnono.solver.io.ResultStatus;
import ch.alnono.solver.io.SearchContext;
import ch.alnono.solver.io.SeekingSolver;
import ch.alnono.solver.io.SolverThread;
import ch.alnono.solver.io.SolvingResult;

import com.googlecode.lanterna.SGR;
import com.googlecode.lanterna.graphics.TextGraphics;
import com.googlecode.lanterna.screen.Screen;
import com.googlecode.lanterna.screen.TerminalScreen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The Class ScreenRunner.
 */
public final class ScreenRunner extends SolverScreen {
	
	private StrategyQueue strategyQueue;
	/**
	 * Seekers come first and players after them, so player j sits at runners[seekers.length + j].
	 * labels and doneFlags use the same indexes.
	 */
	private final AbstractSolver[] runners;
	private final AbstractSolver[] seekers;
	private final PlayingSolver[] players;
	private final PlayerStats[] playerStats;
	private final String[] labels;
	private int selectedIndex;
	/**
	 * Counts finished runners: seekers add to it through onFinished, and each PlayingSolver is
	 * handed this counter. runUI keeps looping while it is below runners.length.
	 */
	private final AtomicInteger finishedCount;
	/**
	 * Shared with every player. runUI stops the run once it reaches params.stopAfterXCooks.
	 */
	private final AtomicInteger cookCount;
	/**
	 * Marks a runner whose done state has already been shown, so the status line is redrawn once
	 * and drawCurrent shows the seeker panel instead.
	 */
	private final boolean[] doneFlags;

	public ScreenRunner(final AlnonoParameters params) {
		super(params);
		// Reading strategies from a file needs a single QueueSolver, and histogram mode runs no
		// players at all.
		seekers = new AbstractSolver[params.readStrategiesFromFile ? 1 : params.numStrategySeekers];
		players = new PlayingSolver[params.histogramMode ? 0 : params.numStrategyPlayers];
		playerStats = new PlayerStats[players.length];
		runners = new AbstractSolver[seekers.length + players.length];
		strategyQueue = new StrategyQueue(params.strategyQueueSize, params.numStrategySeekers, players.length);
		finishedCount = new AtomicInteger(0);
		cookCount = new AtomicInteger(0);
		// The view starts on the first player, or on seeker 0 when no players exist, as in
		// histogram mode. This uses seekers.length, since players follow the seekers in runners.
		selectedIndex = params.histogramMode || players.length == 0 ? 0 : seekers.length;
		labels = new String[runners.length];
		doneFlags = new boolean[runners.length];
	}
	
	@Override
	protected final void reset() {
		solverContext = null;		
		finishedCount.set(0);
		cookCount.set(0);
		Arrays.fill(runners, null);
		Arrays.fill(seekers, null);
		Arrays.fill(players, null);
		Arrays.fill(doneFlags, false);
		Arrays.fill(playerStats, null);
		// A new queue is built because the old one may still hold strategies or finished marks
		// from the previous run.
		strategyQueue = new StrategyQueue(params.strategyQueueSize, seekers.length, players.length);
	}
	
	private SearchContext selectedResult() {
		return runners[selectedIndex].state;
	}

	/**
	 * Run game, strategy seeking.
	 *
	 * @param move the move
	 * @param screen the screen
	 * @param elapsed the elapsed
	 * @param protectionPatterns the protection patterns
	 * @param returnShowDetails the return show details
	 * @param updateStats the update stats
	 * @param stopConditions the stop conditions
	 * @param conditions the conditions
	 * @throws InterruptedException the interrupted exception
	 */
	@Override
	protected final void runUI(final Move move, final TerminalScreen screen, final long elapsed, final ProtectionPattern[] protectionPatterns, final BooleanHolder returnShowDetails, final BooleanHolder updateStats, final ScoreBound[] stopConditions, final PpmPattern[] conditions) throws InterruptedException {
		boolean updateSeeker = false;
		boolean updatePlayer = false;
		SearchContext res = null;
		VolatileBooleanHolder stopRun = new VolatileBooleanHolder();
		// One Seeker is shared by every SeekingSolver. No Seeker is built when strategies come
		// from a file.
		Seeker retractor = params.readStrategiesFromFile ? null : new Seeker(params, solverContext);
		// Retracting cannot be combined with reading strategies from a file or with saving them to
		// a file, so the run fails before any thread starts.
		if (retracting) {
			if (params.readStrategiesFromFile) {
				throw new UnsupportedOperationException("Unsupported: Retracting and reading strategies from file");
			}
			if (params.saveEveryXStrategiesToFile > 0) {
				throw new UnsupportedOperationException("Unsupported: Retracting and saving strategies to file");
			}
		}
		for (int i = 0; i < seekers.length; ++i) {
			seekers[i] = params.readStrategiesFromFile ? new QueueSolver(i, params, solverContext.moveBuffer, strategyQueue, () -> onFinished(), stopRun) : new SeekingSolver(i, params, solverContext, strategyQueue, retractor, () -> onFinished(),
			conditions, stopRun);
			labels[i] = "Seeker " + (i+1) + "/" + seekers.length;
			runners[i] = seekers[i];
		}
		// Every player is built with the same root strategy of the solver context.
		final Strategy white = solverContext.rootStrategy();
		for (int i = 0; i < players.length; ++i) {
			players[i] = new PlayingSolver(i, params, white, strategyQueue, finishedCount, cookCount, stopConditions, stopRun);
			playerStats[i] = new PlayerStats();
			labels[seekers.length + i] = "Player " + (i+1) + "/" + players.length + "        ";
			runners[seekers.length + i] = players[i];
		}			
		// Each solver thread gets its own ChessUtils. All threads share stopRun, the queue and the
		// counters.
		Arrays.stream(seekers).map((s) -> new SolverThread(s::solve, s.state, new ChessUtils(params))).forEach(Thread::start);
		Arrays.stream(players).map((s) -> new SolverThread(s::solve, s.state, new ChessUtils(params))).forEach(Thread::start);
		drawStatusLine(screen);
		while (finishedCount.get() < runners.length) {
			res = selectedResult();
			int command;
			// Command 1 aborts the selected runner and stops all threads. Command 2 prints its
			// current strategy and asks its move buffer to stop. Command 3 toggles details.
			// Commands 4 and 5 step backward and forward through runners, wrapping at the ends.
			if ((command = readInput(screen)) == 1) {
				res.results.status = ResultStatus.Aborted;
				stopRun(stopRun, res);
				break;
			} else if (command == 2) {
				printStrategy(res.results.current.strategy);
				res.moveBuffer.stopRequested = true;
			} else if (command == 3) {
				returnShowDetails.value = !returnShowDetails.value;
			} else if (command == 4) {
				// The seeker and player update flags are worked out from the index before it
				// moves, and they stay set on later frames until the next step command.
				updateSeeker = selectedIndex <= seekers.length && selectedIndex >= 0;
				updatePlayer = !updateSeeker;
				if (selectedIndex == 0) {
					selectedIndex = runners.length - 1;
				} else {
					--selectedIndex;
				}
				res = selectedResult();
				drawStatusLine(screen);
			} else if (command == 5) {
				updateSeeker = selectedIndex == runners.length-1 || selectedIndex < seekers.length;
				updatePlayer = !updateSeeker;
				if (selectedIndex == runners.length-1) {
					selectedIndex = 0;
				} else {
					++selectedIndex;
				}
				res = selectedResult();
				drawStatusLine(screen);
			}
			drawFrame(screen, res, protectionPatterns, elapsed, returnShowDetails.value, updateSeeker, updatePlayer);
			drawQueued(screen);
			// Checks only the selected runner, so a runner that finishes while unselected is
			// marked the first time the user selects it.
			if (!doneFlags[selectedIndex] && selectedResult().results.done) {
				doneFlags[selectedIndex] = true;
				drawStatusLine(screen);
			}
			updateStats.value = updateStats(move, updateStats.value);
			// For example, with stopAfterXCooks of 1, the first cook any player reports ends the
			// loop.
			if (cookCount.get() >= params.stopAfterXCooks) {
				stopRun(stopRun, res);
				break;
			}
			// Polls input and redraws about six times a second.
			Thread.sleep(160);
		}
		updateStats.value = updateStats(move, updateStats.value);
		// Draws one last frame after the loop, with details shown only when a player is selected.
		drawFrame(screen, res, protectionPatterns, elapsed, returnShowDetails.value && !isSeekerSelected(), updateSeeker, updatePlayer);
	}

	@Override
	protected final SolvingResult collectResults() {
		final AbstractSolver[] sk = seekers;
		final PlayingSolver[] pl = players;
		// In histogram mode the seekers' strategies also go into the histogram. Player strategies
		// are always added.
		boolean onlySk = params.histogramMode;
		boolean exception = false;
		boolean abort = false;
		int cooks = 0;
		int solutions = 0;
		double time = 0;
		String exceptionMessage = "";
		Histogram histogram = new Histogram();
		List<MoveNode> cookingMoves = new ArrayList<MoveNode>();
		List<MoveNode> solutionMoves = new ArrayList<MoveNode>();
		for (int i = 0; i < sk.length; ++i) {
			SearchContext s;
			if ((s = sk[i].state).results.status == ResultStatus.Exception) {
				exception = true;
				// When several runners failed, the message of the last one in the loop is the one
				// kept.
				exceptionMessage = s.results.exceptionMessage;
			}
			abort |= (s.results.status == ResultStatus.Aborted);
			// The run time is the longest time of any runner, not their sum.
			time = Math.max(time, s.results.time);
			if (onlySk) {
				histogram.add(s.results.strategy);
			}
		}
		for (int i = 0; i < pl.length; ++i) {
			AbstractSolver ps = pl[i];
			SearchContext s = ps.state;
			histogram.add(s.results.strategy);
			if (s.results.status == ResultStatus.Exception) {
				exception = true;
				exceptionMessage = s.results.exceptionMessage;
			}
			abort |= (s.results.status == ResultStatus.Aborted);
			cooks += s.results.cookCount();
			solutions += s.results.solutionCount();
			time = Math.max(time, s.results.time);
			for (MoveNode m : ps.state.results.cooks) {
				if (m == null || m.move == null) {
					// The cooks list is read up to its first empty slot, and entries after it are
					// ignored.
					break;
				}
				cookingMoves.add(m);	
			}
			solutionMoves.addAll(ps.state.results.solutions);
		}
		final ResultStatus verdict;
		// Precedence is exception, then abort, then cooked, then no solution. For example, one
		// player with 2 solutions and another that was aborted gives Aborted.
		if (exception) {
			verdict = ResultStatus.Exception;
		} else if (abort) {
			verdict = ResultStatus.Aborted;
		} else if (cooks > 0) {
			verdict = ResultStatus.Cooked;
		} else if (solutions == 0) {
			verdict = ResultStatus.NoSolution;
		} else {
			verdict = ResultStatus.Correct;
		}
		SolvingResult results = new SolvingResult(verdict, solutions, cooks, exceptionMessage, time, histogram);
		results.cooks.addAll(cookingMoves);
		results.solutions.addAll(solutionMoves);
		return results;
	}	

	private void stopRun(VolatileBooleanHolder stopFlag, SearchContext res) throws InterruptedException {
		res.moveBuffer.stopRequested = true;
		stopFlag.value = true;
		// Waits one second after setting both stop requests, so the solver threads can notice them
		// before the caller goes on.
		Thread.sleep(1000);
	}

	/**
	 * Update stats.
	 *
	 * @param move the move
	 * @param refresh the refresh
	 * @return the updated refresh flag
	 */
	@Override
	protected final boolean updateStats(final Move move, final boolean refresh) {
		boolean retRefresh = refresh;
		// Stops at the first missing player, as after reset, before runUI has built them.
		for (int i = 0; i < players.length && players[i] != null; ++i) {
			SearchContext s = players[i].state;
			PlayerStats ps = playerStats[i];
			// Once a player has shown any solution or cook, refresh is passed as true to it and to
			// every later player.
			ps.solutionsShown = tally(move, s, ps.solutionsShown, retRefresh || ps.solutionsShown > 0 || ps.cooksShown > 0);
			ps.cooksShown = tally(move, s, ps.cooksShown, retRefresh || ps.solutionsShown > 0 || ps.cooksShown > 0, params.printCookStrategy);
			retRefresh |= ps.solutionsShown > 0 || ps.cooksShown > 0;
		}
		return retRefresh;
	}
	
	private boolean isSeekerSelected() {
		return selectedIndex < seekers.length;
	}
	
	private void drawFrame(final TerminalScreen screen, final SearchContext res, final ProtectionPattern[] protectionPattern, final long elapsed, final boolean showDetails, final boolean updateSeeker, final boolean updatePlayer) {
		// The board and moves are always drawn. The side panels depend on histogram mode, on
		// whether a seeker is selected, and, for a player, on whether details are on or nothing
		// has been found yet.
		drawBoard(screen, res, protectionPattern, updateSeeker);
		drawMoves(screen, res);
		if (params.histogramMode) {
			drawResults(screen, res);
			if (showDetails) {
				drawHistogram(screen, res, updateSeeker);
			} else {
				drawCurrent(screen, res);
			}
		} else {
			if (isSeekerSelected()) {
				drawSeekers(screen);
				drawHelp(screen);
				drawTitle(screen);
				drawResults(screen, res);
				drawCurrent(screen, res);				
			} else {
				if (showDetails || res.results.solutionCount() == 0 && res.results.cookCount() == 0) {
					drawHeader(screen, res);
					drawSummary(screen, res, updatePlayer);
				} else {
					drawStats(screen, res);		
				}
			}
		}
		drawInfo(screen, res);
		drawElapsed(screen, elapsed);
		// DELTA refresh sends only the cells that changed since the last frame.
		screen.refresh(Screen.RefreshType.DELTA);
	}
	
	@Override
	protected final void drawCurrent(final TerminalScreen screen, final SearchContext res) {
		// A finished runner has no current line to show, so the seeker panel takes its place.
		if (doneFlags[selectedIndex]) {
			drawSeekers(screen);
			return;
		}
		super.drawCurrent(screen, res);
	}
	
	private void drawTitle(final TerminalScreen screen) {
		final int w = screenWidth(screen);
		final TextGraphics g = screen.newTextGraphics();
		g.putString(w - 16, 5, padding[15], SGR.BOLD);
	}
	
	private static void drawHelp(final TerminalScreen screen) {
		final TextGraphics g = screen.newTextGraphics();
		g.putString(25, 7, padding[10], SGR.BOLD);
	}
	
	@Override
	protected final void drawQueued(final TerminalScreen screen) {
		if (!params.histogramMode) {
			final TextGraphics g = screen.newTextGraphics();
			final String str = "Queued : " + strategyQueue.size();
			g.setForegroundColor(retractDarkColor);
			// Pads the text to 38 columns so a shorter count hides what a longer one left behind.
			// For example, "Queued : 7" is 10 long and gets padding[28].
			g.putString(25, 6, str + padding[38 - str.length()], SGR.BOLD);
		}
	}
	
	private void drawStatusLine(final TerminalScreen screen) {
		final TextGraphics g = screen.newTextGraphics();
		final String text = "Alnono 2.5 Copyright 2023/24 Alex Morgenthal";
		g.setForegroundColor(titleColor);
		// The seven spaces have the same width as " - Done", so they clear it. The text string is
		// used only to find the column and is never drawn.
		final String label = labels[selectedIndex] + (doneFlags[selectedIndex] ? " - Done" : "       ");
		g.putString(screenWidth(screen) - text.length() - 1, 1, label, SGR.BOLD);
	}
	
	@Override
	protected final void printRetracted(final Move move) {
		// Prints only in histogram mode with printStrategies on: a header with the retracted move
		// when there is one, then each seeker's strategy.
		if (params.histogramMode) {
			if (params.printStrategies) {
				if (move != null) {
					println("\n\n\nRetracted: " + move.toSan() + ":\n");
				}
				for (int i = 0; i < seekers.length; ++i) {
					printStrategy(seekers[i].state.results.strategy);
				}
			}
		}
	}
	
	/**
	 * Every seeker gets this as its finish callback. It marks the queue finished and then counts
	 * the runner toward the loop's end test.
	 */
	private void onFinished() {
		strategyQueue.markFinished();
		finishedCount.incrementAndGet();
	}
}
