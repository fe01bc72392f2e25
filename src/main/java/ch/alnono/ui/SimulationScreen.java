/*
 * Runs a search in a text terminal. Seeker solvers fill a shared strategy queue, either by
 * searching or by reading strategies from a file, while strategy players take strategies from it,
 * each on its own thread. The UI thread polls keyboard commands and redraws the selected solver's
 * state every 160 ms. It stops once every seeker and strategy player has counted itself finished,
 * the cook limit is reached, or the user aborts. Solvers sit in one flat slot array, seekers first
 * and player slots after them, and the previous/next commands cycle through it. setGraph clears
 * every slot and counter and replaces the queue.
 */
package ch.alnono.ui;

import ch.alnono.commons.moves2.Move;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.commons.util.sync.BoardHelper;
import ch.alnono.commons.util.helper.BooleanRef;
import ch.alnono.commons.util.sync.VolatileFlag;
import ch.alnono.solver.SolverThread;
import ch.alnono.solver.StrategyFileReader;
import ch.alnono.solver.StrategyState;
import ch.alnono.search.strategy.StrategyPattern;
import ch.alnono.search.strategy.pool.StrategyQueue;
import ch.alnono.solver2.BaseSolver;
import ch.alnono.solver2.MasterPlayingSolver;
import ch.alnono.solver2.PlayingSolver;
import ch.alnono.solver2.SeekingSolver;
import ch.alnono.solver2.SinglePlayingSolver;
import ch.alnono.solver2.SlavePlayer;
import ch.alnono.solver2.SolutionConsumer;
import ch.alnono.solver.cache.ResultType;
import ch.alnono.solver.cache.SolverResult;
import ch.alnono.solver.cache.SolverState;
import ch.alnono.cache2.SearchTables;
import ch.alnono.cache2.Weight;
import ch.alnono.chess.analysis.query.condition.StrategyConditions;
import ch.alnono.seeker.choice.SeekSync;
import ch.alnono.search.state.condition.PpmContext;
import ch.alnono.chess.board.model.graph.Graph;

import com.googlecode.lanterna.SGR;
import com.googlecode.lanterna.graphics.TextGraphics;
import com.googlecode.lanterna.screen.Screen;
import com.googlecode.lanterna.screen.TerminalScreen;

