/*
 * Reads strategy entries in batches from a StrategyFileReader over the given evaluation, puts each
 * entry into the shared pool, and then signals completion through onFinished.
 */
package ch.alnono.a.search;

import ch.alnono.commons.evaluation.Evaluation;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.solver.cook.stats.StrategyPool;
import ch.alnono.game.seek.search.entry.StrategyEntry;

import java.util.List;

public final class ResultDrainer extends SolverTask {
    
    private final Runnable onFinished;
    private final StrategyPool sink;
    private StrategyFileReader queue;
    
    public ResultDrainer(final int id, final AlnonoParameters parameters, final Evaluation firstSearch, 
            final StrategyPool sink, final Runnable onFinished) {
        super(id, parameters);
        this.sink = sink;
        this.onFinished = onFinished;
        this.queue = new StrategyFileReader(firstSearch);
    }

    @Override
    public final void run() {
        try {
            var fragment = queue.readNextBatch();
            // An empty batch ends the loop; each batch is cleared after its entries are handed
            // over.
            while (fragment.size() > 0) {
                for (final var solution : (List<StrategyEntry>) fragment) {
                    this.sink.put(solution);
                }
                fragment.clear();
                fragment = queue.readNextBatch();
            }
        } catch (Exception e) {
            // Any Exception stops the draining and marks the task failed, but onFinished still
            // runs below.
            result.stats.status = Verdict.Exception;
        }
        onFinished.run();
    }
}
