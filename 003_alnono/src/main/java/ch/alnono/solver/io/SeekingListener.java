/*
 * Handles each board the seeker delivers: counts it, runs the solver's Solver on it, and, when the
 * SeekingSolutionListener flagged a solution, saves the board and passes it on to the queue of
 * strategies to be played. The counters and waiting time it updates live in the owning
 * SeekingSolver and its results.
 */
package ch.alnono.solver.io;

import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.engine.seek.api.SeekListener;
import ch.alnono.engine.seek.api.model.StrategyView;
import ch.alnono.board.Board;
import ch.alnono.engine.strategy.data.store.StrategyData;
import ch.alnono.solver.cache.Strategy;
import ch.alnono.solver.io.cache.shared.StrategyQueue;

public final class SeekingListener extends SeekListener
{
	private AlnonoParameters parameters;
	private int threadIndex;
	private SeekingSolutionListener solutionListener;
	private StrategyQueue cookSink;
	private SeekingSolver owner;


	SeekingListener(SeekingSolver owner, AlnonoParameters parameters, int threadIndex, SeekingSolutionListener solutionListener, StrategyQueue cookSink){
		super();
		this.owner = owner;
		this.parameters = parameters;
		this.threadIndex = threadIndex;
		this.solutionListener = solutionListener;
		this.cookSink = cookSink;
	}

	// ------------------------------------------------------------------------------------------------
	@Override
	public final void onStrategy(Board pattern){
		owner.state.results.statistics.minimum++;
		owner.state.results.statistics.strategyCount++;
		// The && short-circuits, so the counter only moves while printStrategyMetrics is set; it
		// is printed and reset to zero at every 10000th strategy.
		if (parameters.printStrategyMetrics && (++owner.strategyCount == 10000)){
			owner.strategyCount = 0;
			Strategy.printStrategyCount(owner.state.results.statistics, threadIndex, owner.strategyGenerator);
		}
		try{
			owner.strategyRunner.reset(pattern).run();
			if (solutionListener.solutionFound){
				owner.state.results.statistics.maximum++;
				// Cleared here because the same listener is reused for every board.
				solutionListener.solutionFound = false;

				// store result in output files
				if (owner.saver != null)
					owner.saver.save(pattern);

				// pass the strategy on to the queue
				if (!parameters.histogramMode){
					long solvingStart = System.currentTimeMillis();
					// put may block while the queue is full; that time is added to waitingMillis
					// and not counted as seeking.
					cookSink.put(StrategyData.fromSource(pattern));
					owner.waitingMillis += System.currentTimeMillis() - solvingStart;
				}
			}
		} catch (Exception e){
			// Prints the board before rethrowing, so the failing strategy shows in the log.
			owner.strategyGenerator.println("Error occurred for strategy: " + (StrategyView)pattern);
			throw e;
		}
	}

	// ------------------------------------------------------------------------------------------------
	@Override
	public final void flush(){
		// flush the saved strategies
		if (owner.saver != null)
			owner.saver.flush();
	}
}
