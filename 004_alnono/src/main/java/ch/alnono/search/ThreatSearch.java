/*
 * Scans a shared Workspace for both sides, index 0 and 1, and matches patterns in the candidate
 * lists of the per-side cells. When a pattern matches, it charges a cost against workspace.limits
 * for that side. The charge is made either directly, by also advancing a PssTimers counter, or
 * through moveSink.record. Each resolver returns 0 when nothing matched, -1 when the remaining
 * limit is smaller than the cost, and -2 right after the first match it acts on. resolveThreats
 * first sorts cells 8 to 15 into three per-side candidate arrays; tryPrimary, tryNonPrimary and
 * tryBoardPrimary then read these arrays through tryPlacement and commitPlacement, so the arrays
 * must be filled before those helpers run. Static mask and index tables drive the
 * position-specific checks in resolveCaptures and requiredCount.
 */
package ch.alnono.search;

import ch.alnono.commons.RowMap;
import ch.alnono.commons.bits.Masks;
import ch.alnono.commons.board.StartPosition;
import ch.alnono.commons.code.SymbolInfo;
import ch.alnono.commons.geometry.Offsets;
import ch.alnono.commons.geometry.Tables;
import ch.alnono.commons.collections.Node;
import ch.alnono.pss.events.state.PssData;
import ch.alnono.pss.events.state.PssState;
import ch.alnono.pss.events.state.PssTimers;
import ch.alnono.search.memo.SapTable;
import ch.alnono.search.model.Candidate;
import ch.alnono.search.model.ModeTable;
import ch.alnono.search.moves.ReachabilityInfo;
import ch.alnono.engine.search.threats.moves.SearchNode;

/**
 * Instances keep references to shared collaborators plus their own scratch candidate arrays, while
 * the mask and index tables are static and shared by every instance.
 */
public final class ThreatSearch {

    /**
     * Mutable state that every resolver reads and changes: cells, limits, graph.castling,
     * primaryTable and layers.
     */
    private final Workspace workspace;
    /**
     * Used only by tryPlacement, to pick an ats2 entry from a target index and a candidate
     * threshold.
     */
    private final ModeTable indexTable;
    /**
     * Receives records from resolveFirstPair and resolveCaptures; the returned -2 is decided here
     * whatever record does.
     */
    private final MoveSink moveSink;

    /**
     * computeLines(board) is called before every read of lineCounts, hasCorner or hasEdge for that
     * board, and any new read should keep that order.
     */
    private final ReachabilityInfo lineState;

    /**
     * Indexed [side][slot]. resolveThreats fills them with at most eight cells (slots 8 to 15)
     * followed by a null terminator, so nine entries always leave room for the terminator, even
     * when all eight cells land in one array.
     */
    private final SearchNode[][] firstCandidates;
    private final SearchNode[][] secondCandidates;
    private final SearchNode[][] thirdCandidates;

    /**
     * Per-side masks used by requiredCount: a destination costs 2 only when every bit of the
     * matching mask is set in workspace.graph.castling, otherwise it costs 1.
     */
    private static long[] maskSetA = new long[]{8623489024L, 275951648768L};
    private static long[] maskSetB = new long[]{2207613190144L, 70643622084608L};
    private static long[] maskSetC = new long[]{8606711808L, 277025390592L};
    private static long[] maskSetD = new long[]{3298585214976L, 211109453758464L};
    private static long[] maskSetE = new long[]{1108101562368L, 141012366262272L};
    /**
     * Per-side position masks; resolveCaptures handles a candidate position only when its bit is
     * set here.
     */
    private static long[] maskSetF = new long[]{6971819341643825248L, 433197698674787078L};


    /**
     * Maps a position from 0 to 63 to a cell column; positions never assigned keep the default 0.
     */
    private static int[] primaryIndex = new int[64];
    /**
     * Only four positions get an array; every other entry stays null, so resolveCaptures must
     * reach these only through its narrower mask test.
     */
    private static int[][] secondaryIndices = new int[64][];

