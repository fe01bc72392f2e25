/*
 * Worker that repeatedly takes strategies from a shared StrategyPool and plays each one through a
 * Solver, whose PlayingListener reports back into this task. The tracker, verifier, solution
 * holder and cook counter are package-visible so that the listener can use them. The shared
 * finished counter is raised once when run ends, whether it returns or throws.
 */
package ch.alnono.a.search;

import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.engine.core.Board;
import ch.alnono.engine.search.cook.ShortcutException;
import ch.alnono.solver.cook.SolutionFilter;
import ch.alnono.solver.cook.stats.StrategyPool;
import ch.alnono.game.play.solve.Solver;
import ch.alnono.game.seek.search.plan.Strategy;
import ch.alnono.play.search.PieceState;
import ch.alnono.game.strategy.check.StrategyVerifier;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class PlayingSolver extends SolverTask {

    final Strategy solution;
    private final Solver player;
    final SolutionFilter tracker;
    final StrategyVerifier strategySolver;
    private final AtomicInteger finished;
    final AtomicInteger cooks;
    private final StrategyPool table;

    public final List playedMoves;
    
    public PlayingSolver(final int id, final AlnonoParameters parameters, final Board position, final StrategyPool table, 
            final AtomicInteger finished, final AtomicInteger cooks, final PieceState[] pieces) {
        super(id, parameters);
        this.table = table;
        this.finished = finished;
        this.cooks = cooks;
        this.solution = Strategy.create(position);
        this.playedMoves = new ArrayList<>();
        // PlayingListener reads tracker and strategySolver only inside onPlayed, which runs from
        // solve() in run(), after construction has finished.
        this.player = new Solver(position, new PlayingListener(this), parameters);
        this.tracker = new SolutionFilter(parameters);
        this.strategySolver = new StrategyVerifier(position,
                this.tracker, this.result.tabiya, parameters, pieces);
        result.moves = strategySolver.getMoves();
        result.evaluation = strategySolver.getScore();
    }

    @Override
    public final void run() {
        long start = System.currentTimeMillis();
        long solving = 0;
        try {
            // The one Strategy built in the constructor is passed to every take and reset call, so
            // the same object is reused for each strategy. The loop ends when take returns false.
            while (table.take(solution)) {
                long solvingStart = System.currentTimeMillis();
                result.stats.metrics.processed += 1L;
                try {
                    player.reset(solution).solve();
                } catch (ShortcutException e) {
                    throw e;
                } catch(Throwable e) {
                    result.stats.failure = "Exception occurred for strategy:\n" + 
                            solution + "\n" + SolutionFormatter.stackTraceToString(e);
                    result.stats.status = Verdict.Exception;
                    throw e;
                }
                // Only strategies that finish normally add to solving, so waiting below is the
                // total time minus that sum.
                solving += (System.currentTimeMillis() - solvingStart);
            }
        } finally {
            final long elapsed = System.currentTimeMillis() - start;
            final long waiting = elapsed - solving;
            result.stats.elapsedSeconds = elapsed / 1000.0;
            evaluator.printLine("Finished with PlayingSolver: " + id 
                + "\nTime spent waiting: " + waiting/1000.0
                + "\nTime spent playing: " + solving/1000.0
                + "\nRelative time spent playing: " + (double) solving/elapsed);
            finished.incrementAndGet();
        }
    }

}
