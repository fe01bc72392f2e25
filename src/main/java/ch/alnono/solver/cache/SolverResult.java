/*
 * Carries a solver outcome: the result type, cost, message, move counters, a strategy histogram
 * and a SolutionList. merge ranks the two result types, sums the costs, joins Exception messages
 * and builds the new result from copies of both solution lists, so neither input is changed. moves
 * and counters are one object, and merge gives the new result fresh counters instead of combining
 * them.
 */
package ch.alnono.solver.cache;

import ch.alnono.chess.board.model.graph.Graph;
import ch.alnono.path.BranchLists;
import ch.alnono.search.strategy.StrategyCounters;
import ch.alnono.search.strategy.pool.StrategyHistogram;
import java.util.List;

public final class SolverResult {
    /**
     * Null until it is set. In merge, two null types reach the final else branch and give Correct,
     * unless the two sides hold more than one solution between them.
     */
    public ResultType           resultType;
    public double               cost;
    public final StrategyCounters moves = new StrategyCounters();
    /** The same counters (the screen reads them so). */
    public final StrategyCounters counters = moves;
    public final StrategyHistogram stats = new StrategyHistogram();
    public String               message;
    public final SolutionList    solutions;

    public SolverResult() {
        this.solutions = new SolutionList();
    }

    private SolverResult( SolutionList solutions ) {
        // The private constructors copy the lists passed in, so a new result never shares list
        // storage with its source.
        this.solutions = solutions.copy();
    }

    private SolverResult( SolutionList s1, SolutionList s2 ) {
        this.solutions = s1.copy();
        SolutionList other = s2.copy();
        // s2's entries are appended after s1's, and a trace found on both sides stays twice
        // because addAll skips the duplicate check.
        solutions.addAll(other);
    }

    /**
     * merge uses this when one side is null. Counters are copied field by field and the histogram
     * is merged into a fresh one, so the copy shares no counter or histogram object with the
     * original.
     */
    private SolverResult copy() {
        SolverResult result = new SolverResult(this.solutions);
        result.moves.visits = this.moves.visits;
        result.moves.hits    = this.moves.hits;
        result.moves.strategyCount = this.moves.strategyCount;
        result.moves.depth   = this.moves.depth;
        result.stats.mergeFrom(this.stats);
        result.resultType = this.resultType;
        result.message    = this.message;
        result.cost       = this.cost;
        return result;
    }

    public final void addSolution( BranchLists trace, Graph graph ) {
        this.solutions.addSolution(graph, trace);
    }

    /**
     * Combines two SolverResults.
     */
    public static SolverResult merge( SolverResult r1, SolverResult r2 ) {
        // Two nulls give null; a single null gives a copy of the other side, so the caller never
        // receives one of the inputs.
        if ( r1 == null && r2 == null )
            return null;
        if ( r1 == null )
            return r2.copy();
        if ( r2 == null )
            return r1.copy();
        // Example: two Correct results with one solution each total two solutions and merge to
        // Cooked, while a Correct with one solution and a NoSolution with none merge to Correct.
        ResultType rtype;
        String msg = "";
        // Precedence is Exception, then Aborted, then Cooked (also when the two hold more than one
        // solution). NoSolution holds only if both sides have it; anything else is Correct.
        if ( r1.resultType == ResultType.Exception || r2.resultType == ResultType.Exception ) {
            rtype = ResultType.Exception;
            if ( r1.resultType == ResultType.Exception )
                msg = r1.message;
            if ( r2.resultType == ResultType.Exception ) {
                // Both messages are joined: "a" and "b" become "a", two newlines, a space and "b".
                if ( msg.length() > 0 )
                    msg = msg + "\n\n ";
                msg = msg + r2.message;
            }
        } else if ( r1.resultType == ResultType.Aborted || r2.resultType == ResultType.Aborted )
            rtype = ResultType.Aborted;
        else if ( r1.resultType == ResultType.Cooked || r2.resultType == ResultType.Cooked
                || r1.solutions.solutionCount() + r2.solutions.solutionCount() > 1 )
            rtype = ResultType.Cooked;
        else if ( r1.resultType == ResultType.NoSolution && r2.resultType == ResultType.NoSolution )
            rtype = ResultType.NoSolution;
        else
            rtype = ResultType.Correct;

        // Both histograms go into a scratch histogram first, which is then merged into the
        // result's own histogram.
        StrategyHistogram stats2 = new StrategyHistogram();
        stats2.mergeFrom(r1.stats);
        stats2.mergeFrom(r2.stats);
        SolverResult result = new SolverResult(r1.solutions, r2.solutions);
        result.resultType = rtype;
        result.stats.mergeFrom(stats2);
        result.cost = r1.cost + r2.cost;
        // Empty unless at least one side was an Exception.
        result.message    = msg;
        return result;
    }

    public final void addCook( Graph graph, List analysis ) {
        this.solutions.addCook(graph, analysis);
    }
}