    static {
        // Each position p set in this first group has the same value at p ^ 7 in the second group;
        // for example 9 and 14 both map to column 4, and 57 and 62 both map to column 3.
        primaryIndex[1] = 2;
        primaryIndex[2] = 6;
        primaryIndex[8] = 2;
        primaryIndex[9] = 4;
        primaryIndex[16] = 1;
        primaryIndex[17] = 1;
        primaryIndex[18] = 6;
        primaryIndex[24] = 0;
        primaryIndex[25] = 0;
        primaryIndex[32] = 1;
        primaryIndex[33] = 1;
        primaryIndex[40] = 0;
        primaryIndex[41] = 0;
        primaryIndex[42] = 7;
        primaryIndex[48] = 3;
        primaryIndex[49] = 5;
        primaryIndex[57] = 3;
        primaryIndex[58] = 7;

        primaryIndex[6] = 2;
        primaryIndex[5] = 6;
        primaryIndex[15] = 2;
        primaryIndex[14] = 4;
        primaryIndex[23] = 1;
        primaryIndex[22] = 1;
        primaryIndex[21] = 6;
        primaryIndex[31] = 0;
        primaryIndex[30] = 0;
        primaryIndex[39] = 1;
        primaryIndex[38] = 1;
        primaryIndex[47] = 0;
        primaryIndex[46] = 0;
        primaryIndex[45] = 7;
        primaryIndex[55] = 3;
        primaryIndex[54] = 5;
        primaryIndex[62] = 3;
        primaryIndex[61] = 7;

        // Each array holds exactly four columns, matching the fixed four-step loop in
        // resolveCaptures.
        secondaryIndices[25] = new int[]{0, 1, 6, 4};
        secondaryIndices[30] = new int[]{0, 1, 6, 4};
        secondaryIndices[33] = new int[]{0, 1, 7, 5};
        secondaryIndices[38] = new int[]{0, 1, 7, 5};
    }

    /**
     * Only stores collaborators; the candidate arrays are allocated once here and reused by every
     * later resolveThreats call.
     */
    public ThreatSearch(Workspace workspace, ModeTable indexTable, MoveSink moveSink, ReachabilityInfo lineState) {
        this.workspace = workspace;
        this.indexTable = indexTable;
        this.moveSink = moveSink;

        this.lineState = lineState;

        // Two sides by nine slots: eight possible cells plus the terminating null.
        this.firstCandidates = new SearchNode[2][9];
        this.secondCandidates = new SearchNode[2][9];
        this.thirdCandidates = new SearchNode[2][9];
    }

