/*
 * Lazily computes bit masks for each side from cells 8 to 15 of the board. computeLines only looks
 * at cells whose getIndex differs from their position i. For each such cell it reads a Candidate
 * column from the cell's primary node list and compares that column's class with the class of the
 * table partner of the cell's index. A match sets bits in lineCounts and lineSets. Otherwise a
 * class-4 column with a small enough block sets a bit in groupCounts. Classes 3 and 5 set the
 * hasCorner and hasEdge flags. The results stay in the public arrays for callers to read.
 */
package ch.alnono.search.moves;

import ch.alnono.commons.RowMap;
import ch.alnono.commons.board.Offsets;
import ch.alnono.commons.board.Tables;
import ch.alnono.commons.code.SymbolInfo;
import ch.alnono.commons.collections.Node;
import ch.alnono.search.model.Candidate;
import ch.alnono.search.core.board.Position;

public final class ReachabilityInfo {

    //	=========================================================================
    //	== FIELDS
    //	==
    //	=========================================================================

    public final int[]		lineCounts;
    public final int[][]	lineSets;
    public final int[]		groupCounts;
    public boolean[]			hasCorner;
    public boolean[]			hasEdge;
    private final Position	board;

    //	=========================================================================
    //	== METHODS
    //	==
    //	=========================================================================

    public ReachabilityInfo(final Position board) {
        this.board = board;

        // -1 marks a side whose lines are not yet computed.
        lineCounts = new int[2];
        lineCounts[0] = -1;
        lineCounts[1] = -1;
        hasCorner = new boolean[2];
        hasEdge = new boolean[2];
        lineSets = new int[2][8];
        groupCounts = new int[2];
    }

    public final void computeLines(final int side) {

        if (lineCounts[side] != -1) {
            return;
        }
        SearchNode n;
        // From here on lineCounts[side] is a mask of classes cl_p. lineSets[side][cl_p] holds a
        // mask of cell indices, bits 8 to 15. Because lineSets has eight entries per side, cl_p
        // must lie in 0..7.
        lineCounts[side] = 0;
        int tmp;
        for (int i = 8; i <= 15; i++) {
            if ((tmp = (n = board.cells[side][i]).getIndex()) != i) {
                final int j = SymbolInfo.partnerTable[side][tmp];
                final int cl_p = Tables.classes[j];
                final Node cell;
                // This is the fifth node of the primary list, so the list needs at least five
                // nodes, or six when the fallback below is taken.
                tmp = ((Candidate) (cell = n.getPrimary().getNext().getNext().getNext().getNext()).item).column;
                // If that column's row class does not match this side's row offset, the column of
                // the next node is used instead.
                if (Tables.rowClasses[tmp] != Offsets.rowOffsets[RowMap.rows[side]]) {
                    tmp = ((Candidate) cell.getNext().item).column;
                }
                if (cl_p == Tables.classes[tmp]) {
                    lineCounts[side] |= 1 << cl_p;
                    lineSets[side][cl_p] |= 1 << i;
                } else if (Tables.classes[tmp] == 4 && SymbolInfo.blockSize[n.getIndex()] <= 3) {
                    groupCounts[side] |= 1 << i;
                }
                // These two checks run whether or not the class matched. The masks and flags are
                // combined with OR and are not cleared here.
                if (Tables.classes[tmp] == 3) {
                    hasCorner[side] = true;
                }
                if (Tables.classes[tmp] == 5) {
                    hasEdge[side] = true;
                }
            }
        }
    }
}
