/*
 * Records one solution trace with a copy of its graph; the trace itself is kept by reference, and
 * SolutionList compares traces with equals to drop duplicates.
 */
package ch.alnono.solver.cache;

import ch.alnono.chess.board.model.graph.Graph;
import ch.alnono.path.BranchLists;

public final class Solution {
    public final BranchLists    solver;
    public final Graph context;

    public Solution( BranchLists trace, Graph context ) {
        this.solver = trace;
        this.context = context.copy();
    }

    public final String toString() {
        return "Solution [" + solver + "]";
    }
}
