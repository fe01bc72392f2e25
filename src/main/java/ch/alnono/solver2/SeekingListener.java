/*
 * Callback the seek controller invokes for each generated strategy. It counts the strategy,
 * periodically logs progress, and runs the evaluation engine, whose FoundListener marks whether
 * any condition passed. Found strategies are optionally saved to file and, unless histogram mode
 * is on, offered to the strategy queue; the time spent offering accumulates in the owner's
 * evalTime. finish() flushes the file writer.
 */
package ch.alnono.solver2;

import ch.alnono.engine.seek.listener.StrategyListener;
import ch.alnono.engine.seek.board.strategy.Strategy;
import ch.alnono.chess.movegen.PositionAnalyzer;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.search.strategy.StrategyPattern;
import ch.alnono.search.strategy.pool.StrategyQueue;
import ch.alnono.solver.StrategyFileWriter;

public final class SeekingListener extends StrategyListener {
    private int solverId;
    private FoundListener foundListener;
    private PositionAnalyzer solutionLog;
    private SeekingSolver owner;
    private StrategyQueue context;
    private AlnonoParameters parameters;

    SeekingListener(SeekingSolver owner, AlnonoParameters parameters, int solverId, FoundListener foundListener, StrategyQueue context, PositionAnalyzer solutionLog) {
        this.owner = owner;
        this.parameters = parameters;
        this.solverId = solverId;
        this.foundListener = foundListener;
        this.context = context;
        this.solutionLog = solutionLog;
    }

    @Override
    public final void onStrategy(Strategy strategy) {
        owner.context.stats.moves.strategyCount++;
        owner.context.stats.moves.visits++;

        // Because of the short circuit, the counter advances only when metrics are on, logging
        // once every 10000 strategies.
        if (parameters.printStrategyMetrics && ++owner.printCounter == 10000) {
            owner.printCounter = 0;
            StrategyPattern.logProgress(owner.context.stats.moves, solverId, owner.logger);
        }

        try {
            owner.strategyRunner.reset(strategy).computeCounts();
            if (foundListener.found) {
                owner.context.stats.moves.hits++;
                // Cleared at once so the next strategy starts unmarked.
                foundListener.found = false;
                if (owner.fileSaver != null) {
                    owner.fileSaver.record(strategy);
                }
                if (!parameters.histogramMode) {
                    long start = System.currentTimeMillis();
                    // Timed separately so SeekingSolver can report it as waiting time.
                    context.offerState(strategy);
                    owner.evalTime += System.currentTimeMillis() - start;
                }
            }
        } catch (Exception e) {
            owner.logger.printInline("Error occurred for strategy: " + strategy);
            // The failing strategy goes to a separate writer that is flushed before the rethrow,
            // so it is written out even though the seek ends.
            StrategyFileWriter file = new StrategyFileWriter(parameters, 666, solutionLog.position);
            file.record(strategy);
            file.flush();
            throw e;
        }
    }

    @Override
    public final void finish() {
        if (owner.fileSaver != null) owner.fileSaver.flush();
    }
}
