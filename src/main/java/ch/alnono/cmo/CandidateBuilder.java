/*
 * Scans one side's pieces on a board, records per-group route cells for the pieces it keeps, then
 * pairs those pieces into Operation candidates whose group mask survives the pattern, path and
 * flag checks. The constructor does all the work: the square scan fills keys, values and grid, a
 * bitmask of open groups is derived from the flagged squares, and the nested pair loop dispatches
 * on the two piece kinds to the collect helpers. Each helper funnels into addCandidate, which also
 * records which slots were linked. Afterwards the operations are sorted and per-slot constraints
 * are gathered, and build only packages the stored results.
 */
package ch.alnono.cmo;

import ch.alnono.analysis.cache.AnalysisFrame;
import ch.alnono.analysis.cache.PieceAttacks;
import ch.alnono.chess.feature.FeaturePoint;
import ch.alnono.commons.chess.StartPosition;
import ch.alnono.commons.chesstables.ThreatPatterns;
import ch.alnono.commons.board.Layout;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.indexed.IntList;
import ch.alnono.commons.moves.PieceTable;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.commons.board.Board;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Builds the candidate operations between pairs of pieces of one side.
 *
 * <p>{@link #build()} returns the sorted operations together with the per-slot
 * constraints and the route cells collected by the constructor.
 *
 * @see Operation
 */
public class CandidateBuilder {

    /**
     * Per side, square masks tested against the flagged-square mask. The constructor reads entries
     * 2 and 4; an empty intersection with the flagged squares opens group bit 2 or 4 respectively.
     */
    private static final long[][] masks = new long[2][5];

    static {
        // Row 0 serves side index 0; row 1 below holds the entries for side index 1.
        masks[0][1] = 0x100000000L;
        masks[0][2] = 0x0101010100000000L;
        masks[0][4] = 0x101010101L;

        masks[1][1] = 0x8000000000L;
        masks[1][2] = 0x8080808000000000L;
        masks[1][4] = 0x8080808080L;
    }

    /**
     * Side index; selects the row of the start-position tables, the home rank, the piece set and
     * the masks row.
     */
    private final int index;

    /**
     * Pivot squares read from the start table at columns 24, 25 and 0. isClear uses limitHigh for
     * group bit 4, limitLow for group bit 2 and limitNorm for group bit 1.
     */
    private final int limitHigh;
    private final int limitLow;
    private final int limitNorm;

    /**
     * Squares probed when collecting constraints: slotA and slotB only while group 4 is open,
     * slotC only while group 2 is open.
     */
    private final int slotA;
    private final int slotB;
    private final int slotC;

    /**
     * Further reference squares from the start table; they anchor the findMove lookups, the
     * distance gates, the triples patterns and the hasFlagBetween spans used by the helpers.
     */
    private final int centerIndex;
    private final int leftRef;
    private final int rightRef;
    private final int rightRef2;
    private final int rightRef3;

    /**
     * Parallel arrays of kept squares and their kinds, in ascending square order because the scan
     * walks squares 0 to 63.
     */
    private final int[] keys;
    private final int[] values;
    /**
     * Per slot, a bitmask of the slots it has been paired with; addCandidate sets both directions
     * and build passes the array on.
     */
    private final int[] flags;
    /**
     * Per-square flags from the caller, read by isClear, hasFlagBetween and the open-group mask.
     */
    private final boolean[] flagged;

    /**
     * Cached attack tables; analyzers are indexed by piece kind for findMove and distance lookups.
     */
    private final AnalysisFrame table;

    private Operation[] candidates;
    private CmoConstraint[] slots;
    /**
     * Route cells indexed by group bit, then slot, then square; only group indices 1, 2 and 4 are
     * filled and an empty cell stays null.
     */
    private FeaturePoint[][][] grid;

    /**
     * Builds a candidate builder for one side from the current board position and
     * cached attack tables.
     *
     * @param index   the side index
     * @param board   the current board state
     * @param table   cached attack tables for all piece types
     * @param flagged per-square flags used by the path checks
     */
    public CandidateBuilder(int index, Board board, AnalysisFrame table, boolean[] flagged) {
        this.index = index;
        this.table = table;
        this.flagged = flagged;

        // Read the pivot squares once so every helper can compare plain ints against them.
        limitHigh = StartPosition.squareTable[index][24];
        limitLow = StartPosition.squareTable[index][25];
        limitNorm = StartPosition.squareTable[index][0];
        leftRef = StartPosition.START.squareTable[index][2];
        slotA = StartPosition.START.squareTable[index][6];
        slotB = StartPosition.START.squareTable[index][4];
        rightRef = StartPosition.START.squareTable[index][30];
        centerIndex = StartPosition.START.squareTable[index][1];
        rightRef2 = StartPosition.START.squareTable[index][31];
        slotC = StartPosition.START.squareTable[index][7];
        rightRef3 = StartPosition.START.squareTable[index][3];

        // Scan for occupied squares and group them by piece type
        flags = new int[16];
        // 16 is only the starting capacity; keyList and valueList grow in step.
        IntList keyList = new IntList(16);
        IntList valueList = new IntList(16);

        // Five group rows so bits 1, 2 and 4 index directly, 16 slots and 64 squares per group.
        // Cells never written stay null, which the pair loop reads as no route.
        FeaturePoint[][][] cells = new FeaturePoint[5][16][64];

        for (int v = 0; v <= 63; v++) {
            int kind = board.pieceInfo.kinds[v];

            // Keep only own, non-empty squares; off the home rank only kinds 2 and 3 are kept,
            // which matches the else branch below asserting kind 2.
            if (board.pieceInfo.sides[v] != this.index
                    || kind == 0
                    || Squares.rank[v] != Layout.homeRank[this.index]
                            && kind != 2
                            && kind != 3) {
                continue;
            }

            // Both lists are pushed together, so index j in keys and values always names the same
            // piece.
            keyList.push(v);
            valueList.push(kind);

            // Off-rank pieces get routes looked up with findMove from reference squares; a null
            // result leaves the cell empty.
            if (Squares.rank[v] != Layout.homeRank[this.index]) {
                if (kind == 3) {
                    // The leftRef lookup serves groups 1 and 2 of slot 2, stored even when null.
                    FeaturePoint p = table.analyzers[3].findMove(leftRef, v);
                    cells[1][2][v] = p;
                    cells[2][2][v] = p;

                    // Group 4 of slot 2: a route ending at or beyond rightRef is re-created with
                    // leftRef and that end square; a route ending below rightRef is kept as found.
                    // E.g. rightRef 5 and end square 6 gives a new point with leftRef and 6.
                    p = table.analyzers[3].findMove(rightRef, v);
                    if (p != null) {
                        if (p.toSquare >= rightRef) cells[4][2][v] = FeaturePoint.create(this.index, 2, leftRef, p.toSquare);
                        else cells[4][2][v] = p;
                    }

                    // The rightRef3 lookup serves groups 1 and 4 of slot 3.
                    p = table.analyzers[3].findMove(rightRef3, v);
                    cells[1][3][v] = p;
                    cells[4][3][v] = p;

                    // Group 2 of slot 3 mirrors group 4 of slot 2: an end at or below rightRef2 is
                    // re-created with rightRef3 as its reference, a higher end is kept.
                    p = table.analyzers[3].findMove(rightRef2, v);
                    if (p != null) {
                        if (p.toSquare <= rightRef2) cells[2][3][v] = FeaturePoint.create(this.index, 3, rightRef3, p.toSquare);
                        else cells[2][3][v] = p;
                    }
                } else {
                    assert kind == 2;
                    // Kind 2 gets one lookup from start column 1, the same square as centerIndex,
                    // shared by all three groups only when found.
                    FeaturePoint p = table.analyzers[2].findMove(StartPosition.START.squareTable[this.index][1], v);
                    if (p != null) {
                        cells[1][1][v] = p;
                        cells[2][1][v] = p;
                        cells[4][1][v] = p;
                    }
                }
                continue;
            }

            // Home-rank pieces get points created directly from their own square, so no lookup can
            // fail here.
            switch (kind) {
                case 1: {
                    int h;
                    // Kind 1: group 1 always uses limitNorm; group 2 uses limitNorm at or above
                    // limitLow, else limitLow; group 4 uses limitNorm at or below limitHigh, else
                    // limitHigh. E.g. square 3 with limitLow 2 and limitHigh 1 gives limitNorm for
                    // group 2 and limitHigh for group 4.
                    cells[1][0][h = v] = FeaturePoint.create(this.index, 0, limitNorm, h);
                    if (h >= limitLow) {
                        cells[2][0][h] = FeaturePoint.create(this.index, 0, limitNorm, h);
                    } else {
                        cells[2][0][h] = FeaturePoint.create(this.index, 0, limitLow, h);
                    }
                    if (h <= limitHigh) {
                        cells[4][0][h] = FeaturePoint.create(this.index, 0, limitNorm, h);
                    } else {
                        cells[4][0][h] = FeaturePoint.create(this.index, 0, limitHigh, h);
                    }
                    break;
                }
                case 2: {
                    int h;
                    // Kind 2 shares one point with centerIndex across all three groups.
                    FeaturePoint p = FeaturePoint.create(this.index, 1, centerIndex, h = v);
                    cells[1][1][h] = p;
                    cells[2][1][h] = p;
                    cells[4][1][h] = p;
                    break;
                }
                case 3: {
                    int h;
                    // Kind 3 fills slot 2 and slot 3; group 4 of slot 2 switches to rightRef when
                    // the square is below rightRef, and group 2 of slot 3 switches to rightRef2
                    // when the square is above rightRef2.
                    FeaturePoint p = FeaturePoint.create(this.index, 2, leftRef, h = v);
                    cells[1][2][h] = p;
                    cells[2][2][h] = p;
                    if (h >= rightRef) cells[4][2][h] = p;
                    else cells[4][2][h] = FeaturePoint.create(this.index, 2, rightRef, h);
                    p = FeaturePoint.create(this.index, 3, rightRef3, h);
                    cells[1][3][h] = p;
                    cells[4][3][h] = p;
                    if (h <= rightRef2) cells[2][3][h] = p;
                    else cells[2][3][h] = FeaturePoint.create(this.index, 3, rightRef2, h);
                    break;
                }
                case 4:
                case 5:
                    // Kinds 4 and 5 only get cells when they stand on a square whose start kind
                    // matches, see fillCell.
                    fillCell(cells, v, kind);
                    break;
                default:
                    break;
            }
        }

        // grid must be assigned before the pair loop, which reads route cells through the field.
        this.grid = cells;

        // Extract parallel arrays
        this.keys = keyList.toArray();
        this.values = valueList.toArray();

        // Determine which target groups stay open
        long y = Squares.maskOf(flagged);

        // Open-group bits: 1 always, 2 and 4 only when none of the masked squares is flagged. E.g.
        // a flagged square inside masks[index][4] only gives 1|2 = 3. This local shadows the flags
        // field for the rest of the constructor.
        int flags = 1;
        if ((y & masks[index][2]) == 0L) flags |= 2;
        if ((y & masks[index][4]) == 0L) flags |= 4;

        // Iterate over all candidate piece pairs
        List<Operation> ops = new ArrayList<>();

        // The outer piece must stand on the home rank; the inner piece may be anywhere.
        for (int j = 0; j < this.keys.length; j++) {
            int sq1 = this.keys[j];
            if (Squares.rank[sq1] != Layout.homeRank[this.index]) continue;
            int pid1 = this.values[j];

            for (int k = 0; k < this.keys.length; k++) {
                int sq2 = this.keys[k];
                boolean r = Squares.rank[sq2] == Layout.homeRank[this.index];
                // Home-rank pairs are visited once, with the lower key index and so the lower
                // square as sq1; each kind branch below therefore handles both kind orders.
                if (k < j && r) continue;
                int pid2 = this.values[k];
                // Same-kind pairs never form an operation; this also drops j equal to k.
                if (pid1 == pid2) continue;
                // Skip pairs where both stand on the side's color and a flagged square lies between
                if (r && hasFlagBetween(sq1, sq2)) continue;
                // A kind 4 or 5 partner only pairs while standing on a square whose start kind
                // matches.
                if ((pid2 == 5 || pid2 == 4) && StartPosition.START.kindOf[sq2] != pid2)
                    continue;

                // Dispatch on the outer kind; every branch ends in a collect helper that may add
                // zero or more operations.
                switch (pid1) {
                    case 1:
                        // Kind 1 with a home-rank partner: each partner kind is gated on the
                        // analyzer distance from its reference square being below 62.
                        if (Squares.rank[sq2] == Layout.homeRank[this.index]) {
                            switch (pid2) {
                                case 2: {
                                    PieceAttacks n = table.analyzers[2];
                                    if (n.distance[centerIndex][sq2] < 62)
                                        collectAligned(sq1, sq2, sq2, flags, ops);
                                    break;
                                }
                                case 3: {
                                    PieceAttacks q = table.analyzers[3];
                                    if (q.distance[leftRef][sq2] < 62)
                                        collectPair(sq1, sq2, sq2, 2, flags, ops);
                                    if (q.distance[rightRef3][sq2] < 62)
                                        collectPair(sq1, sq2, sq2, 3, flags, ops);
                                    break;
                                }
                                case 4:
                                case 5: {
                                    if (StartPosition.START.kindOf[sq2] == pid2) {
                                        assert Layout.homeRank[this.index] == Squares.rank[sq1];
                                        collectNearby(sq1, sq2, pid2, flags, ops);
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        } else {
                            // Off-rank partner: the route cell's toSquare becomes the first target
                            // while sq2 stays the real piece square.
                            switch (pid2) {
                                case 2: {
                                    FeaturePoint p = grid[1][1][sq2];
                                    if (p != null)
                                        collectAligned(sq1, p.toSquare, sq2, flags, ops);
                                    break;
                                }
                                case 3: {
                                    // Slot 2 draws groups 1 and 2 from the main cell and group 4
                                    // from the alternate cell; a missing cell clears the bits it
                                    // would serve. E.g. flags 7 with slot2Main null leaves 4 and
                                    // uses slot2Alt's toSquare; with both present fromSq is
                                    // slot2Main's.
                                    FeaturePoint slot2Main = grid[1][2][sq2];
                                    FeaturePoint slot3Main = grid[1][3][sq2];
                                    FeaturePoint slot3Alt = grid[2][3][sq2];
                                    FeaturePoint slot2Alt = grid[4][2][sq2];
                                    if (slot2Main != null || slot2Alt != null) {
                                        int flags2 = flags;
                                        int fromSq = -1;
                                        if (slot2Main == null) {
                                            flags2 &= ~3;
                                            fromSq = slot2Alt.toSquare;
                                        }
                                        if (slot2Alt == null) {
                                            flags2 &= ~4;
                                            fromSq = slot2Main.toSquare;
                                        }
                                        if (flags2 != 0) {
                                            if (fromSq == -1) fromSq = slot2Main.toSquare;
                                            collectPair(sq1, fromSq, sq2, 2, flags2, ops);
                                        }
                                    }

                                    // Slot 3 swaps the split: the main cell serves groups 1 and 4,
                                    // cleared by ~5, and the alternate serves group 2, cleared by
                                    // ~2.
                                    if (slot3Main == null && slot3Alt == null) break;
                                    int clear = flags;
                                    int fromSq = -1;
                                    if (slot3Main == null) {
                                        clear &= ~5;
                                        fromSq = slot3Alt.toSquare;
                                    }
                                    if (slot3Alt == null) {
                                        clear &= ~2;
                                        fromSq = slot3Main.toSquare;
                                    }
                                    if (clear != 0) {
                                        if (fromSq == -1) {
                                            fromSq = slot3Main.toSquare;
                                        }
                                        collectPair(sq1, fromSq, sq2, 3, clear, ops);
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        break;
                    // Kind 2 can only be sq1 on the home rank, since the outer loop skips other
                    // squares.
                    case 2:
                        assert Squares.rank[sq1] == Layout.homeRank[this.index];
                        if (Squares.rank[sq2] == Layout.homeRank[this.index]) {
                            switch (pid2) {
                                case 1: {
                                    assert Layout.homeRank[this.index] == Squares.rank[sq1];
                                    // Arguments swap so the kind-1 piece stays the owner of
                                    // collectSpan and the kind-2 square is both target and square.
                                    collectSpan(sq2, sq1, sq1, flags, ops);
                                    break;
                                }
                                case 3: {
                                    // The same distance gates as for kind 1, but collectLinked
                                    // makes the kind-3 piece the owner.
                                    PieceAttacks v = table.analyzers[3];
                                    if (v.distance[leftRef][sq2] < 62)
                                        collectLinked(sq1, sq2, sq2, 2, flags, ops);
                                    if (v.distance[rightRef3][sq2] < 62)
                                        collectLinked(sq1, sq2, sq2, 3, flags, ops);
                                    break;
                                }
                                case 4:
                                case 5: {
                                    if (StartPosition.START.kindOf[sq2] == pid2) {
                                        assert Layout.homeRank[this.index] == Squares.rank[sq1];
                                        collectReverse(sq2, pid2, sq1, sq1, flags, ops);
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        } else if (pid2 == 3) {
                            FeaturePoint slot2Main = grid[1][2][sq2];
                            FeaturePoint slot3Main = grid[1][3][sq2];
                            FeaturePoint slot3Alt = grid[2][3][sq2];
                            FeaturePoint slot2Alt = grid[4][2][sq2];
                            if (slot2Main != null || slot2Alt != null) {
                                int flags2 = flags;
                                int fromSq = -1;
                                if (slot2Main == null) {
                                    flags2 &= ~3;
                                    fromSq = slot2Alt.toSquare;
                                }
                                if (slot2Alt == null) {
                                    flags2 &= ~4;
                                    fromSq = slot2Main.toSquare;
                                }
                                if (flags2 != 0) {
                                    if (fromSq == -1) fromSq = slot2Main.toSquare;
                                    collectLinked(sq1, fromSq, sq2, 2, flags2, ops);
                                }
                            }

                            if (slot3Main == null && slot3Alt == null) break;
                            int clear = flags;
                            int fromSq = -1;
                            if (slot3Main == null) {
                                clear &= ~5;
                                fromSq = slot3Alt.toSquare;
                            }
                            if (slot3Alt == null) {
                                clear &= ~2;
                                fromSq = slot3Main.toSquare;
                            }
                            if (clear != 0) {
                                if (fromSq == -1) {
                                    fromSq = slot3Main.toSquare;
                                }
                                collectLinked(sq1, fromSq, sq2, 3, clear, ops);
                            }
                        }
                        break;
                    case 3:
                        if (Squares.rank[sq2] == Layout.homeRank[this.index]) {
                            PieceAttacks p;
                            switch (pid2) {
                                case 1:
                                    assert Layout.homeRank[this.index] == Squares.rank[sq1];
                                    assert Layout.homeRank[this.index] == Squares.rank[sq2];
                                    // The kind-1 partner is passed first so it becomes the owner
                                    // for both slot checks.
                                    collectPair(sq2, sq1, sq1, 2, flags, ops);
                                    collectPair(sq2, sq1, sq1, 3, flags, ops);
                                    break;
                                case 2:
                                    p = table.analyzers[2];
                                    // Home-rank kind 2 partner uses the same centerIndex distance
                                    // gate as the other kinds.
                                    if (p.distance[centerIndex][sq2] < 62)
                                        collectCross(sq1, sq2, sq2, flags, ops);
                                    break;
                                case 4:
                                case 5: {
                                    // Kind 4 or 5 partner: both slots of this kind-3 piece are
                                    // tried against the partner's start slot; the start-kind check
                                    // already ran at the top of the inner loop.
                                    collectBounded(sq1, 2, sq2, flags, ops);
                                    collectBounded(sq1, 3, sq2, flags, ops);
                                    break;
                                }
                                default:
                                    break;
                            }
                        } else {
                            FeaturePoint p;
                            // Only an off-rank kind 2 partner with a route cell pairs here; other
                            // off-rank kinds add nothing.
                            if (pid2 == 2 && (p = grid[1][1][sq2]) != null) {
                                collectCross(sq1, p.toSquare, sq2, flags, ops);
                            }
                        }
                        break;
                    case 4:
                    case 5:
                        // continue moves to the next inner partner, skipping kinds 4 and 5 not on
                        // a matching start square.
                        if (StartPosition.START.kindOf[sq1] != pid1)
                            continue;
                        if (Squares.rank[sq2] == Layout.homeRank[this.index]) {
                            PieceAttacks p;
                            switch (pid2) {
                                case 1:
                                    // Roles swap so the home-rank kind-1 piece is the owner of
                                    // collectNearby.
                                    collectNearby(sq2, sq1, pid1, flags, ops);
                                    break;
                                case 2: {
                                    // Kinds 4 and 5 pair with kind 2 and kind 3 under the same
                                    // distance gates used above.
                                    p = table.analyzers[2];
                                    if (p.distance[centerIndex][sq2] < 62)
                                        collectCrossBounded(sq1, pid1, sq2, sq2, flags, ops);
                                    break;
                                }
                                case 3: {
                                    p = table.analyzers[3];
                                    if (p.distance[leftRef][sq2] < 62)
                                        collectBoundedSpan(sq1, pid1, sq2, sq2, 2, flags, ops);
                                    if (p.distance[rightRef3][sq2] < 62)
                                        collectBoundedSpan(sq1, pid1, sq2, sq2, 3, flags, ops);
                                    break;
                                }
                                default:
                                    break;
                            }
                        } else {
                            switch (pid2) {
                                case 2: {
                                    FeaturePoint z;
                                    if ((z = grid[1][1][sq2]) != null)
                                        collectCrossBounded(sq1, pid1, z.toSquare, sq2, flags, ops);
                                    break;
                                }
                                case 3: {
                                    // The same main/alternate slot split as for kinds 1 and 2,
                                    // here feeding collectBoundedSpan.
                                    FeaturePoint slot2Main = grid[1][2][sq2];
                                    FeaturePoint slot3Main = grid[1][3][sq2];
                                    FeaturePoint slot3Alt = grid[2][3][sq2];
                                    FeaturePoint slot2Alt = grid[4][2][sq2];
                                    if (slot2Main != null || slot2Alt != null) {
                                        int flags2 = flags;
                                        int fromSq = -1;
                                        if (slot2Main == null) {
                                            flags2 &= ~3;
                                            fromSq = slot2Alt.toSquare;
                                        }
                                        if (slot2Alt == null) {
                                            flags2 &= ~4;
                                            fromSq = slot2Main.toSquare;
                                        }
                                        if (flags2 != 0) {
                                            if (fromSq == -1) fromSq = slot2Main.toSquare;
                                            collectBoundedSpan(sq1, pid1, fromSq, sq2, 2, flags2, ops);
                                        }
                                    }

                                    if (slot3Main == null && slot3Alt == null) break;
                                    int flags2 = flags;
                                    int fromSq = -1;
                                    if (slot3Main == null) {
                                        flags2 &= ~5;
                                        fromSq = slot3Alt.toSquare;
                                    }
                                    if (slot3Alt == null) {
                                        flags2 &= ~2;
                                        fromSq = slot3Main.toSquare;
                                    }
                                    if (flags2 != 0) {
                                        if (fromSq == -1) {
                                            fromSq = slot3Main.toSquare;
                                        }
                                        collectBoundedSpan(sq1, pid1, fromSq, sq2, 3, flags2, ops);
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        // Sort by group, then fromPiece, then toPiece, so the candidate array order follows the
        // piece order instead of the scan order.
        ops.sort(Comparator.comparingInt((Operation x) -> x.group)
                .thenComparingInt(x -> x.fromPiece)
                .thenComparingInt(x -> x.toPiece));
        this.candidates = ops.toArray(new Operation[0]);

        Board h = board;
        // c1 reads the local open-group mask, not the slot-link field.
        int c1 = flags;

        // Collect the constraints for each slot
        CmoConstraint[] h2 = new CmoConstraint[8];
        // Constraints for slots 6, 4 and 1 are only gathered while group 4 is open.
        if ((c1 & 4) != 0) {
            if (h.pieceInfo.kinds[slotA] == 5 && h.pieceInfo.sides[slotA] == index)
                h2[6] = new CmoConstraint(index, slotA, 6);

            if (h.pieceInfo.kinds[slotB] == 4 && h.pieceInfo.sides[slotB] == index)
                h2[4] = new CmoConstraint(index, slotB, 4);

            // Every kind-2 piece is tested and a later match overwrites an earlier one in slot 1.
            // A home-rank piece needs no flag on the rightRef span; an off-rank piece needs a
            // group-4 route whose end zone is 0 or at least 4.
            for (int q : h.pieceInfo.pieceLists[index][2]) {
                if (Squares.rank[q] == Layout.homeRank[index]) {
                    if (!hasFlagBetween(rightRef, q))
                        h2[1] = new CmoConstraint(index, q, 1);
                } else {
                    FeaturePoint p;
                    if ((p = grid[4][1][q]) != null
                        && (Squares.zones[p.toSquare] >= 4 || Squares.zones[p.toSquare] == 0))
                        h2[1] = new CmoConstraint(index, q, 1);
                }
            }
        }
        // Constraints for slots 5 and 7 are only gathered while group 2 is open.
        if ((c1 & 2) != 0) {
            if (h.pieceInfo.kinds[rightRef2] == 4 && h.pieceInfo.sides[rightRef2] == index)
                h2[5] = new CmoConstraint(index, rightRef2, 5);

            if (h.pieceInfo.kinds[slotC] == 5 && h.pieceInfo.sides[slotC] == index)
                h2[7] = new CmoConstraint(index, slotC, 7);
        }

        this.slots = h2;
    }

    /** Returns the assembled candidate set. */
    public final Mboa build() {
        // Passes the slot-link bitmask array, not the open-group mask, together with the
        // candidates, constraints and route cells stored by the constructor.
        return new Mboa(index, flags, candidates, slots, grid);
    }

    /**
     * Collects a span operation when the target lies on the slot-1 route or equals the other square.
     *
     * @param from       owner
     * @param to         first target
     * @param other      second target
     * @param components filtering flags
     * @param list       receives the operations
     */
    private void collectAligned(int from, int to, int other, int components,
                                 List list) {
        // Accepts directly when the partner stands on its own square (to equals other); a routed
        // square also needs triples[centerIndex][to][limitNorm].
        assert Layout.homeRank[index] == Squares.rank[from];
        if (to == other || ThreatPatterns.triples[centerIndex][to][limitNorm]) {
            collectSpan(from, to, other, components, list);
        }
    }

    /**
     * Collects a span operation from owner to two swappable squares.
     *
     * @param from       owner
     * @param to         first swap square
     * @param other      second swap square
     * @param components filtering flags
     * @param list       receives the operations
     */
    private void collectSpan(int from, int to, int other, int components,
                              List list) {
        assert Layout.homeRank[index] == Squares.rank[from];
        assert Layout.homeRank[index] == Squares.rank[to];

        // Only when from is at or below to: bit 1 if the limitNorm pivot passes isClear, bit 2 for
        // limitLow. The partner goes in slot 1 at square other. E.g. both checks passing gives
        // mask 3, which addCandidate then ands with the open groups.
        int h = 0;
        if (from <= to) {
            if (isClear(limitNorm, from, centerIndex, to))
                h |= 1;
            if (isClear(limitLow, from, centerIndex, to))
                h |= 2;
        }

        if (h != 0) addCandidate(from, 0, other, 1, h, components, list);
    }

    /**
     * Collects the operations of the owner paired with a slot-2 or slot-3 piece.
     */
    private void collectPair(int from, int to, int other, int slot, int components, List list) {
        assert Layout.homeRank[index] == Squares.rank[from];
        assert Layout.homeRank[index] == Squares.rank[to];
        // moved marks that to is a routed square rather than the partner's own square.
        boolean moved = to != other;
        // Owner and target square coincide: each group also needs the triples pattern for its
        // reference square and pivot.
        if (from == to) {
            if (slot == 2) {
                int mask = 0;
                if (ThreatPatterns.triples[leftRef][to][limitNorm] && isClear(limitNorm, from, leftRef, to)) {
                    mask = 1;
                }
                if (ThreatPatterns.triples[leftRef][to][limitLow] && isClear(limitLow, from, leftRef, to)) {
                    mask |= 2;
                }
                if (ThreatPatterns.triples[rightRef][to][limitHigh] && isClear(limitHigh, from, rightRef, to)) {
                    mask |= 4;
                }
                if (mask != 0) {
                    addCandidate(from, 0, other, 2, mask, components, list);
                }
                return;
            }
            // Slot 3 with equal squares: groups 1 and 4 use rightRef3, group 2 uses rightRef2.
            int mask = 0;
            if (ThreatPatterns.triples[rightRef3][to][limitNorm] && isClear(limitNorm, from, rightRef3, to)) {
                mask = 1;
            }
            if (ThreatPatterns.triples[rightRef3][to][limitHigh] && isClear(limitHigh, from, rightRef3, to)) {
                mask |= 4;
            }
            if (ThreatPatterns.triples[rightRef2][to][limitLow] && isClear(limitLow, from, rightRef2, to)) {
                mask |= 2;
            }
            if (mask != 0) {
                addCandidate(from, 0, other, 3, mask, components, list);
            }
            return;
        }
        // Owner below target: slot 2 can give bits 1 and 2, slot 3 only bit 2 through rightRef2.
        if (from < to) {
            if (slot == 2) {
                int mask = (isClear(limitNorm, from, leftRef, to) ? 1 : 0) | (isClear(limitLow, from, leftRef, to) ? 2 : 0);
                // A routed target also needs the leftRef pattern with limitNorm.
                if (mask != 0 && (!moved || ThreatPatterns.triples[leftRef][to][limitNorm])) {
                    addCandidate(from, 0, other, 2, mask, components, list);
                }
                return;
            }
            // For slot 3 a routed target must also lie above rightRef2.
            if (isClear(limitLow, from, rightRef2, to) && (!moved || to > rightRef2)) {
                addCandidate(from, 0, other, 3, 2, components, list);
            }
        } else {
            // Owner above target mirrors the case: slot 3 can give bits 1 and 4 through rightRef3,
            // slot 2 only bit 4 through rightRef, with a routed target below rightRef.
            if (slot == 3) {
                int mask = (isClear(limitNorm, from, rightRef3, to) ? 1 : 0) | (isClear(limitHigh, from, rightRef3, to) ? 4 : 0);
                if (mask != 0 && (!moved || ThreatPatterns.triples[rightRef3][to][limitNorm])) {
                    addCandidate(from, 0, other, 3, mask, components, list);
                }
                return;
            }
            if (isClear(limitHigh, from, rightRef, to) && (!moved || to < rightRef)) {
                addCandidate(from, 0, other, 2, 4, components, list);
            }
        }
    }

    /**
     * Collects the operations of a slot-1 piece with a slot-2 or slot-3 piece.
     */
    private void collectLinked(int from, int to, int other, int slot, int components, List list) {
        assert Layout.homeRank[index] == Squares.rank[from];
        assert Layout.homeRank[index] == Squares.rank[to];
        // Routed target: slot 2 needs to at or above both centerIndex and from, slot 3 at or below
        // both; the kind-3 piece becomes the owner and the kind-2 piece slot 1 with mask 3.
        if (to != other) {
            if (slot == 2 && to >= centerIndex && to >= from || slot == 3 && to <= centerIndex && to <= from) {
                addCandidate(other, slot, from, 1, 3, components, list);
            }
        } else {
            // On its own square the direction check is left to collectOpposed, again with the
            // kind-3 piece as owner.
            collectOpposed(other, slot, from, components, list);
        }
    }

    /**
     * Collects the operations of a slot-2 or slot-3 piece with a slot-1 piece.
     */
    private void collectCross(int from, int to, int other, int components, List list) {
        assert Layout.homeRank[index] == Squares.rank[from];
        assert Layout.homeRank[index] == Squares.rank[to];
        // Routed target: the end square decides the slot and mask, leftRef giving slot 2 with mask
        // 3 and rightRef3 slot 3 with mask 7; other ends need zone 5 or more and a square at or
        // above from.
        if (to != other) {
            if (to == leftRef) {
                addCandidate(from, 2, other, 1, 3, components, list);
                return;
            }
            if (to == rightRef3) {
                addCandidate(from, 3, other, 1, 7, components, list);
                return;
            }
            if (Squares.zones[to] >= 5 && to >= from) {
                addCandidate(from, 3, other, 1, 2, components, list);
            }
        } else {
            // Unrouted: both slots are tried, but collectOpposed accepts slot 3 only when from is
            // below to and slot 2 only otherwise, so at most one is added.
            collectOpposed(from, 2, other, components, list);
            collectOpposed(from, 3, other, components, list);
        }
    }

    /**
     * Collects the operations of a piece in the given slot with a piece on its start square.
     */
    private void collectBounded(int from, int slot, int target, int components, List list) {
        assert Layout.homeRank[index] == Squares.rank[from];
        // The partner stands on its start square and takes its slot from knightTable; from serves
        // as both route square and piece square.
        collectAnchored(target, StartPosition.START.knightTable[target], from, from, slot, components, list);
    }

    private void collectCrossBounded(int square, int kind, int to, int other, int components, List list) {
        // Same check as collectReverse with every argument passed through unchanged.
        collectReverse(square, kind, to, other, components, list);
    }

    private void collectBoundedSpan(int square, int kind, int to, int other, int slot, int components, List list) {
        assert StartPosition.START.kindOf[square] == kind;
        // The start-square piece is the anchor and its knightTable entry gives its slot; to and
        // other come from the kind-3 partner.
        collectAnchored(square, StartPosition.START.knightTable[square], to, other, slot, components, list);
    }

    /**
     * Collects the operations of the owner with a piece still on its start square.
     */
    private void collectNearby(int from, int square, int kind, int components, List list) {
        assert Squares.rank[from] == Layout.homeRank[index];
        assert StartPosition.START.kindOf[square] == kind;
        // Zone below 3 needs the owner below the square, zone above 3 the owner above it; zone 3
        // never yields a mask, so no operation is added there.
        int mask = 0;
        if (Squares.zones[square] < 3 && from < square) {
            if (isClear(limitNorm, from, square, square)) {
                mask = 1;
            }
            if (isClear(limitLow, from, square, square)) {
                mask |= 2;
            }
        } else if (Squares.zones[square] > 3 && from > square) {
            if (isClear(limitNorm, from, square, square)) {
                mask = 1;
            }
            if (isClear(limitHigh, from, square, square)) {
                mask |= 4;
            }
        }
        if (mask != 0) {
            // The start-square piece takes its slot from knightTable, so the group-4 or group-2
            // bits always belong to its side of the board.
            addCandidate(from, 0, square, StartPosition.START.knightTable[square], mask, components, list);
        }
    }

    private void collectReverse(int square, int kind, int to, int other, int components, List list) {
        assert Layout.homeRank[index] == Squares.rank[to];
        assert StartPosition.START.kindOf[square] == kind && (kind == 5 || kind == 4);
        // Accept when the home-rank square lies on the matching side: zones below 3 need to at or
        // below square, zones above 3 need to at or above it, and zone 3 never passes. Mask 7 lets
        // addCandidate keep every open group.
        if (Squares.zones[square] < 3 && to <= square || Squares.zones[square] > 3 && to >= square) {
            addCandidate(other, 1, square, StartPosition.START.knightTable[square], 7, components, list);
        }
    }

    /**
     * Collects the operation of a piece on its start square with a slot-2 or slot-3 piece.
     */
    private void collectAnchored(int square, int squareSlot, int to, int other, int slot, int components, List list) {
        assert Squares.rank[square] == Layout.homeRank[index];
        assert Squares.rank[to] == Layout.homeRank[index];
        // Slot 2 needs to at or above the anchor and no flag on the span to leftRef; the mask
        // keeps group 4 only for anchor zones above 3.
        if (slot == 2) {
            if (to >= square && !hasFlagBetween(to, leftRef)) {
                addCandidate(other, 2, square, squareSlot, Squares.zones[square] > 3 ? 7 : 3, components, list);
            }
        } else {
            // Slot 3 needs to at or below the anchor and no flag on the span to rightRef3; the
            // mask keeps group 2 only for anchor zones below 5.
            assert slot == 3;
            if (to <= square && !hasFlagBetween(to, rightRef3)) {
                addCandidate(other, 3, square, squareSlot, Squares.zones[square] < 5 ? 7 : 5, components, list);
            }
        }
    }

    private void collectOpposed(int from, int slot, int to, int components, List list) {
        assert Layout.homeRank[index] == Squares.rank[from];
        assert Layout.homeRank[index] == Squares.rank[to];
        // Owner below partner only allows slot 3 and owner at or above only slot 2, each gated on
        // the span to its reference square being unflagged.
        if (from < to) {
            if (3 == slot && !hasFlagBetween(from, rightRef3)) {
                addCandidate(from, 3, to, 1, 7, components, list);
            }
        } else if (2 == slot && !hasFlagBetween(from, leftRef)) {
            addCandidate(from, 2, to, 1, Squares.zones[to] > 3 ? 7 : 3, components, list);
        }
    }

    /**
     * Tries to add one operation between two concrete pieces.
     *
     * @param owner       square of the first piece
     * @param ownerSlot   slot of the first piece
     * @param target      square of the second piece
     * @param targetSlot  slot of the second piece
     * @param mask        groups the pair allows
     * @param components  groups that are open
     * @param list        target list
     */
    private void addCandidate(int owner, int ownerSlot, int target,
                               int targetSlot, int mask, int components, List list) {
        // The pair keeps only groups that are also open. E.g. mask 3 with open groups 5 leaves 1;
        // mask 2 with open groups 5 returns without adding.
        int flags = mask & components;
        if (flags == 0) return;

        boolean opposite = Squares.rank[target] != Layout.homeRank[index];
        boolean ownerOpposite = Squares.rank[owner] != Layout.homeRank[index];

        int ownerStart = StartPosition.START.squareTable[index][ownerSlot];
        int targetStart = StartPosition.START.squareTable[index][targetSlot];

        // Each path is only checked when the pieces it involves stand on the side's own color;
        // cross-color pieces were already routed through the grid cells.
        if (!opposite && !ownerOpposite && hasFlagBetween(owner, target)) return;
        // The owner's own start-to-square span is only checked for a home-rank owner, and the
        // target's below likewise.
        if (!ownerOpposite && hasFlagBetween(ownerStart, owner)) return;
        if (!opposite && hasFlagBetween(targetStart, target)) return;

        // Link both slots symmetrically, e.g. slots 0 and 2 set bit 4 in flags[0] and bit 1 in
        // flags[2]; repeated pairs leave the bits unchanged.
        this.flags[ownerSlot] |= 1 << targetSlot;
        this.flags[targetSlot] |= 1 << ownerSlot;

        // Costs are computed for the filtered groups only, so entries for dropped groups stay 0.
        int[] edgeA = computeCosts(ownerSlot, ownerStart, owner, flags);
        int[] edgeB = computeCosts(targetSlot, targetStart, target, flags);

        list.add(new Operation(index, owner, ownerSlot, edgeA, target, targetSlot, edgeB, flags));
    }

    private int[] computeCosts(int piece, int square, int target, int patternLen) {
        // Indices 0 and 3 stay 0; entries 1, 2 and 4 are filled only when their group bit is set
        // in patternLen.
        int[] hArr = new int[5];
        // The analyzer is chosen by the slot's entry in Symbol.lengthsA; piece here is a slot
        // number, square the start square and target the current square.
        PieceAttacks dm = table.analyzers[Symbol.lengthsA[piece]];
        if ((patternLen & 1) != 0) hArr[1] = dm.distance[square][target];
        // Group 2 measures from the bitsTable square for slots 3 and 0, otherwise from the start
        // square; group 4 does the same for slots 2 and 0.
        if ((patternLen & 2) != 0)
            hArr[2] = dm.distance[(piece == 3 || piece == 0 ? Symbol.bitsTable[index][piece][2] : square)][target];
        if ((patternLen & 4) != 0)
            hArr[4] = dm.distance[(piece == 2 || piece == 0 ? Symbol.bitsTable[index][piece][4] : square)][target];
        return hArr;

    }

    /**
     * Checks the zones that lie inside both ranges; each of them must have its member square flagged.
     */
    private boolean isClear(int pivot, int square, int from, int to) {
        // Zones are compared instead of squares; the square/pivot pair sets an exclusive range and
        // the from/to pair an inclusive one.
        int zF = Squares.zones[from];
        int zT = Squares.zones[to];
        int aval = Squares.zones[square];
        int cval = Squares.zones[pivot];
        int c1 = Math.min(aval, cval);
        int c2 = Math.max(aval, cval);
        int spi1 = Math.min(zF, zT);
        int spi2 = Math.max(zF, zT);

        // Only zones 1 to 6 are tested. E.g. square zone 1, pivot zone 5, from zone 2 and to zone
        // 6 check zones 2, 3 and 4, and any of their member squares left unflagged makes the
        // result false.
        for (int i = 1; i <= 6; i++) {
            if (c1 < i && i < c2 && spi1 <= i && i <= spi2 && !flagged[Squares.setMembers[Layout.pieceSets[index]][i]])
                return false;
        }
        return true;
    }

    /**
     * Steps by 8 from the lower to the higher square and reports whether a flagged square is hit.
     */
    private boolean hasFlagBetween(int from, int to) {
        // Order of the arguments does not matter; both ends are normalised first.
        int start = Math.min(from, to);
        int end = Math.max(from, to);
        // Example: 19 and 3 visit 3, 11 and 19; squares less than 8 apart, like 2 and 5, check
        // only 2, and equal squares check that one square.
        for (int i = start; i <= end; i += 8) {
            if (this.flagged[i]) return true;
        }
        return false;
    }

    /**
     * Fills the cells of a piece that still stands on its start square.
     *
     * @param cells  route cells
     * @param square square of the piece
     * @param kind   kind of the piece
     */
    private void fillCell(FeaturePoint[][][] cells, int square, int kind) {
        // Pieces not on a matching start square get no cells, leaving null routes that the pair
        // loop skips; a match stores one point with the square as both ends in groups 1, 2 and 4.
        if (StartPosition.START.kindOf[square] == kind) {
            int f = StartPosition.START.knightTable[square];
            FeaturePoint p;
            cells[1][f][square] = (p = FeaturePoint.create(index, f, square, square));
            cells[2][f][square] = p;
            cells[4][f][square] = p;
        }
    }


}
