/*
 * Runs one StrategySearch over a problem from cook() and reports the outcome as SearchStats. The
 * constructor sets a StrategySolver as the search listener; it shares this task's result, and
 * result.solutions shares the search's solution array. cook() therefore only has to start the
 * search, turn any failure into a verdict and time the run. run() is not supported, so cook() is
 * the entry point.
 */
package ch.alnono.a.search;

import ch.alnono.engine.core.Problem;
import ch.alnono.engine.search.cook.CookConsumer;
import ch.alnono.solver.cook.StrategySolver;
import ch.alnono.game.seek.listen.StrategyListener;
import ch.alnono.game.seek.search.bound.heuristic.DefaultHeuristic;
import ch.alnono.game.seek.search.bound.heuristic.ProblemHeuristic;
import ch.alnono.game.seek.search.engine.StrategySearch;
import ch.alnono.game.seek.search.engine.cells.Cell;
import ch.alnono.play.search.PieceState;

public final class Cooker extends SolverTask {

    private StrategySearch solver;
    private Problem root;
    private final StrategyListener playingListener;
    private final PieceState[] pieces;
    
    public Cooker(final Problem root, 
            final Cell firstCell,
            final Cell secondCell, 
            final CookConsumer consumer, 
            final String memento,
            final PieceState[] pieces) {
        super(0, root.parameters);
        this.root = root;
        this.pieces = pieces;
        this.playingListener = new StrategySolver(root.getBoard(), consumer, 
                this.result, parameters, this.pieces);
        this.solver = new StrategySearch(root, firstCell, secondCell, new ProblemHeuristic(root), new DefaultHeuristic(), 
                parameters);
        solver.setListener(playingListener);
        // After this line result.solutions and solver.solutions are the same array.
        this.result.solutions = solver.solutions;
    }

    public final SearchStats cook() {
        solver.output.printProblem(root);
        
        long start = System.currentTimeMillis();
        try {
            solver.search();
        } catch(Throwable failure) {
            // A Cooked or Exception verdict set before the failure is kept, so a throw after a
            // cook was found overwrites neither the verdict nor its failure text.
            if (result.stats.status != Verdict.Cooked 
                    && result.stats.status != Verdict.Exception) {
                result.stats.status = Verdict.Exception;
                result.stats.failure = SolutionFormatter.stackTraceToString(failure);
            }
        }
        long elapsed = System.currentTimeMillis() - start;
        result.stats.elapsedSeconds = elapsed / 1000.0;
        solver.output.printLine("Total time: " + result.stats.elapsedSeconds + "s");
        return result.stats;
    }

    @Override
    public final void run() {
        throw new UnsupportedOperationException("");
    }

}
