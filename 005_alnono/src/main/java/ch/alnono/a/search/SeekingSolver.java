/*
 * Worker that runs a StrategySearch and hands every strategy it generates to a SeekingListener.
 * The listener replays each one with rootSearch and passes hits to the pool and, when enabled, to
 * a file writer. run() times the search and separates the time spent in pool puts from seeking
 * time. It then marks the stats finished and calls onFinished, whether or not the search threw.
 */
package ch.alnono.a.search;

import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.engine.core.Problem;
import ch.alnono.solver.cook.stats.StrategyPool;
import ch.alnono.game.play.solve.Solver;
import ch.alnono.game.seek.listen.AbstractStrategyListener;
import ch.alnono.game.seek.search.bound.heuristic.DefaultHeuristic;
import ch.alnono.game.seek.search.bound.heuristic.ProblemHeuristic;
import ch.alnono.game.seek.search.engine.StrategySearch;
import ch.alnono.game.seek.search.engine.cells.Cell;

public final class SeekingSolver extends SolverTask {

    private final StrategySearch solver;
    private final Runnable onFinished;
    final StrategyFileWriter callbackListener;
    final Solver rootSearch;
    long callbackTime = 0;
    int printCounter;
    
    public SeekingSolver(final int id, 
        final AlnonoParameters parameters,
        final Problem rootSearch, final StrategyPool stats, 
        final ProblemHeuristic callbackListener,
        final Runnable onFinished, final Cell[] master) {
        super(id, parameters);
        this.onFinished = onFinished;
        // The constructor argument named callbackListener is a ProblemHeuristic that the search
        // uses as its heuristic; it has nothing to do with the field of the same name.
        solver = new StrategySearch(rootSearch, 
            master[0], master[1], callbackListener, new DefaultHeuristic(), 
            parameters);
        final SeekingCallback callback = new SeekingCallback(this);
        this.rootSearch = new Solver(rootSearch.getBoard(), callback, parameters);
        this.result.solutions = solver.solutions;
        AbstractStrategyListener proxy = new SeekingListener(this, parameters, id, callback, stats);
        solver.setListener(proxy);
        // The file writer exists only when saveEveryXStrategiesToFile is positive, and
        // SeekingListener checks it for null.
        this.callbackListener = parameters.saveEveryXStrategiesToFile > 0 ? 
        		new StrategyFileWriter(parameters, id, rootSearch.label) : null;
    }

    @Override
    public final void run() {
        long start = System.currentTimeMillis();
        Throwable failure = null;
        try {
            solver.search();
        } catch(Throwable cause) {
            failure = cause;
            // The failure is kept for the report in finally and then rethrown unchanged.
            throw cause;
        } finally {
            long elapsed = System.currentTimeMillis() - start;
            // Example: 10 s elapsed with 2 s spent in pool puts reports 2 s waiting and 8 s
            // seeking, a relative share of 0.8.
            long solving = elapsed - callbackTime;
            
            result.stats.finished = true;
            result.stats.elapsedSeconds = elapsed / 1000.0;
            
            evaluator.printLine("Finished " + (failure != null ? "(failing) " : "") + "with SeekingSolver: " + id 
                    + "\nTime spent waiting: " + callbackTime/1000.0
                    + "\nTime spent seeking: " + solving/1000.0
                    + "\nRelative time spent seeking: " + (double) solving/elapsed);
            if (failure != null) {
                    evaluator.printLine(SolutionFormatter.stackTraceToString(failure));
            }
            onFinished.run();
        }
    }

}
