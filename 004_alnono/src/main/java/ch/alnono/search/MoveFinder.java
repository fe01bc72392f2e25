/*
 * Looks for a side whose cell 0 matches a fixed shape. When one is found, it searches the cells of
 * both sides for a candidate entry whose masks cover a side-specific bit mask, and a hit spends
 * one unit of that side's limit through spendBudget. findMove tests side 0 and then side 1 and
 * returns the first non-zero result: -2 after spending, -1 when the limit was already zero, and 0
 * when nothing matched. Both branches share the same gating on the primary table's PssState and
 * the same cell scan; they differ only in the columns and mask used.
 */
package ch.alnono.search;

import ch.alnono.commons.code.SymbolInfo;
import ch.alnono.commons.collections.Node;
import ch.alnono.search.model.Candidate;
import ch.alnono.search.model.ModeTable;
import ch.alnono.search.core.bounds.moves.SearchNode;
import ch.alnono.pss.events.state.PssData;
import ch.alnono.pss.events.state.PssState;
import ch.alnono.pss.events.state.PssTimers;

public final class MoveFinder {

    private final Position position;
    private final ModeTable tables;

    /**
     * Indexed by side. A or C is the column that cell 0's last Candidate must hold, and B or D is
     * the bit that must then be set in chosenMask.
     */
    private static final int[] ROW_BITS_A = {16, 23};
    private static final int[] ROW_BITS_B = {25, 30};
    private static final int[] ROW_BITS_C = {48, 55};
    private static final int[] ROW_BITS_D = {41, 46};

    /**
     * Per-side masks for matchesPattern; MASK_A goes with the A/B branch and MASK_B with the C/D
     * branch.
     */
    private long[] MASK_A = new long[]{4311810048L, 551911686144L};
    private long[] MASK_B = new long[]{282578783305728L, 36170084263133184L};

    public MoveFinder(Position position, ModeTable tables) {
        this.position = position;
        this.tables = tables;
    }

    public final int findMove() {

        for (int side = 0; side <= 1; side++) {
            SearchNode first;

            // Only a cell 0 with depth 2 and index 0 is considered; any other side is skipped.
            if ((first = position.cells[side][0]).depth != 2 || first.getIndex() != 0) {
                continue;
            } else {

                Candidate cand;
                if ((cand = (Candidate) first.getLastNode().item).column == ROW_BITS_A[side]
                        && (position.graph.chosenMask & 1l << ROW_BITS_B[side]) != 0) {
                    PssState state;
                    // The state's timer list must hold exactly timer C followed by timer D, with
                    // first equal to 2 and FLAG_B clear; otherwise this side is skipped.
                    PssData data = (PssData) (state = position.primaryTable.getState(side, 0)).getTimerC().item;
                    if (state.getTimerC().getNext() != state.getTimerD()
                            || data.timers.first != 2 || (data.timers.flags & PssTimers.FLAG_B) != 0) {
                        continue;
                    }

                    long mask = MASK_A[side];

                    // Cells of both sides are searched whichever side is being tested: cells 2 and
                    // 3 unconditionally, then those among cells 8 to 15 whose index has a
                    // blockSize of 3. The first match returns at once.
                    for (int cond = 0; cond <= 1; cond++) {
                        if (matchesPattern(position.cells[cond][2], mask)) {
                            return spendBudget(side, state);
                        }
                        if (matchesPattern(position.cells[cond][3], mask)) {
                            return spendBudget(side, state);
                        }

                        for (int index = 8; index <= 15; index++) {
                            SearchNode node = position.cells[cond][index];
                            if (SymbolInfo.blockSize[node.getIndex()] == 3) {

                                if (matchesPattern(node, mask)) {
                                    return spendBudget(side, state);
                                }
                            }
                        }
                    }


                } else if (cand.column == ROW_BITS_C[side]
                        && (position.graph.chosenMask & 1l << ROW_BITS_D[side]) != 0) {

                    // Same gating and scan as the first branch, with MASK_B in place of MASK_A.
                    PssState state;

                    if ((state = position.primaryTable.getState(side, 0)).getTimerC().getNext() != state.getTimerD()
                            || ((PssData) state.getTimerC().item).timers.first != 2
                            || (((PssData) state.getTimerC().item).timers.flags & PssTimers.FLAG_B) != 0) {
                        continue;
                    }

                    long mask = MASK_B[side];

                    for (int cond = 0; cond <= 1; cond++) {
                        if (matchesPattern(position.cells[cond][2], mask)) {
                            return spendBudget(side, state);
                        }
                        if (matchesPattern(position.cells[cond][3], mask)) {
                            return spendBudget(side, state);
                        }

                        for (int index = 8; index <= 15; index++) {
                            SearchNode node = position.cells[cond][index];
                            if (SymbolInfo.blockSize[node.getIndex()] == 3) {

                                if (matchesPattern(node, mask)) {
                                    return spendBudget(side, state);
                                }
                            }
                        }
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Walks the list, skipping entries whose threshold is below Integer.MAX_VALUE - 100. A
     * remaining entry's own mask is the ats2 entry chosen by tables.computeFor(block, threshold)
     * plus its column bit. If that overlaps mask, the next entry's column bit is added when the
     * next entry also passes the threshold test. Because the loop stops at the last node, that
     * node is only ever read as the next entry.
     */
    private boolean matchesPattern(SearchNode node, long mask) {
        Node cur = node.getFirstNode();
        // block comes from the first node and is applied to every entry in the list.
        final int block = ((Candidate) node.getFirstNode().item).block;
        while (cur != null && cur.getNext() != null) {
            if (((Candidate) cur.item).threshold < Integer.MAX_VALUE - 100) {
                cur = cur.getNext();
                continue;
            }

            Candidate entry;
            final long basicMask = (entry = ((Candidate) cur.item)).ats2.entries[tables.computeFor(block, entry.threshold)].mask
                    | 1l << entry.column;

            long nextMask;

            if ((mask & basicMask) == 0) {
                cur = cur.getNext();
                continue;
            } else if (((Candidate) cur.getNext().item).threshold >= Integer.MAX_VALUE - 100) {
                nextMask = 1l << ((Candidate) cur.getNext().item).column;
            } else {
                nextMask = 0;
            }

            // A match needs every bit of mask covered; for example, mask bits 3 and 5 with
            // basicMask bit 3 and a next column of 5 leave nothing over, so this returns true.
            if ((mask & ~(basicMask | nextMask)) == 0) {
                return true;
            }
            cur = cur.getNext();
        }

        return false;
    }

    // Takes one unit from the side's limit and advances the timers; -1 when the limit is used up.
    private int spendBudget(int side, PssState state) {
        // Checking zero first keeps the limit from going negative, and the timers advance only
        // when a unit is actually spent.
        if (position.limits[side] == 0) {
            return -1;
        }
        position.limits[side]--;
        ((PssData) state.getTimerC().item).timers.advanceBy(1);
        // -2 distinguishes a spent unit from -1, the exhausted case.
        return -2;
    }
}
