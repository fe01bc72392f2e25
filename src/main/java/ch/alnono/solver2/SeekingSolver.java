/*
 * Producer that enumerates strategies for a position and feeds them toward the playing solvers.
 * The constructor wires a SeekController to a SeekingListener and gives that listener a
 * TorrentEngine whose FoundListener reports back through fields the two listeners share with this
 * class. solve() runs the controller to completion, then reports timing, marks its state aborted
 * and calls onFinished, all in finally blocks so they also happen on failure.
 */
package ch.alnono.solver2;

import ch.alnono.chess.movegen.PositionAnalyzer;
import ch.alnono.search.state.condition.PpmContext;
import ch.alnono.seeker.choice.SeekSync;
import ch.alnono.chess.castling.SeekController;
import ch.alnono.chess.analysis.query.condition.StrategyConditions;
import ch.alnono.commons.util.sync.VolatileFlag;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.search.strategy.pool.StrategyQueue;
import ch.alnono.solver.SolutionReport;
import ch.alnono.solver.StrategyFileWriter;
import ch.alnono.solver.cache.SolverState;
import ch.alnono.trellis.TorrentEngine;

import java.util.Arrays;

public final class SeekingSolver extends BaseSolver {
    /**
     * Read by FoundListener; null accepts every condition.
     */
    final StrategyConditions filter;
    private final SeekController seeker;
    private final Runnable onFinished;
    final TorrentEngine strategyRunner;
    /**
     * Null unless saveEveryXStrategiesToFile > 0; SeekingListener checks for null.
     */
    final StrategyFileWriter fileSaver;
    /**
     * printCounter and evalTime are updated only by SeekingListener.
     */
    int printCounter;
    long evalTime;

    public SeekingSolver(int solverId, AlnonoParameters parameters, PositionAnalyzer analyzer, StrategyQueue context, SeekSync tracker, Runnable onFinished, PpmContext[] enumerators, VolatileFlag stopFlag, StrategyConditions filter) {
        super(solverId, parameters, stopFlag, SolverState.createDefault());
        this.onFinished = onFinished;
        this.filter = filter;
        // enumerators must hold at least two entries, since 0 and 1 are read.
        seeker = new SeekController(analyzer, enumerators[0], enumerators[1], tracker, this.context.model, stopFlag, parameters);
        this.context.operators = seeker.costs;

        FoundListener playingListener = new FoundListener(this);
        strategyRunner = TorrentEngine.create(analyzer.toPartitionResult(), playingListener, parameters);
        SeekingListener seekingListener = new SeekingListener(this, parameters, solverId, playingListener, context, analyzer);
        seeker.setListener(seekingListener);

        fileSaver = parameters.saveEveryXStrategiesToFile > 0 ? new StrategyFileWriter(parameters, solverId, analyzer.position) : null;
    }


    @Override
    public void solve() {
        Throwable err = null;
        long startTime = System.currentTimeMillis();
        try {
            seeker.run();
        } catch (Throwable t) {
            logger.printInline("Exception while seeking");
            logger.printInline(SolutionReport.stackTraceOf(t));
            logger.printInline(Arrays.deepToString(t.getStackTrace()));
            err = t;
            throw t;
        } finally {
            try {
                long totalTime = System.currentTimeMillis() - startTime;
                // E.g. 8000 ms total with 2000 ms evalTime reports 2.0 s waiting, 6.0 s seeking
                // and a ratio of 0.75.
                long seekingTime = totalTime - evalTime;
                // Set on every exit, success or failure.
                context.aborted = true;
                context.stats.cost = totalTime / 1000d;

                logger.printInline("Finished " + (err != null ? "(failing) " : "") + "with SeekingSolver: " + solverId
                        + ", Time spent waiting: " + evalTime / 1000d
                        + ", Time spent seeking: " + seekingTime / 1000d + ", Relative time spent seeking: "
                        + (double) seekingTime / (double) totalTime);

                if (err != null) {
                    logger.printInline("Failed, SeekPartChoices: " + seeker.pieceCache + ". Strategy: " + seeker.strategy);
                    logger.printInline(SolutionReport.stackTraceOf(err));
                }
            } finally {
                // The inner finally runs onFinished even if the reporting above throws.
                onFinished.run();
            }
        }
    }
}