    /**
     * For each side, cell 0 (named opponent) and cell 1 (named friendly) are checked in a fixed
     * order of cases, and the first non-zero result is returned. A continue in the first case
     * skips the later cases for that side.
     */
    public final int resolveFirstPair() {
        // Pass through all the threats and check their setting.
        for (int color = 0; color <= 1; color++) {

            SearchNode opponent = workspace.cells[color][0];
            SearchNode friendly = workspace.cells[color][1];

            // The column of the last item in cell 0's list; each branch below compares it against
            // specific StartPosition.START.adjacency entries.
            int targetMove = ((Candidate) opponent.getEnd().item).column;

            // Case for a two-node list (start's next is end) whose first item has freeMovesA equal
            // to 1.
            if ((opponent.getStart().getNext() == opponent.getEnd()) && (((Candidate) opponent.getStart().item).freeMovesA == 1)) {
                PssTimers threatState;
                PssTimers testThreatState = ((PssData) workspace.primaryTable.cellAt(color, 0).getTimerC().item).timers;

                // Only a timer whose first count is exactly 1 qualifies; any other value skips the
                // rest of this side, including the later checks.
                if (testThreatState.first != 1) {
                    continue;
                }

                threatState = testThreatState;

                // At depth 0, adjacency indices 1 and 5 lead to tryBlock with masks 24 and 48, and
                // indices 11 and 13 lead to tryCountedBlock with counts 3 and 5.
                if (opponent.getDepth() == 0) {
                    if (targetMove == StartPosition.START.adjacency[color][1]) {
                        // Cell 1 must also be a two-node list, ending at adjacency index 0, with a
                        // negative mark.
                        if ((friendly.getStart().getNext() == friendly.getEnd())
                                && (((Candidate) friendly.getEnd().item).column == StartPosition.START.adjacency[color][0])
                                && (friendly.getMark() < 0)) {

                            // If every fullMasks bit is set, this takes priority; otherwise every
                            // pairMasks bit must be set for the charge below.
                            boolean fullRook = ((workspace.graph.castling & Tables.fullMasks[color]) == Tables.fullMasks[color]);

                            if (fullRook || ((workspace.graph.castling & Tables.pairMasks[color]) == Tables.pairMasks[color])) {
                                // Both castling cases need at least 2; when the extraMasks bits
                                // are also set, at least 4 is needed and the recorded cost rises
                                // from 2 to 4.
                                if (workspace.limits[color] < 2) {
                                    return -1;
                                }
                                if (fullRook) {
                                    boolean queenRook = ((workspace.graph.castling & Tables.extraMasks[color]) == Tables.extraMasks[color]);
                                    if (queenRook && (workspace.limits[color] < 4)) {
                                        return -1;
                                    }
                                    moveSink.record(color, 0, queenRook ? 4 : 2);
                                } else {
                                    moveSink.record(color, 0);
                                }

                                // This extra unit is checked after the record call, against
                                // whatever limit then remains, and needs at least 3 left.
                                if ((friendly.getStart().getNext() == friendly.getEnd()) && (((Candidate) friendly.getStart().item).freeMovesA == 1)) {
                                    if (workspace.limits[color] < 3) {
                                        return -1;
                                    }
                                    PssTimers tm = ((PssData) workspace.primaryTable.cellAt(color, 1).getTimerC().item).timers;
                                    tm.advanceBy(1);
                                    workspace.limits[color]--;
                                }
                                // Returned whether or not the extra unit was charged.
                                return -2;
                            }
                        }
                        // Reached when the cell 1 or castling conditions fail, so the same target
                        // falls back to a single-unit block test with mask 24.
                        return tryBlock(color, 24, threatState);
                    } else if (targetMove == StartPosition.START.adjacency[color][5]) {
                        return tryBlock(color, 48, threatState);
                    } else if (targetMove == StartPosition.START.adjacency[color][11]) {
                        return tryCountedBlock(color, 3, threatState);
                    } else if (targetMove == StartPosition.START.adjacency[color][13]) {
                        return tryCountedBlock(color, 5, threatState);
                    }
                } else {
                    // For non-zero depth, depth 24 pairs with hasCorner and depth 25 with hasEdge,
                    // mirroring counts 3 and 5 in tryCountedBlock.
                    int board = RowMap.rowCount[color];

                    lineState.computeLines(board);

                    if (((opponent.getDepth() == 24) && (lineState.hasCorner[board])) || ((opponent.getDepth() == 25) && (lineState.hasEdge[board]))) {
                        if (workspace.limits[color] < 2) {
                            return -1;
                        }
                        moveSink.record(color, 0, 2);
                        return -2;
                    }
                }
                // Once the two-node case has been examined without returning, the remaining cases
                // are never tried for this side.
                continue;
            }

            // A list with a single node charges 2 through the sink when lineCounts has any bit of
            // 0x28 set.
            if (opponent.getStart() == opponent.getEnd()) {
                int board = RowMap.rowCount[color];

                lineState.computeLines(board);
                if ((lineState.lineCounts[board] & 0x28) != 0) {
                    if (workspace.limits[color] < 2) {
                        return -1;
                    }
                    moveSink.record(color, 0, 2);
                    return -2;
                }
            } else if (opponent.getDepth() != 0) {
                // Three-node list whose middle item has freeMovesA 1; its timer comes from the
                // node after TimerC rather than TimerC itself.
                if ((opponent.getStart().getNext().getNext() == opponent.getEnd()) && (((Candidate) opponent.getStart().getNext().item).freeMovesA == 1)) {
                    // A direction of 4 tests adjacency indices 11 then 1; any other value tests 13
                    // then 5. The counted block is always tried before the mask block.
                    int direction = SymbolInfo.offsetB[opponent.getDepth()];

                    PssTimers tm;
                    PssTimers testThreatState = ((PssData) workspace.primaryTable.cellAt(color, 0).getTimerC().getNext().item).timers;
                    if (testThreatState.first == 1) {
                        tm = testThreatState;
                        if (direction == 4) {
                            if (targetMove == StartPosition.START.adjacency[color][11]) {
                                return tryCountedBlock(color, 3, tm);
                            }

                            if (targetMove == StartPosition.START.adjacency[color][1]) {
                                return tryBlock(color, 8, tm);
                            }
                        } else {
                            if (targetMove == StartPosition.START.adjacency[color][13]) {
                                return tryCountedBlock(color, 5, tm);
                            }

                            if (targetMove == StartPosition.START.adjacency[color][5]) {
                                return tryBlock(color, 32, tm);
                            }
                        }
                    }
                }
            }

            // Last case for the side, reached only when the earlier branches did not return: every
            // pairMasks bit is set, cell 1 is a two-node list ending at adjacency 0 with a
            // negative mark, and the target is adjacency 1.
            if (((workspace.graph.castling & Tables.pairMasks[color]) == Tables.pairMasks[color]) &&
                    (((Candidate) friendly.getEnd().item).column == StartPosition.START.adjacency[color][0]) &&
                    (targetMove == StartPosition.START.adjacency[color][1]) &&
                    (friendly.getMark() < 0) &&
                    (friendly.getStart().getNext() == friendly.getEnd()) &&
                    (((Candidate) friendly.getStart().item).freeMovesA == 1)) {
                PssTimers tm;
                PssTimers testThreatState = ((PssData) workspace.primaryTable.cellAt(color, 1).getTimerC().item).timers;

                // A cell 1 timer whose first count is not exactly 1 skips this side without
                // charging.
                if (testThreatState.first != 1) {
                    continue;

                }
                tm = testThreatState;
                // One unit is charged, so only a limit of exactly 0 is rejected.
                if (workspace.limits[color] == 0) {
                    return -1;
                }
                tm.advanceBy(1);
                workspace.limits[color]--;
                return -2;
            }
        }
        return 0;
    }