import lombok.SneakyThrows;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public final class SimulationScreen extends SolverScreen {
	/**
	 * Not final because setGraph replaces it; solvers get the instance that is current when
	 * searchStrategy builds them.
	 */
	private StrategyQueue queue;
	private final BaseSolver[] seekers;
	/**
	 * Set per slot once the shown solver's state reports aborted; drives the " - Done" label
	 * suffix and the empty history area.
	 */
	private final boolean[] doneFlags;
	/**
	 * In master mode this holds numStrategyPlayers times numSlavePlayersPerStrategy slots, so 2
	 * players with 3 slaves each give 6; otherwise it has one slot per player, holding the player
	 * itself.
	 */
	private final BaseSolver[] slavePlayers;
	private final PlayingSolver[] strategyPlayers;
	/**
	 * One counter pair per strategy player, carrying its solution and cook counts from one
	 * shouldRetract call to the next.
	 */
	private final StrategyCounters[] playerStats;
	/**
	 * Seekers sit at indices 0 to seekers.length-1, with the player slots after them; labels and
	 * doneFlags use the same indexing.
	 */
	private final BaseSolver[] allPlayers;
	private final String[] labels;
	/**
	 * Starts on the first player slot, except in histogram mode, which has no players.
	 */
	private int currentIndex;
	/**
	 * Incremented by markFinished and also handed to the players; the display loop ends when it
	 * reaches the number of seekers plus strategy players.
	 */
	private final AtomicInteger finishedCount;
	/**
	 * Shared with the players; the display loop stops once it reaches parameters.stopAfterXCooks.
	 */
	private final AtomicInteger cookCount;

	public SimulationScreen(AlnonoParameters parameters) {
		super(parameters);
		this.seekers = new BaseSolver[parameters.numStrategySeekers];
		// Histogram mode runs seekers only, so every player array gets length zero.
		int numStrategyPlayers = parameters.histogramMode ? 0 : parameters.numStrategyPlayers;
		this.strategyPlayers = new PlayingSolver[numStrategyPlayers];
		this.slavePlayers = new BaseSolver[parameters.numSlavePlayersPerStrategy > 1 ? numStrategyPlayers * parameters.numSlavePlayersPerStrategy : numStrategyPlayers];
		this.playerStats = new StrategyCounters[numStrategyPlayers];
		this.allPlayers = new BaseSolver[seekers.length + slavePlayers.length];
		this.queue = new StrategyQueue(parameters.strategyQueueSize, parameters.numStrategySeekers, numStrategyPlayers);
		this.finishedCount = new AtomicInteger(0);
		this.cookCount = new AtomicInteger(0);
		this.currentIndex = parameters.histogramMode ? 0 : parameters.numStrategySeekers;
		this.labels = new String[allPlayers.length];
		this.doneFlags = new boolean[allPlayers.length];
	}

	@Override
	protected final void setGraph(Graph state) {
		game = null;
		finishedCount.set(0);
		cookCount.set(0);
		Arrays.fill(allPlayers, null);
		Arrays.fill(seekers, null);
		Arrays.fill(strategyPlayers, null);
		Arrays.fill(slavePlayers, null);
		Arrays.fill(doneFlags, false);
		Arrays.fill(playerStats, null);
		queue = new StrategyQueue(parameters.strategyQueueSize, seekers.length, parameters.numStrategyPlayers);
		if (state != null) {
			queue.storeState(state);
		}
	}

	/**
	 * Throws NullPointerException if the selected slot has not yet been filled by searchStrategy.
	 */
	private SolverState currentState() {
		return allPlayers[currentIndex].context;
	}

	@Override
	protected final void searchStrategy(
			Move move,
			TerminalScreen screen,
			long start,
			StrategyPattern[] patterns,
			BooleanRef showBoard,
			BooleanRef retract,
			Weight[] weights,
			PpmContext[] searches,
			StrategyConditions conditions) throws InterruptedException {

		SolverState draw = null;
		// A single flag shared by every solver; abortAndWait raises it to stop them all together.
		VolatileFlag abort = new VolatileFlag();

		SeekSync seekSync = null;
		// Only searching seekers need the seek synchronizer; reading from a file leaves it null.
		if (!parameters.readStrategiesFromFile) {
			seekSync = new SeekSync(parameters, game);
		}

		// When kingInCheck is set, reading strategies from a file or periodic saving is rejected
		// before any solver is built.
		if (kingInCheck) {
			if (parameters.readStrategiesFromFile) {
				throw new UnsupportedOperationException("Unsupported: Retracting and reading strategies from file");
			}
			if (parameters.saveEveryXStrategiesToFile > 0) {
				throw new UnsupportedOperationException("Unsupported: Retracting and saving strategies to file");
			}
		}

		StrategyFileReader reader = parameters.readStrategiesFromFile ? new StrategyFileReader(game.position) : null;

		// create seekers
		for (int i = 0; i < seekers.length; ++i) {
			// Each seeker gets markFinished as its callback, which signals the queue and raises
			// finishedCount.
			seekers[i] = parameters.readStrategiesFromFile
					? new SolutionConsumer(i, parameters, queue, () -> markFinished(), abort, reader)
					: new SeekingSolver(i, parameters, game, queue, seekSync, () -> markFinished(), searches, abort, conditions);

			this.labels[i] = "Seeker " + (i + 1) + "/" + seekers.length;
			allPlayers[i] = seekers[i];
		}

		// initialize Strategy Players
		StrategyState st = game.toPartitionResult();
		if (parameters.numSlavePlayersPerStrategy > 1) {
			for (int i = 0 ; i < strategyPlayers.length; ++i) {
				MasterPlayingSolver master = new MasterPlayingSolver(i, parameters, st, queue, finishedCount, cookCount, weights, abort, conditions);
				strategyPlayers[i] = master;
				this.playerStats[i] = new StrategyCounters();
				for (int sl = 0; sl < master.getSlavePlayers().size(); ++sl) {
					// With 3 slaves per strategy, player i=1 with slave sl=2 lands in slot 5, and
					// in allPlayers at 5 plus the number of seekers.
					int ix = i * parameters.numSlavePlayersPerStrategy + sl;
					slavePlayers[ix] = master.getSlavePlayers().get(sl);
					// The trailing spaces overwrite what is left of a longer label drawn earlier
					// on the same row.
					labels[ix + seekers.length] = "Player " + (i + 1) + "." + (sl + 1) + "/" + slavePlayers.length + "        ";
					allPlayers[ix + seekers.length] = slavePlayers[ix];
				}
			}
		}
		else {
			// In this branch the same SinglePlayingSolver fills both strategyPlayers and
			// slavePlayers at the same index.
			for (int i = 0; i < slavePlayers.length; ++i) {
				SinglePlayingSolver master = new SinglePlayingSolver(i, parameters, st, queue, finishedCount, cookCount, weights, abort, conditions);
				strategyPlayers[i] = master;
				slavePlayers[i] = master;
				this.playerStats[i] = new StrategyCounters();
				labels[i + seekers.length] = "Player " + (i + 1) + "/" + slavePlayers.length + "        ";
				allPlayers[i + seekers.length] = slavePlayers[i];
			}
		}

		// start seeker and player threads
		Arrays.stream(seekers)
				.map(it -> new SolverThread(it::solve, it.context, new BoardHelper(parameters)))
				.forEach(it -> it.start());
		// Threads are started only for seekers and strategy players, none for slave slots; each
		// thread gets its own BoardHelper.
		Arrays.stream(strategyPlayers)
				.map(it -> new SolverThread(it::solve, it.context, new BoardHelper(parameters)))
				.forEach(it -> it.start());

		drawPlayerLabel(screen);
		boolean mode1 = false;
		boolean mode2 = false;
		while (finishedCount.get() < seekers.length + strategyPlayers.length) {
			draw = currentState();
			// Seeker slots have no search tables. A player slot supplies its solutionStore,
			// whether it holds a PlayingSolver, as in single mode, or a SlavePlayer.
			SearchTables searchTables = (currentIndex < seekers.length) ? null :
					(allPlayers[currentIndex] instanceof PlayingSolver ? ((PlayingSolver)allPlayers[currentIndex]).solutionStore : ((SlavePlayer)allPlayers[currentIndex]).solutionStore);
			int cmd = readCommand(screen);
			if (cmd == 1) {
				draw.stats.resultType = ResultType.Aborted;
				abortAndWait(abort, searchTables);
				break;
			} else if (cmd == 2) {
				// Stops only the shown player's tables; the shared abort flag stays down, so other
				// solvers keep running.
				printStrategies(draw.stats.stats);
				if (searchTables != null) {
					searchTables.stopped = true;
				}
			} else if (cmd == 3) {
				showBoard.value = !showBoard.value;
			} else if (cmd == 4) { // previous context
				// mode1 is set when stepping back from any slot from 0 through seekers.length.
				// With 2 seekers, pressing previous on slot 2 sets it and shows index 1, while
				// slot 0 wraps around to the last player.
				mode1 = currentIndex <= seekers.length && currentIndex >= 0;
				mode2 = !mode1;
				if (currentIndex == 0) {
					currentIndex = allPlayers.length - 1;
				} else {
					--currentIndex;
				}
				draw = currentState();
				drawPlayerLabel(screen);
			} else if (cmd == 5) { // next context
				// mode1 is set when stepping forward from a seeker or from the last slot, which
				// wraps to 0. After any move mode2 is its opposite, and both keep their values
				// until the next move.
				mode1 = currentIndex == allPlayers.length-1 || currentIndex < seekers.length;
				mode2 = !mode1;
				if (currentIndex == allPlayers.length - 1) {
					currentIndex = 0;
				} else {
					++currentIndex;
				}
				draw = currentState();
				drawPlayerLabel(screen);
			}

			drawFrame(screen, draw, patterns, start, showBoard.value, mode1, mode2, searchTables);

			onFrame(screen);

			// Only the shown slot is checked, so a slot that finished while hidden is marked the
			// next time it is selected.
			if (!doneFlags[currentIndex] && currentState().aborted) {
				doneFlags[currentIndex] = true;
				drawPlayerLabel(screen);
			}

			retract.value = shouldRetract(move, retract.value);

			// If stopAfterXCooks is 0, this ends the run on the first pass.
			if (cookCount.get() >= parameters.stopAfterXCooks) {
				abortAndWait(abort, searchTables);
				break;
			}

			// Gives roughly six redraws per second.
			Thread.sleep(160);
		}

		// Runs once more so that results arriving during the last sleep or abort wait are still
		// printed.
		retract.value = shouldRetract(move, retract.value);

		// The board is forced off on the final frame when a seeker is selected. The state is read
		// again: the loop does not run when every thread finished before it.
		drawFrame(screen, currentState(), patterns, start, showBoard.value && !isSeekerSelected(), mode1, mode2, null);
	}

	@Override
	protected final SolverResult buildResult() {
		// Only seekers and strategy players are passed in, not the slave slots.
		return StrategyState.merge(seekers, strategyPlayers, parameters.histogramMode);
	}

	/**
	 * Does not join the threads: after raising the flags it only waits one fixed second, and any
	 * solver still running then is not waited for.
	 */
	private void abortAndWait(VolatileFlag abort, SearchTables searchTables) throws InterruptedException {
		if (searchTables != null) {
			searchTables.stopped = true;
		}
		abort.flag = true;

		// give the threads time to finish
		Thread.sleep(1000);
	}

	@Override
	protected final boolean shouldRetract(Move move, boolean retract0) {
		boolean retract = retract0;
		for (int i = 0; i < strategyPlayers.length; i++) {
			// Stops at the first empty slot, which is the state after setGraph and before
			// searchStrategy has filled the array.
			if (strategyPlayers[i] == null) {
				break;
			}

			final SolverResult slaveResult = strategyPlayers[i].context.stats;
			final StrategyCounters player = playerStats[i];

			if (move != null) {
				// The move is applied using the counts as they stood after the previous call,
				// before this call prints anything.
				StrategyState.apply(slaveResult, player.solutionCount, player.cookedCount, move);
			}

			// Printing is enabled once an earlier player had results or this one has any. If
			// player 0 has one solution, every later player prints in the same call.
			player.solutionCount = printSolutions(slaveResult, player.solutionCount, retract || player.solutionCount > 0 || player.cookedCount > 0);
			player.cookedCount = printCooks(slaveResult, player.cookedCount, retract || player.solutionCount > 0 || player.cookedCount > 0, parameters.printCookStrategy);

			// Any player with a solution or cook makes the result true, and a true input stays
			// true.
			retract |= (player.solutionCount > 0 || player.cookedCount > 0);
		}

		return retract;
	}

	private boolean isSeekerSelected() {
		return currentIndex < seekers.length;
	}

	@SneakyThrows
	private void drawFrame(
			TerminalScreen screen,
			final SolverState state,
			final StrategyPattern[] patterns,
			final long start,
			final boolean showBoard,
			final boolean mode1,
			final boolean mode2, SearchTables searchTables) {

		// Lines and details are drawn first and the counts and elapsed time last; the single DELTA
		// refresh then sends only the changed cells.
		drawSolutionLines(screen, state, patterns, mode1);
		drawSolutionDetails(screen, state, searchTables);
		if (parameters.histogramMode) {
			drawStatistics(screen, state);
			if (showBoard) {
				drawHistogram(screen, state, mode1);
			} else {
				drawHistory(screen, state);
			}
		} else {
			if (isSeekerSelected()) {
				clearBoardArea(screen);
				drawHelpLine(screen);
				drawFooterHint(screen);
				drawStatistics(screen, state);
				drawHistory(screen, state);
			} else if (showBoard || (state.stats.solutions.solutionCount() == 0 && state.stats.solutions.cookCount() == 0)) {
				drawMemory(screen, state);
				drawAnalysis(screen, state, mode2, searchTables);
			} else {
				drawStrategies(screen, state);
			}
		}

		drawSolutionCounts(screen, state);
		drawElapsedTime(screen, start);

		screen.refresh(Screen.RefreshType.DELTA);
	}

	@Override
	protected final void drawHistory(TerminalScreen screen, SolverState state) {
		// a finished player shows an empty board area instead of its history
		if (doneFlags[currentIndex]) {
			clearBoardArea(screen);
			return;
		}
		super.drawHistory(screen, state);
	}

	@Override
	protected final void showRetraction(Move lastRetracted) {
		// Only histogram mode with strategy printing logs after a retraction, and it logs the
		// seekers' strategies, since seekers are the only solvers in that mode.
		if (parameters.histogramMode && parameters.printStrategies) {
			if (lastRetracted != null) {
				log("\n\n\nRetracted: " + lastRetracted.describe() + ":\n");
			}
			for (int i = 0; i < seekers.length; i++) {
				printStrategies(seekers[i].context.stats.stats);
			}
		}
	}

	@Override
	protected final void onFrame(TerminalScreen screen) {
		if (!parameters.histogramMode) {
			TextGraphics gc = screen.newTextGraphics();
			// padding[38 - msg.length()] keeps the written text at a fixed width; "Queued : 12"
			// has 11 characters and takes padding[27].
			String msg = "Queued : " + queue.size();
			gc.setForegroundColor(accentColor);
			gc.putString(25, 6, msg + padding[38 - msg.length()], SGR.BOLD);
		}
	}

	private void drawPlayerLabel(TerminalScreen screen) {
		TextGraphics gc = screen.newTextGraphics();
		// Only its length is used here, to place the label brand.length()+1 columns left of the
		// right edge on row 1.
		String brand = "Alnono 4.6 Copyright 2023-26 Mira Kellenbach";
		gc.setForegroundColor(titleColor);
		// " - Done" and its blank alternative are both seven characters, so the suffix is wiped
		// when a slot without the flag is shown.
		String msg = labels[currentIndex] + (doneFlags[currentIndex] ? " - Done" : "       ");
		gc.putString(getScreenWidth(screen) - brand.length() - 1, 1, msg, SGR.BOLD);
	}

	private void drawFooterHint(TerminalScreen screen) {
		int x = getScreenWidth(screen);
		TextGraphics gc = screen.newTextGraphics();
		// Called only while a seeker is selected; writes padding[15] on row 5, starting 16 columns
		// from the right edge.
		gc.putString(x - 16, 5, padding[15], SGR.BOLD);
	}

	private static void drawHelpLine(TerminalScreen screen) {
		TextGraphics gc = screen.newTextGraphics();
		// Called only while a seeker is selected; writes padding[10] at column 25 on row 7.
		gc.putString(25, 7, padding[10], SGR.BOLD);
	}

	private void markFinished() {
		// The queue is signalled before the count goes up; the AtomicInteger lets the polling UI
		// loop see increments made from other threads.
		queue.signal();
		finishedCount.incrementAndGet();
	}
}
