/*
 * Reads strategies from a file in batches and puts each one into the shared StrategyQueue for the
 * playing solvers. It stops on an empty batch or when the abort flag is set, then runs the
 * callback.
 */
package ch.alnono.solver.io;

import ch.alnono.commons.indexed.bits.VolatileBooleanHolder;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.commons.pattern.Pattern;
import ch.alnono.engine.strategy.data.store.StrategyData;
import ch.alnono.solver.io.cache.shared.StrategyQueue;

import java.util.List;

public final class QueueSolver extends AbstractSolver
{
	private final StrategyQueue sink;
	private final Runnable callback;
	private final StrategyFileReader queue;


	public QueueSolver(int id, AlnonoParameters parameters, Pattern pattern, StrategyQueue cookListener, Runnable callback, VolatileBooleanHolder abortFlag){
		super(id, parameters, abortFlag);
		this.sink = cookListener;
		this.callback = callback;
		this.queue = new StrategyFileReader(pattern);
	}

	// ------------------------------------------------------------------------------------------------
	@Override
	public final void solve(){
		try{
			List<StrategyData> strategies = queue.readNextBatch();
			// An empty batch means the file is exhausted; the abort flag is checked once per
			// batch.
			while (strategies.size() > 0 && !strategySource.value){
				for (StrategyData s: strategies)
					sink.put(s);
				// The list is cleared before the next read, so readNextBatch must return a mutable
				// list.
				strategies.clear();
				strategies = queue.readNextBatch();
			}
		} catch (Exception e){
			// An Exception only sets the verdict and is not rethrown, so the callback below still
			// runs.
			state.results.verdict = ResultStatus.Exception;
		}
		callback.run();
	}
}