    /**
     * Charges one unit when lineCounts for the side's board shares any bit with mask; for example,
     * mask 24 matches when bit 3 or bit 4 is set. Returns 0 without changing anything otherwise.
     */
    private int tryBlock(int color, int mask, PssTimers tm) {
        int board = RowMap.rowCount[color];

        lineState.computeLines(board);
        if ((mask & lineState.lineCounts[board]) != 0) {
            if (workspace.limits[color] == 0) {
                return -1;
            }
            tm.advanceBy(1);
            workspace.limits[color]--;
            return -2;
        }
        return 0;
    }

    /**
     * Only counts 3 and 5 can match, checking hasCorner and hasEdge respectively; any other count
     * returns 0.
     */
    private int tryCountedBlock(int color, int count, PssTimers tm) {
        int board = RowMap.rowCount[color];
        lineState.computeLines(board);
        if (((count == 3) && (lineState.hasCorner[board])) || ((count == 5) && (lineState.hasEdge[board]))) {
            if (workspace.limits[color] == 0) {
                return -1;
            }
            tm.advanceBy(1);
            workspace.limits[color]--;
            return -2;
        }
        return 0;
    }

    /**
     * Walks cell 0's list for each side and, for each entry at or above the threshold value, tries
     * a direct charge on a matching cell and then a mask-driven charge, returning on the first one
     * made.
     */
    public final int resolveCaptures() {
        for (int color = 0; color <= 1; color++) {
            // Used as the index into limits and cells below, in place of the loop side.
            int currentRow = RowMap.rowCount[color];
            SearchNode opponent;
            // The walk begins after the start node, so the start item is never examined here.
            Node entry = (opponent = workspace.cells[color][0]).getStart().getNext();
            while (entry != null) {

                if (((Candidate) entry.item).threshold >= 2147483547) {
                    int currentCandidate = ((Candidate) entry.item).column;
                    SearchNode friendly;
                    // The candidate's row must equal groupA for this row, and then its slot
                    // selects the cell to test.
                    if (Tables.rowOf[currentCandidate] == Offsets.groupA[currentRow]) {
                        int currentColumn = StartPosition.START.slotOf[currentCandidate];
                        // The cell needs a negative mark, a two-node list, and a first-item timer
                        // count of exactly 1.
                        if (((friendly = workspace.cells[currentRow][currentColumn]).getMark() < 0) &&
                                (friendly.getStart().getNext() == friendly.getEnd()) &&
                                (((Candidate) friendly.getStart().item).source.timers.first == 1)) {
                            // Columns 6 and 7, and column 0 at depth 0, cost 2, charged by adding
                            // 2 to the timer and subtracting 2 from the limit.
                            if ((currentColumn == 6) || (currentColumn == 7) || ((currentColumn == 0) && (friendly.getDepth() == 0))) {
                                if (workspace.limits[currentRow] < 2) {
                                    return -1;
                                }
                                workspace.limits[currentRow] -= 2;
                                ((Candidate) friendly.getStart().item).source.timers.first = ((Candidate) friendly.getStart().item).source.timers.first + 2;
                                return -2;
                            }
                            // Other columns cost 1 when the cell's last column lies within one row
                            // and one column of the candidate. For example, positions at row 2
                            // column 3 and row 3 column 4 give offsets 1 and 1, so they match.
                            // Column 0 at non-zero depth never reaches this test.
                            if (currentColumn != 0) {
                                int neighbor = ((Candidate) friendly.getEnd().item).column;
                                int rowOffset = Math.abs(Tables.rowOf[currentCandidate] - Tables.rowOf[neighbor]);
                                int colOffset = Math.abs(Tables.columnOf[currentCandidate] - Tables.columnOf[neighbor]);
                                if ((rowOffset <= 1) && (colOffset <= 1)) {
                                    if (workspace.limits[currentRow] == 0) {
                                        return -1;
                                    }
                                    workspace.limits[currentRow] -=
                                            1;

                                    ((Candidate) friendly.getStart().item).source.timers.first = ((Candidate) friendly.getStart().item).source.timers.first + 1;
                                    return -2;
                                }
                            }
                        }
                    }

                    // Positions above 63 would wrap, because a Java long shift uses only the low
                    // six bits of the distance.
                    if ((maskSetF[color] & ((long) 1) << currentCandidate) != 0L) {
                        int idx;
                        // For positions in this mask, the four secondaryIndices columns are tried
                        // in order, and the first cell with a single-node list and a negative mark
                        // is recorded at cost 2.
                        if ((((long) 1) << currentCandidate & 0x4242000000L) != 0L) {
                            for (int i = 0; i < 4; i++) {
                                idx = secondaryIndices[currentCandidate][i];
                                if ((friendly = workspace.cells[currentRow][idx]).getStart() == friendly.getEnd()) {
                                    if (friendly.getMark() < 0) {
                                        if (workspace.limits[currentRow] < 2) {
                                            return -1;
                                        }
                                        moveSink.record(currentRow, idx, 2);
                                        return -2;
                                    }
                                }
                            }
                        } else {
                            // Other positions use one column from primaryIndex; cost starts at 2
                            // and becomes 4 only for four fixed side, column, position and
                            // castling-bit combinations.
                            idx = primaryIndex[currentCandidate];

                            if ((friendly = workspace.cells[currentRow][idx]).getMark() < 0) {
                                int cost = 2;
                                if (((color == 0) && (idx == 4) && ((currentCandidate == 14) && ((workspace.graph.castling & 0x40000000L) != 0L))) || ((color == 0) && (idx == 5) && ((currentCandidate == 54) && ((workspace.graph.castling & 0x4000000000L) != 0L))) || ((color == 1) && (idx == 4) && ((currentCandidate == 9) && ((workspace.graph.castling & 0x2000000L) != 0L))) || ((color == 1) && (idx == 5) && ((currentCandidate == 49) && ((workspace.graph.castling & 0x200000000L) != 0L)))) {
                                    cost = 4;
                                }

                                // A single-node list is recorded at the full cost, 2 or 4.
                                if (friendly.getStart() == friendly.getEnd()) {
                                    if (workspace.limits[currentRow] < cost) {
                                        return -1;
                                    }
                                    moveSink.record(currentRow, idx, cost);
                                    return -2;
                                }
                                // Only the cost-4 case also accepts a two-node list with a timer
                                // count of 1, and then charges just 2 directly.
                                if (((cost == 4) && (friendly.getStart().getNext() == friendly.getEnd())) && (((Candidate) friendly.getStart().item).source.timers.first == 1)) {
                                    if (workspace.limits[currentRow] < 2) {
                                        return -1;
                                    }
                                    ((Candidate) friendly.getStart().item).source.timers.first = ((Candidate) friendly.getStart().item).source.timers.first + 2;
                                    workspace.limits[currentRow] -= 2;
                                    return -2;
                                }
                            }
                        }
                    }
                }
                // Entries below the threshold, and entries that charged nothing, fall through to
                // the next node.
                entry = entry.getNext();
            }
        }
        return 0;
    }

