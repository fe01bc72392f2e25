/*
 * Offers candidate index pairs for each of two colors based on a cost, and withdraws the group it
 * offered when a lower cost arrives. reset must run after costs is assigned, to collect the
 * single-cell slots. addCandidates adds pairs to a CandidateList and remembers the first and last
 * pair it added. removeCandidates cuts that span out of a list. For a new cost, removeCandidates
 * has to run before addCandidates: addCandidates stores the new cost, and after that the removal
 * test no longer passes.
 */
package ch.alnono.encoder.search;

import ch.alnono.core.model.index.CandidateList;
import ch.alnono.core.model.index.IndexPair;
import ch.alnono.solver.solving.SolveReport;
import ch.alnono.engine.board.grid.cell.Cell;
import ch.alnono.engine.board.grid.cell.Slot;
import ch.alnono.engine.board.grid.layout.CostTable;

import java.util.List;

public final class PathChooser {

    /**
     * reset visits positions 0–7 in this order, so slots holds the matching cell ids in this order
     * rather than in position order.
     */
    private static int[] order = new int[] {2, 6, 4, 1, 0, 5,	7, 3};

    public CostTable costs;
    private SolveReport context;

    private int[] count = new int[2];
    private int[][] slots = new int[2][8];
    private IndexPair[] first = new IndexPair[2];
    private IndexPair[] second = new IndexPair[2];
    private int[] cost = new int[2];

    public PathChooser(SolveReport state) {
        this.context = state;
        cost[0] = Integer.MAX_VALUE;
        cost[1] = Integer.MAX_VALUE;
    }

    public final void reset() {
        cost[0] = Integer.MAX_VALUE;
        cost[1] = Integer.MAX_VALUE;
        first[0] = null;
        first[1] = null;
        second[0] = null;
        second[1] = null;
        count[0] = -1;
        count[1] = -1;
        for(int color = 0; color <= 1; color++) {
            for(int i = 0; i < 8; i++) {
                int pos = order[i];
                Slot data = costs.get(color, pos);
                // Only slots whose first and last element coincide and whose index is -1 are kept.
                // count ends at the last filled index, so -1 means none were kept.
                if(data.first() == data.last() && data.index() == -1) {
                    int disc = ((Cell)data.first().value).id;
                    slots[color][++count[color]] = disc;
                }
            }
        }
    }

    /**
     * Costs are compared after integer halving. With a stored cost of 5, a new cost of 4 is
     * rejected (2 <= 2) while 3 passes (1 < 2). The new cost is stored even when no pair is added.
     */
    public final boolean addCandidates(int color, int newCost, CandidateList candidates) {
        // Only a cost that is lower in steps of two brings new candidates
        if(cost[color] != Integer.MAX_VALUE && cost[color] / 2 <= newCost / 2) return false;
        boolean added = false;
        first[color] = null;
        second[color] = null;
        if(newCost <= 1) {
            for(int i = 0; i <= 7; i++)
                if((context.indices[color] & 1 << i) == 0) {
                    Slot data = costs.get(color, i);
                    if(data.index() == -1 &&
                        data.first() == data.last()) {
                        int disc = ((Cell)data.first().value).id;
                        IndexPair index = candidates.add(color, i, disc, disc, IndexPair.BASIC);
                        if(first[color] == null) first[color] = index;
                        else second[color] = index;
                        added = true;
                    }
                }

        } else {
            int n = count[color];
            // Pairs slot i with slot i + newCost/2, in both directions. With four slots (n = 3), a
            // cost of 4 yields pairs (0,2) and (1,3), which makes four candidates. A cost of 8
            // fails 8 < 8 and adds none.
            if(newCost < (n + 1) << 1) {
                int half = newCost / 2;
                for(int i = 0; i < 8; i++) {
                    if(i + half > n) break;
                    int piece1 = slots[color][i];
                    int piece2 = slots[color][i + half];
                    IndexPair forward = candidates.add(color, -1, piece1, piece2, IndexPair.BASIC | IndexPair.LINKED);
                    IndexPair reverse = candidates.add(color, -1, piece2, piece1, IndexPair.BASIC | IndexPair.LINKED);
                    if(first[color] == null) first[color] = forward;
                    second[color] = reverse;
                    added = true;
                }
            }
        }
        cost[color] = newCost;
        return added;
    }

    public final void removeCandidates(int color, int newCost, List indices) {
        if(cost[color] == Integer.MAX_VALUE || first[color] == null || newCost / 2 >= cost[color] / 2) return;
        int from = -1;
        int to = -1;
        for(int i = 0; i < indices.size(); i++) {
            IndexPair index = (IndexPair)indices.get(i);
            if(index == first[color]) from = i;
            else if(index == second[color]) to = i;
        }
        // The span from first to second, inclusive, is removed as one block, which relies on the
        // group having been added contiguously. When second was never set, only the element at
        // first's index is removed.
        if(to == -1) indices.remove(from);
        else indices.subList(from, to + 1).clear();
        first[color] = null;
        second[color] = null;
    }
}
