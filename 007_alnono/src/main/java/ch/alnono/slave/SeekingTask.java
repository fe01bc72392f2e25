/*
 * Runs one seeker thread. The constructor wires a Seeker, using the first two phases, to a
 * StrategyListener2, which plays each candidate through a StrategyExecutor whose ResultListener
 * records matching payoffs. run drives the search, then records elapsed time, splits it into time
 * spent waiting on the work queue and time spent seeking, and logs a summary. waitTime and
 * strategyCount are package fields that StrategyListener2 updates during the search.
 */
package ch.alnono.slave;

import ch.alnono.app.game.SearchSpace;
import ch.alnono.app.solver.StrategyFileWriter;
import ch.alnono.app.solver.ThrowableFormatter;
import ch.alnono.solver.queue.WorkQueue;
import ch.alnono.app.solver.slave.context.SolverContext;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.commons.util.ref.FlagRef;
import ch.alnono.engine.core.execution.StrategyExecutor;
import ch.alnono.engine.core.strategy.condition.ParsedCondition;
import ch.alnono.engine.seek.search.seeker.Seeker;
import ch.alnono.engine.seek.search.seeker.config.SeekSettings;
import ch.alnono.engine.seek.search.seeker.phase.SeekPhase;

import java.util.Arrays;

public final class SeekingTask extends SolverBase {
	final StrategyExecutor executor;
	private final Seeker seeker;
	final ParsedCondition filter;
	int strategyCount;
	final StrategyFileWriter fileSaver;
	long waitTime;
	private final java.lang.Runnable onFinish;

	public SeekingTask(
		int _id,
		AlnonoParameters params,
		SearchSpace search,
		WorkQueue queue,
		SeekSettings searchParams,
		java.lang.Runnable _onFinish,
		SeekPhase[] phases,
		FlagRef _stats,
		ParsedCondition _filter) {
		super(_id, params, _stats,  SolverContext.create());
		this.onFinish = _onFinish;
		this.filter = _filter;
		seeker =
			new Seeker(
				search,
				phases[0],
				phases[1],
				searchParams,
				this.stats.seekShared,
				_stats,
				params);
		this.stats.seekProgress = seeker.progress;
        ResultListener resultListener = new ResultListener(this);
        executor =
			new StrategyExecutor(
				search.gameTree(),
				resultListener,
				params);
		seeker.addListener(new StrategyListener2(this, params, _id, resultListener, queue));
		// Null when saveEveryXStrategiesToFile is zero or negative; StrategyListener2 checks for
		// null before writing or flushing.
		fileSaver = params.saveEveryXStrategiesToFile > 0 ? new StrategyFileWriter(params, _id, search.outputName) : null;
	}

	@Override
	public final void run() {
		long started = System.currentTimeMillis();
		Throwable error = null;
		try {
			seeker.seek();
		} catch (Throwable t) {
			reporter.log("Exception while seeking");
			reporter.log(ThrowableFormatter.format(t));
			reporter.log(Arrays.deepToString(t.getStackTrace()));
			error = t;
			// The error is kept so the finally block can mark the summary as failing, then
			// rethrown so the caller still sees it.
			throw t;
		} finally {
			try {
				long end = System.currentTimeMillis();
				long time = end - started;
				// waitTime is added up by StrategyListener2 around each queue enqueue; for example
				// 10000 ms in total with 2500 ms waiting gives 7.5 s seeking and a relative share
				// of 0.75.
				long searchTime = time - waitTime;
				this.stats.finished = true;
				this.stats.results.elapsedSeconds = (double) time / 1000;
				StringBuffer buf = new StringBuffer();
				buf.append("Finished ");
				if (error != null) {
					buf.append("(failing) ");
				}
				buf.append("with SeekingSolver: ");
				buf.append(solverId);
				buf.append(", Time spent waiting: ");
				buf.append((double) waitTime / 1000);
				buf.append(", Time spent seeking: ");
				buf.append((double) searchTime / 1000);
				buf.append(
					", Relative time spent seeking: " + (double) searchTime / (double) time);
				reporter.log(buf.toString());
				if (error != null) {
					buf = new StringBuffer();
					buf.append("Failed, SeekPartChoices: ");
					buf.append(seeker.seekPartChoices);
					buf.append(". Strategy: ");
					buf.append(seeker.currentStrategy);
					reporter.log(buf.toString());
					reporter.log(ThrowableFormatter.format(error));
				}
			} finally {
				// Nested finally so onFinish runs even when building or logging the summary
				// throws.
				onFinish.run();
			}
		}
	}
}