    /**
     * Runs in two passes. The first rebuilds the candidate arrays from cells 8 to 15; the second
     * picks qualifying cells 0 to 7 and sends each one to the helper chosen by its column.
     */
    public final int resolveThreats() {
        // Pass through all the threats and check their setting.
        for (int color = 0; color <= 1; color++) {
            // Block size 2 goes into both the first and second arrays, 3 into first, 4 into second
            // and 5 into third; any other size is left out.
            int slots1 = 0;
            int slots2 = 0;
            int slots3 = 0;
            for (int slot = 8; slot <= 15; slot++) {
                int size;
                if ((size = SymbolInfo.blockSize[workspace.cells[color][slot].getDepth()]) == 2) {
                    this.firstCandidates[color][(slots1++)] = workspace.cells[color][slot];
                    this.secondCandidates[color][(slots2++)] = workspace.cells[color][slot];
                } else if (size == 3) {
                    this.firstCandidates[color][(slots1++)] = workspace.cells[color][slot];
                } else if (size == 4) {
                    this.secondCandidates[color][(slots2++)] = workspace.cells[color][slot];
                } else if (size == 5) {
                    this.thirdCandidates[color][(slots3++)] = workspace.cells[color][slot];
                }
            }
            // The null terminators stop the helper loops; without them, entries left over from an
            // earlier call would be read.
            this.thirdCandidates[color][slots3] = null;
            this.secondCandidates[color][slots2] = null;
            this.firstCandidates[color][slots1] = null;
        }

        for (int color = 0; color <= 1; color++) {
            for (int column = 0; column < 8; column++) {
                SearchNode threatCell;
                // Only cells whose depth field equals 1 are considered.
                if ((threatCell = workspace.cells[color][column]).depth == 1) {
                    PssState opponent = workspace.primaryTable.cellAt(color, column);


                    SearchNode start = threatCell;
                    PssData pm1 = (PssData) opponent.getTimerC().item;

                    // A cell is skipped when its first item's freeMovesA is not 1, when extra is
                    // non-negative, when the timer count is not 1, when vmt exceeds 15, or when
                    // FLAG_B is set.
                    if (((Candidate) start.getStart().item).freeMovesA == 1) {
                        if (opponent.getExtra() >= 0) {
                            continue;
                        }
                        if (pm1.timers.first != 1) {
                            continue;
                        }
                        if (opponent.getVmt() > 15) {
                            continue;
                        }
                        if (((pm1.timers.flags & PssTimers.FLAG_B) == 0)
                        ) {
                            // Columns 6 and 7 use the third array, columns 2 and 3 the first, and
                            // columns 4 and 5 the second. Columns 0 and 1 choose between first and
                            // second by testing TimerD's position in the vmtMasks entry for
                            // TimerC's position.
                            if (column == 6 || column == 7) {
                                int idx;
                                // The helpers return only 0, -1 or -2, so any non-zero result ends
                                // the whole scan, and 0 moves on to the next column.
                                if ((idx = tryBoardPrimary(opponent)) == -2 || idx == -1) {
                                    return idx;
                                }
                                continue;
                            }
                            if (column == 2 || column == 3) {
                                int idx;
                                if ((idx = tryPrimary(opponent)) == -2 || idx == -1) {
                                    return idx;
                                }
                                continue;
                            }
                            if (column == 4 || column == 5) {
                                int idx;
                                if ((idx = tryNonPrimary(opponent)) == -2 || idx == -1) {
                                    return idx;
                                }
                                continue;
                            }
                            if ((Masks.vmtMasks[(((PssData) opponent.getTimerC().item).sq)] & ((long) 1) << (((PssData) opponent.getTimerD().item).sq)) != 0L) {
                                int idx;
                                if ((idx = tryPrimary(opponent)) == -2 || idx == -1) {
                                    return idx;
                                }
                                continue;
                            }
                            int idx;
                            if ((idx = tryNonPrimary(opponent)) == -2 || idx == -1) {
                                return idx;
                            }
                        }
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Tries cells 4 and 5 and then the second-array cells for both sides, whatever the side of pm,
     * and returns the first non-zero placement result.
     */
    private int tryNonPrimary(PssState pm) {
        for (int color = 0; color <= 1; color++) {
            int idx;
            if ((idx = tryPlacement(pm, workspace.cells[color][4])) != 0) {
                return idx;
            }
            if ((idx = tryPlacement(pm, workspace.cells[color][5])) != 0) {
                return idx;
            }
            int k = 0;
            while ((k < this.secondCandidates[color].length) && (this.secondCandidates[color][k] != null)) {
                if ((idx = tryPlacement(pm, this.secondCandidates[color][k])) != 0) {
                    return idx;
                }
                k++;
            }
        }
        return 0;
    }

    /**
     * Same order as tryNonPrimary, but uses cells 2 and 3 and the first array.
     */
    private int tryPrimary(PssState pm) {
        for (int color = 0; color <= 1; color++) {
            int idx;
            if ((idx = tryPlacement(pm, workspace.cells[color][2])) != 0) {
                return idx;
            }
            if ((idx = tryPlacement(pm, workspace.cells[color][3])) != 0) {
                return idx;
            }
            int k = 0;
            while ((k < this.firstCandidates[color].length) && (this.firstCandidates[color][k] != null)) {
                if ((idx = tryPlacement(pm, this.firstCandidates[color][k])) != 0) {
                    return idx;
                }
                k++;
            }
        }
        return 0;
    }

    /**
     * Same order as tryNonPrimary, but uses cells 6 and 7 and the third array.
     */
    private int tryBoardPrimary(PssState pm) {
        for (int color = 0; color <= 1; color++) {
            int idx;
            if ((idx = tryPlacement(pm, workspace.cells[color][6])) != 0) {
                return idx;
            }
            if ((idx = tryPlacement(pm, workspace.cells[color][7])) != 0) {
                return idx;
            }
            int k = 0;
            while ((k < this.thirdCandidates[color].length) && (this.thirdCandidates[color][k] != null)) {
                if ((idx = tryPlacement(pm, this.thirdCandidates[color][k])) != 0) {
                    return idx;
                }
                k++;
            }
        }
        return 0;
    }

    /**
     * Looks for an entry at TimerC's position x that is followed by an entry at, or whose ats2
     * mask reaches, TimerD's position y. Commits pm when that pattern is found or when the
     * evaluate cost exceeds a limit.
     */
    private int tryPlacement(PssState pm, SearchNode threatCell) {
        int target;
        Node start;
        // target comes from the first item's block and is later used as the index into layers and
        // limits; pm is rejected when both its position and polarity match that item.
        if (((target = ((Candidate) (start = threatCell.getStart()).item).block) == pm.getSq()) &&
                (pm.getPolarity() == ((Candidate) threatCell.getStart().item).level)) {
            return 0;
        }

        int x = ((PssData) pm.getTimerC().item).sq;
        int y = ((PssData) pm.getTimerD().item).sq;

        // The outer walk stops before the last node, while the inner scans do reach it.
        while ((start != null) && (start.getNext() != null)) {
            long msk;
            Candidate opponent;

            if (((opponent = (Candidate) start.item).threshold >= 2147483547)) {

                // Found x first: the rest of the list, including this entry, is scanned for y.
                if (opponent.column == x) {
                    while (start != null) {
                        Candidate friendly;
                        if (((friendly = (Candidate) start.item).threshold >= 2147483547)) {
                            msk = friendly.ats2.values[this.indexTable.computeFor(target, friendly.threshold)].bits;
                            if ((friendly.column == y) || ((msk & ((long) 1) << y) != 0L)) {
                                return commitPlacement(pm);
                            }
                        }
                        start = start.getNext();
                    }
                    return 0;
                }
                // Reaching y before x means the order does not match, so nothing is charged.
                if (opponent.column == y) {
                    return 0;
                }
                // When this entry's mask reaches x, either both x and y are covered and the cost
                // is evaluated, or the scan for y continues from the next qualifying entry.
                if (((msk = opponent.ats2.values[this.indexTable.computeFor(target, opponent.threshold)].bits) & ((long) 1) << x) != 0L) {
                    if ((msk & ((long) 1) << y) != 0L) {
                        int idx;
                        // Kinds 2 and 3 pick the layer board by blockSize, and all other kinds by
                        // stateCount, both taken from the cell's depth.
                        if ((opponent.kind != 2) && (opponent.kind != 3)) {
                            idx = SymbolInfo.stateCount[threatCell.getDepth()];
                        } else {
                            idx = SymbolInfo.blockSize[threatCell.getDepth()];
                        }
                        SapTable ap = workspace.layers[target].board[idx];
                        // For example, freeMovesA 1 and a limit of 2 give 3, so an evaluate result
                        // of 4 commits and a result of 3 does not; a result that does not exceed
                        // the limit lets the outer walk continue.
                        int limit = opponent.freeMovesA + workspace.limits[target];

                        if (ap.evaluate(opponent.column, y, ((long) 1) << x, false, 0L, 1) > limit) {
                            return commitPlacement(pm);
                        }
                    } else {
                        // skip ahead to the next entry at or above the threshold
                        while (((start = start.getNext()) != null) && (((Candidate) start.item).threshold < 2147483547)) {
                        }
                        // From the next qualifying entry onward, any entry at y, or whose mask
                        // reaches y, commits pm.
                        while (start != null) {
                            Candidate friendly;
                            if (((friendly = (Candidate) start.item).threshold >= 2147483547)) {
                                msk = friendly.ats2.values[this.indexTable.computeFor(target, friendly.threshold)].bits;
                                if ((friendly.column == y) || ((msk & ((long) 1) << y) != 0L)) {
                                    return commitPlacement(pm);
                                }
                            }
                            start = start.getNext();
                        }
                        return 0;
                    }
                }
            }
            start = start.getNext();
        }
        return 0;
    }

    /**
     * The charge goes to the limit indexed by pm.getSq(), and the same amount is added to TimerC's
     * timers; when the remaining limit is too small, nothing changes.
     */
    private int commitPlacement(PssState pm) {
        int color = pm.getSq();
        int req = requiredCount(pm);
        if (workspace.limits[color] < req) {
            return -1;
        }
        workspace.limits[color] -= req;
        PssTimers tm;
        PssTimers testThreatState = ((PssData) pm.getTimerC().item).timers;

        tm = testThreatState;

        tm.advanceBy(req);
        return -2;
    }

    /**
     * Polarity 0 checks five destinations: two from groupA's row and three from groupB's. The
     * first match costs 2 if all bits of its mask set are present in castling, otherwise 1.
     * Polarity 6 or 7 always costs 2, and anything else costs 1.
     */
    private int requiredCount(PssState pm) {
        int destination = ((PssData) pm.getTimerD().item).sq;
        int color = pm.getSq();
        int polarity;
        int row;
        int freq;
        if ((polarity = pm.getPolarity()) == 0) {
            row = Offsets.groupA[color];
            freq = Offsets.groupB[color];
            if (destination == Tables.groupTable[row][3]) {
                return (workspace.graph.castling & maskSetA[color]) == maskSetA[color] ? 2 : 1;
            }
            if (destination == Tables.groupTable[row][5]) {
                return (workspace.graph.castling & maskSetB[color]) == maskSetB[color] ? 2 : 1;
            }
            if (destination == Tables.groupTable[freq][3]) {
                return (workspace.graph.castling & maskSetC[color]) == maskSetC[color] ? 2 : 1;
            }
            if (destination == Tables.groupTable[freq][4]) {
                return (workspace.graph.castling & maskSetD[color]) == maskSetD[color] ? 2 : 1;
            }
            if (destination == Tables.groupTable[freq][5]) {
                return (workspace.graph.castling & maskSetE[color]) == maskSetE[color] ? 2 : 1;
            }
            // A polarity-0 destination that matches none of the five costs 1.
            return 1;
        }

        if ((polarity == 7) || (polarity == 6)) {
            return 2;
        }
        return 1;
    }
}
