/*
 * Moves seek results from a StrategyBatchQueue into a WorkQueue batch by batch until a batch comes
 * back empty or the inherited context flag is set; onFinish always runs when it ends.
 */
package ch.alnono.slave;

import ch.alnono.app.solver.StrategyBatchQueue;
import ch.alnono.solver.queue.WorkQueue;
import ch.alnono.app.solver.slave.context.SolverContext;
import ch.alnono.app.solver.slave.context.SolverStatus;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.commons.util.ref.FlagRef;
import ch.alnono.engine.seek.search.result.SeekResult;

import java.util.Iterator;
import java.util.List;

public final class SlaveRunner extends SolverBase {
	private final WorkQueue sink;
	private final java.lang.Runnable onFinish;
	private final StrategyBatchQueue queue;

	public SlaveRunner(
		int _id,
		AlnonoParameters params,
		WorkQueue _sink,
		java.lang.Runnable _onFinish,
		FlagRef _stats,
		StrategyBatchQueue _queue) {
		super(_id, params, _stats,  SolverContext.create());
		sink = _sink;
		onFinish = _onFinish;
		queue = _queue;
	}

	@Override
	public final void run() {
		try {
			List result = queue.nextBatch();
			// The flag is checked only between batches, so a batch already taken is enqueued in
			// full.
			while (result.size() > 0 && !context.value) {
				for (Iterator it = result.iterator(); it.hasNext();) {
					SeekResult s = (SeekResult) it.next();
					sink.enqueue(s);
				}
				result.clear();
				result = queue.nextBatch();
			}
		} catch (Exception e) {
			this.stats.results.status = SolverStatus.Exception;
		} finally {
			onFinish.run();
		}
	}
}
