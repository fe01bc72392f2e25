/*
 * Searches for candidate strategies with a PieceScheduler and tests each one as it is found. The
 * seeker calls a SeekingListener for every board; that listener runs the Solver, which reports to
 * a SeekingSolutionListener, and solved boards are saved to file when enabled and put into the
 * StrategyQueue for the playing solvers. solve() drives the whole search through one refresh()
 * call, then reports seeking against waiting time and runs the callback.
 */
package ch.alnono.solver.io;

import ch.alnono.commons.indexed.bits.VolatileBooleanHolder;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.engine.solver.search.Solver;
import ch.alnono.chess.engine.search.pawn.PpmIndexPair;
import ch.alnono.chess.castling.PieceScheduler;
import ch.alnono.seek.choice.Seeker;
import ch.alnono.pattern.condition.PpmPattern;
import ch.alnono.chess.moves.StrategyAnalysis;
import ch.alnono.solver.io.cache.shared.StrategyQueue;

import java.util.Arrays;

public final class SeekingSolver extends AbstractSolver
{
	final Solver strategyRunner;
	/**
	 * Counts strategies since the last metrics print and is reset by the listener at 10000.
	 */
	int strategyCount;
	private final PieceScheduler seeker;
	final StrategyFileWriter saver;
	private final Runnable callback;
	/**
	 * Milliseconds spent blocked putting strategies into the queue, accumulated by the listener.
	 */
	long waitingMillis;


	public SeekingSolver(int id, AlnonoParameters parameters, StrategyAnalysis strategyPair, StrategyQueue cookListener, Seeker seekChoice, Runnable callback, PpmPattern[] pattern, VolatileBooleanHolder abortFlag){
		super(id, parameters, abortFlag);

		// save callback, so it's executed at the end
		this.callback = callback;

		// create seeker
		seeker = new PieceScheduler(strategyPair, pattern[0], pattern[1], seekChoice, new PpmIndexPair(strategyPair), state.statistics, abortFlag, parameters);
		// Exposes the seeker's frames through the shared context.
		state.positions = seeker.frames;

		// listeners for found solutions and for the strategies delivered by the seeker
		SeekingSolutionListener listener = new SeekingSolutionListener(this);
		// The Solver and the SeekingListener share one SeekingSolutionListener, so the flag set
		// during a run is the one the listener checks afterwards.
		strategyRunner = new Solver(strategyPair.buildResult(), listener, parameters);
		SeekingListener seekingListener = new SeekingListener(this, parameters, id, listener, cookListener);
		seeker.setListener(seekingListener);

		// writer for discovered strategies, if enabled
		saver = parameters.saveEveryXStrategiesToFile > 0 ? new StrategyFileWriter(parameters, id, strategyPair.position) : null;
	}

	// ------------------------------------------------------------------------------------------------
	@Override
	public final void solve(){
		long start = System.currentTimeMillis();
		Throwable t = null;
		try{
			// Runs the whole search; boards reach the listener from inside this call.
			seeker.refresh();
		}
		catch (Throwable e){
			strategyGenerator.println("Exception while seeking");
			strategyGenerator.println(SolverReport.stackTraceOf(e));
			strategyGenerator.println(Arrays.deepToString(e.getStackTrace()));
			t = e;
			throw e;
		}
		finally{
			long total = System.currentTimeMillis() - start;
			// Example: 8000 ms in total with 2000 ms of waiting gives 6 s of seeking, a relative
			// share of 0.75.
			long seeking = total - waitingMillis;
			// Set in finally, so results are marked finished after a failure as well.
			state.results.finished = true;
			state.results.solvingTime = total / 1000.0;
			strategyGenerator.println("Finished " + (t != null ? "(failing) " : "") + "with SeekingSolver: " + id + ", Time spent waiting: " + ((double)waitingMillis / 1000) + ", Time spent seeking: " + ((double)seeking / 1000) + ", Relative time spent seeking: " + seeking / (double)total);

			if (t != null){
				strategyGenerator.println("Failed for PPM: " + seeker.availability + ", SeekPartChoices: " + seeker.scoreModel + ". Strategy: " + seeker.layout);
				strategyGenerator.println(SolverReport.stackTraceOf(t));
			}

			// Runs in finally, so the callback fires even when the search throws.
			callback.run();
		}

	}
}
