/*
 * Collects a task's counters, histogram, verdict, failure text and timing, plus up to 20
 * single-solution slots and a list of cooks with no fixed size.
 */
package ch.alnono.a.search;

import ch.alnono.a.b.moves.MoveList;
import ch.alnono.solver.cook.SearchStatistics;
import ch.alnono.solver.cook.stats.StrategyHistogram;
import ch.alnono.game.seek.listen.position.PositionSnapshot;

import java.util.ArrayList;
import java.util.List;

public final class SearchStats {

    public final SearchStatistics metrics = new SearchStatistics();
    public final StrategyHistogram counters = new StrategyHistogram();
    public Verdict status;
    public final Solution[] solutionSlots = new Solution[20];
    public final List cookList = new ArrayList<>();
    public String failure;
    public double elapsedSeconds;
    /**
     * Volatile so that another thread sees when SeekingSolver marks the run finished.
     */
    public volatile boolean finished;

    /**
     * Returns the lowest empty index: with slots 0 and 1 filled it gives 2, and once all 20 are
     * filled it throws IllegalStateException.
     */
    public final int freeSlot() {
        if (solutionSlots[0] == null) {
            return 0;
        } else if (solutionSlots[1] == null) {
            return 1;
        } else if (solutionSlots[2] == null) {
            return 2;
        } else {
            for (int i = 3; i < solutionSlots.length; i++) {
                if (solutionSlots[i] == null) {
                    return i;
                }
            }
            throw new IllegalStateException("too many solutions");
        }
    }
    
    public final int cookCount() {
        return cookList.size();
    }
    
    public final void addCook(final PositionSnapshot board, 
            final MoveList[] solutions) {
        // cookCount grows by one per call, and PlayingListener compares it against
        // stopAfterXCooks.
        this.cookList.add(new Cook(board, solutions));
    }
    
}
