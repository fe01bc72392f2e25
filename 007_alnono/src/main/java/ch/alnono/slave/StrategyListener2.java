/*
 * Handles each candidate from the seeker in SeekingTask: counts it, executes it, and when the
 * ResultListener reports a matching result, saves it to file and hands it to the work queue. The
 * time spent enqueuing is added to the task's waitTime.
 */
package ch.alnono.slave;

import ch.alnono.solver.job.SearchJob;
import ch.alnono.solver.queue.WorkQueue;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.engine.seek.listener.SeekListener;
import ch.alnono.engine.seek.listener.model.SeekStrategy;
import ch.alnono.engine.seek.search.candidate.Candidate;

public final  class StrategyListener2 extends SeekListener {
	private ResultListener listener;
	private WorkQueue recorder;
	private AlnonoParameters parameters;
	private int slaveIndex;
	private SeekingTask seekingTask;

	StrategyListener2(
		SeekingTask seekingTask,
		AlnonoParameters params,
		int _slaveIndex,
		ResultListener _listener,
		WorkQueue queue) {
		this.seekingTask = seekingTask;
		parameters = params;
		slaveIndex = _slaveIndex;
        listener = _listener;
        recorder = queue;
	}

	@Override
	public final void onCandidate(Candidate s) {
		seekingTask.stats.results.metrics.seen++;
		seekingTask.stats.results.metrics.recent++;
		if (parameters.printStrategyMetrics) {
			// With metrics printing on, the shared counter prints and resets every 10000
			// candidates.
			if (++seekingTask.strategyCount == 10000) {
				seekingTask.strategyCount = 0;
				SearchJob.printMetrics(
						seekingTask.stats.results.metrics,
					slaveIndex,
						seekingTask.reporter);
			}
		}

		try {
			seekingTask.executor.prepare(s).execute();
			
			// The flag is read after execute and cleared here, so each candidate is judged on its
			// own result.
			if (listener.strategyReceived) {
                seekingTask.stats.results.metrics.accepted++;
				// a matching result was reported for this strategy: save and record it
				listener.strategyReceived = false;
				if (seekingTask.fileSaver != null) {
					seekingTask.fileSaver.write(s);
				}				
				if (!parameters.histogramMode) {
					long before = System.currentTimeMillis();
					// Enqueue time counts as waiting: for example, 40 ms here adds 40 ms to
					// waitTime and takes it out of the seeking time in the summary.
					recorder.enqueue((SeekStrategy) s);
					seekingTask.waitTime += System.currentTimeMillis() - before;
				}
			}
		} catch (Exception e) {
			seekingTask.reporter.log(
					"Error occurred for strategy: " + (SeekStrategy) s);
			throw e;
		}
	}

	@Override
	public final void onFinished() {
		if (seekingTask.fileSaver != null) {
			seekingTask.fileSaver.flush();
		}
	}	
}
