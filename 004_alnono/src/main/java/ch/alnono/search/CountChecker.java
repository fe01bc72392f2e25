/*
 * Decides whether one side of a Position needs more than its allowed count. It does this by
 * testing fixed pairs of that side's sixteen cells for crossed patterns, judging each cell's
 * candidate list by the column of its last Candidate, the list length and the freeMovesA of its
 * first or second Candidate. exceedsLimit picks a branch from SymbolInfo.offsetB for cell 0's
 * index, sums the matches and compares the sum with position.limits[side]. countPattern is the
 * shared test that pairs a given cell with cell 1. Nothing is modified; only the position's
 * current state is read.
 */
package ch.alnono.search;

import ch.alnono.commons.board.StartPosition;
import ch.alnono.commons.code.SymbolInfo;
import ch.alnono.search.model.Candidate;
import ch.alnono.search.core.bounds.moves.SearchNode;

/// Counts the patterns found in a side's cells and checks them against that side's limit.

public final class CountChecker {

    /**
     * Shared search state; its cells, graph.chosenMask and limits are read on every call, so
     * results follow the position's current contents.
     */
    private final Position position;

    public CountChecker(Position pos) {
        this.position = pos;
    }

    /**
     * Returns true only when the summed count is strictly greater than limits[side]; needed 2
     * against a limit of 1 gives true, needed 1 against 1 gives false. side indexes the first
     * dimension of cells, neighbours and limits, so it must be 0 or 1.
     */
    public final boolean exceedsLimit(int side) {

        final SearchNode first = this.position.cells[side][0];
        // A value of 1 takes the first branch and anything else the second, where 2 selects pair
        // index 2 and other values pair index 3.
        final int kind = SymbolInfo.offsetB[first.getIndex()];
        int needed = 0;

        if (kind == 1) {
            SearchNode nodeA = this.position.cells[side][0];
            SearchNode nodeB = this.position.cells[side][1];
            // Cells 0 and 1 match when each list holds exactly two nodes (first's next is the
            // last), each ends on the other's expected neighbour column, and each starts with a
            // Candidate whose freeMovesA is 1.
            if (((Candidate) nodeA.getLastNode().item).column == StartPosition.START.neighbours[side][1]
                    && ((Candidate) nodeB.getLastNode().item).column == StartPosition.START.neighbours[side][0]
                    && nodeA.getFirstNode().getNext() == nodeA.getLastNode()
                    && nodeB.getFirstNode().getNext() == nodeB.getLastNode()
                    && ((Candidate) nodeA.getFirstNode().item).freeMovesA == 1
                    && ((Candidate) nodeB.getFirstNode().item).freeMovesA == 1) {
                final long required = 1l << StartPosition.START.neighbours[side][11]
                        | 1l << StartPosition.START.neighbours[side][12];
                // A matched pair adds 2 only when the bits at neighbours entries 11 and 12 are
                // both set in chosenMask, otherwise 1; with just one of them set the masked value
                // differs from required and 1 is added.
                needed += (this.position.graph.chosenMask & required) == required ? 2 : 1;
            }

            SearchNode nodeC = this.position.cells[side][2];
            SearchNode nodeD = this.position.cells[side][3];
            // The same crossed test for cells 2 and 3, worth 2 when it holds.
            final int crossed = ((Candidate) nodeC.getLastNode().item).column == StartPosition.START.neighbours[side][3]
                    && ((Candidate) nodeD.getLastNode().item).column == StartPosition.START.neighbours[side][2]
                    && nodeC.getFirstNode().getNext() == nodeC.getLastNode()
                    && nodeD.getFirstNode().getNext() == nodeD.getLastNode()
                    && ((Candidate) nodeC.getFirstNode().item).freeMovesA == 1
                    && ((Candidate) nodeD.getFirstNode().item).freeMovesA == 1
                    ? 2 : 0;
            if (crossed > 0) {
                needed += crossed;
            } else {
                // The fallbacks run only when cells 2 and 3 do not cross, and only the first that
                // matches counts: cell 2 with cell 1, then cell 3 with cell 1, each worth at most
                // 1.
                final int single = countPattern(side, 0x02);
                if (single > 0) {
                    needed += single;
                } else {
                    needed += countPattern(side, 0x03);
                }
            }
        } else {

            // kind 2 pairs cell 2 with cell 1 below; any other kind other than 1 uses cell 3.
            final int pairIndex = kind == 2 ? 2 : 3;

            // Lists here are compared from their second node, and each must hold exactly three
            // nodes (first.next.next is the last).
            SearchNode swapA = this.position.cells[side][SymbolInfo.shiftC[kind]];
            SearchNode swapB = this.position.cells[side][0];
            // swapA and swapB cross when each ends on the column the other holds in its second
            // node.
            if (((Candidate) swapA.getLastNode().item).column == ((Candidate) swapB.getFirstNode().getNext().item).column
                    && ((Candidate) swapB.getLastNode().item).column == ((Candidate) swapA.getFirstNode().getNext().item).column
                    && swapA.getFirstNode().getNext().getNext() == swapA.getLastNode()
                    && swapB.getFirstNode().getNext().getNext() == swapB.getLastNode()
                    && ((Candidate) swapA.getFirstNode().getNext().item).freeMovesA == 1
                    && ((Candidate) swapB.getFirstNode().getNext().item).freeMovesA == 1) {
                final long required;
                // Which two neighbour entries must both be set in chosenMask for the full count of
                // 2 depends on kind: entries 13 and 14 for kind 2, entries 10 and 11 otherwise.
                if (kind == 2) {
                    required = 1l << StartPosition.START.neighbours[side][13]
                            | 1l << StartPosition.START.neighbours[side][14];
                } else {
                    required = 1l << StartPosition.START.neighbours[side][10]
                            | 1l << StartPosition.START.neighbours[side][11];
                }
                needed += (this.position.graph.chosenMask & required) == required ? 2 : 1;
            }

            // This pair count is added whether or not the swap test matched.
            needed += (countPattern(side, pairIndex));

            // The two remaining tests run only while nothing has matched yet, so they act as
            // fallbacks; the first is worth 1, the second 2.
            if (needed == 0) {
                SearchNode nodeA = this.position.cells[side][SymbolInfo.shiftC[kind]];
                SearchNode nodeB = this.position.cells[side][1];

                needed += ((Candidate) nodeA.getLastNode().item).column == StartPosition.START.neighbours[side][1]
                        && ((Candidate) nodeB.getLastNode().item).column == ((Candidate) nodeA.getFirstNode().getNext().item).column
                        && nodeA.getFirstNode().getNext().getNext() == nodeA.getLastNode()
                        && nodeB.getFirstNode().getNext() == nodeB.getLastNode()
                        && ((Candidate) nodeA.getFirstNode().getNext().item).freeMovesA == 1
                        && ((Candidate) nodeB.getFirstNode().item).freeMovesA == 1
                        ? 1 : 0;
            }
            if (needed == 0) {
                SearchNode nodeA;
                SearchNode nodeB;
                // index is the other cell of the pair 2 and 3 relative to shiftC[kind]: a shiftC
                // of 2 gives 3, and any other value gives 2.
                final int index = SymbolInfo.shiftC[kind] == 2 ? 3 : 2;
                nodeA = this.position.cells[side][SymbolInfo.shiftC[kind]];
                nodeB = this.position.cells[side][index];

                needed += ((Candidate) nodeA.getLastNode().item).column == StartPosition.START.neighbours[side][index]
                        && ((Candidate) nodeB.getLastNode().item).column == ((Candidate) nodeA.getFirstNode().getNext().item).column
                        && nodeA.getFirstNode().getNext().getNext() == nodeA.getLastNode()
                        && nodeB.getFirstNode().getNext() == nodeB.getLastNode()
                        && ((Candidate) nodeA.getFirstNode().getNext().item).freeMovesA == 1
                        && ((Candidate) nodeB.getFirstNode().item).freeMovesA == 1
                        ? 2 : 0;
            }
        }

        return needed > this.position.limits[side];
    }

    /**
     * Returns 1 when the given cell and cell 1 cross: each ends on the neighbour column recorded
     * for the other, each list has exactly two nodes, and each first Candidate has freeMovesA 1.
     * Otherwise it returns 0.
     */
    private int countPattern(int side, int index) {
        SearchNode first = this.position.cells[side][index];
        SearchNode second = this.position.cells[side][0x01];
        return ((Candidate) first.getLastNode().item).column == StartPosition.START.neighbours[side][0x01]
                && ((Candidate) second.getLastNode().item).column == StartPosition.START.neighbours[side][index]
                && first.getFirstNode().getNext() == first.getLastNode()
                && second.getFirstNode().getNext() == second.getLastNode()
                && ((Candidate) first.getFirstNode().item).freeMovesA == 1
                && ((Candidate) second.getFirstNode().item).freeMovesA == 1
                ? 1 : 0;
    }
}
