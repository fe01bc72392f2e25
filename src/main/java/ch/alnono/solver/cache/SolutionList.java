/*
 * Collects solutions and cooks in two lists behind one private lock. Adding, counting, copying and
 * the range iterators synchronize on that lock, and the consumers run while it is held, so a slow
 * consumer makes other threads wait. Solutions are deduplicated by trace equality; cooks are not.
 * The shorter names and the two-argument forEach overloads delegate to these methods.
 */
package ch.alnono.solver.cache;

import ch.alnono.chess.board.model.graph.Graph;
import ch.alnono.path.BranchLists;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

/**
 * Thread-safe list of solutions and cooks.
 */
public final class SolutionList {
    /**
     * The lock is private, so only this class's methods can take this monitor.
     */
    private final Object lock = new Object();
    private final List cooks       = new ArrayList();
    private final List solutions   = new ArrayList();

    public final void addCook(Graph graph, List ingredients ) {
        synchronized ( lock ) {
            cooks.add( new Cook(ingredients, graph) );
        }
    }

    /**
     * Do not add the same solution twice.
     */
    public final void addSolution( Graph graph, BranchLists trace ) {
        synchronized ( lock ) {
            // Linear scan with equals on each trace, so each add costs time proportional to the
            // list size; a duplicate trace is dropped silently, and the first Solution and its
            // graph are kept.
            for ( Iterator i = solutions.iterator(); i.hasNext(); ) {
                Solution sol = (Solution) i.next();
                if ( sol.solver.equals( trace ) )
                    return;
            }
            solutions.add( new Solution(trace, graph) );
        }
    }

    public final int getSolutionCount() {
        synchronized ( lock ) {
            return solutions.size();
        }
    }

    public final int getCookCount() {
        synchronized ( lock ) {
            return cooks.size();
        }
    }

    public final int solutionCount() {
        return getSolutionCount();
    }

    public final int count() {
        return getSolutionCount();
    }

    public final int cookCount() {
        return getCookCount();
    }

    public final void forEach( Consumer<Solution> cons ) {
        forEachSolution(cons);
    }

    public final void forEachSolution( int from, int to, Consumer<Solution> cons ) {
        forEachSolutionInRange(from, to, cons);
    }

    public final void forEachCook( int from, int to, Consumer<Cook> cons ) {
        forEachCookInRange(from, to, cons);
    }

    public final SolutionList copy() {
        synchronized ( lock ) {
            SolutionList copy = new SolutionList();
            // The copy gets new lists that hold the same Cook and Solution objects.
            copy.cooks.addAll(this.cooks);
            copy.solutions.addAll(this.solutions);
            return copy;
        }
    }

    public final void forEachSolution( Consumer<Solution> cons ) {
        // The upper bound is the size read at the time of the call; the range loop also checks the
        // current size on each step.
        forEachSolutionInRange(0, solutions.size(), cons);
    }

    public final void forEachSolutionInRange(int from, int to, Consumer<Solution> cons) {
        synchronized ( lock ) {
            // Both bounds are clipped to the list size: with 3 solutions, from 1 and to 10 visit
            // indexes 1 and 2. A from at or past to visits nothing, and a negative from throws
            // from get.
            for ( int i = from; i < to && i < solutions.size(); ++ i ) {
                Solution sol = (Solution) solutions.get(i);
                // The consumer runs under the lock, so other threads wait until the whole range
                // has been visited.
                cons.accept(sol);
            }
        }
    }

    public final void forEachCook( Consumer<Cook> cons ) {
        forEachCookInRange(0, cooks.size(), cons);
    }

    public final void forEachCookInRange( int from, int to, Consumer<Cook> cons ) {
        synchronized ( lock ) {
            // Same clipping as for solutions: a to beyond the end stops at the last cook.
            for ( int i = from; i < to && i < cooks.size(); ++ i ) {
                Cook cook = (Cook) cooks.get(i);
                cons.accept(cook);
            }
        }
    }

    public final void addAll( SolutionList solutionList ) {
        // Only this list's lock is taken, and the solutions are appended without the duplicate
        // check that addSolution applies.
        synchronized (lock) {
            this.cooks.addAll(solutionList.cooks);
            this.solutions.addAll(solutionList.solutions);
        }
    }
}
