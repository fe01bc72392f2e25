package ch.alnono.b.a.b.search2;

import ch.alnono.chess.board.model.graph.Graph;
import ch.alnono.commons.bitboards.BetweenMasks;
import ch.alnono.commons.board.BoardTables;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.pawns.forbidden.ForbiddenPawnSet;
import ch.alnono.pss.state.Cell;
import ch.alnono.pss.state.PssState;
import ch.alnono.solver.StrategyState;

/**
 * Deduces, per side, the squares and detours forced on the officers that stay on the back rank
 * when the side has few free moves left (trellis/Solver; 003 BaselineCollisionScanner). propagate
 * collects the officers that never move and those making one move along the back rank;
 * deduce adds the forced squares and detours to a ForbiddenPawnSet.
 */
public final class Propagator {

    /** Officer slots in the order of their start files a to h. */
    private static final int[] SLOT_BY_FILE = {2, 6, 4, 1, 0, 5, 7, 3};

    /** The strategy read; set before propagate. */
    public Graph table;
    private final StrategyState board;
    private final int[] segmentCount = new int[2];
    private final int[][] segmentSlots = new int[2][8];
    private final long[] occupiedMask = new long[2];
    private final int[] minIndex = new int[2];
    private final int[] maxIndex = new int[2];
    private final long[][] pairMasks = new long[2][4];
    private final int[][] pairSlots = new int[2][4];
    private final int[] pairCount = new int[2];
    /** Smallest budget handled so far per side; MAX_VALUE means none yet. */
    private final int[] bestLimit = new int[2];

    public Propagator(StrategyState board) {
        this.board = board;
        bestLimit[0] = Integer.MAX_VALUE;
        bestLimit[1] = Integer.MAX_VALUE;
    }

    /** Collects, per side, the uncaptured officers staying on their square and the one-move ones. */
    public final void propagate() {
        for (int side = 0; side <= 1; side++) {
            bestLimit[side] = Integer.MAX_VALUE;
            segmentCount[side] = -1;
            occupiedMask[side] = 0L;
            minIndex[side] = Integer.MAX_VALUE;
            maxIndex[side] = -1;
            pairCount[side] = 0;
            for (int i = 0; i < 4; i++) {
                pairMasks[side][i] = 0L;
                pairSlots[side][i] = -3;
            }
        }
        for (int side = 0; side <= 1; side++) {
            for (int i = 0; i < 8; i++) {
                int slot = SLOT_BY_FILE[i];
                Cell cell = table.getCell(side, slot);
                int square = ((PssState) cell.first().value).sequence;
                // only uncaptured men whose start square is not one of the fixed squares
                if (cell.partner() == -1 && (board.mask & 1L << square) == 0L) {
                    if (cell.first() == cell.last()) {
                        // never leaves its square
                        segmentSlots[side][++segmentCount[side]] = square;
                        occupiedMask[side] |= 1L << square;
                    } else {
                        int other = ((PssState) cell.last().value).sequence;
                        // one move of one step, ending on the home rank
                        if (cell.first().next() == cell.last() && BoardTables.rankOf[other] == (side == 0 ? 0 : 7)
                                && ((PssState) cell.first().value).history.count == 1 && pairCount[side] < 4) {
                            minIndex[side] = Math.min(minIndex[side], Math.min(square, other));
                            maxIndex[side] = Math.max(maxIndex[side], Math.max(square, other));
                            int pair = pairCount[side]++;
                            pairMasks[side][pair] = 1L << square | BetweenMasks.betweenMasks[square][other] | 1L << other;
                            pairSlots[side][pair] = slot;
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds what a budget of limit free moves forces on the side: with 0 or 1 every unmoved free
     * officer's square is forbidden; with more, the detours between the unmoved officers and the
     * one-move officers that the budget allows. Runs only for a budget below the last one handled.
     */
    public final void deduce(int side, int limit, ForbiddenPawnSet moves) {
        if (bestLimit[side] != Integer.MAX_VALUE && bestLimit[side] <= limit) {
            return;
        }
        if (limit <= 1) {
            for (int slot = 0; slot <= 7; slot++) {
                if ((board.indices[side] & 1 << slot) == 0) {
                    Cell cell = table.getCell(side, slot);
                    if (cell.partner() == -1 && cell.first() == cell.last()) {
                        moves.forbiddenSquares.bits |= 1L << ((PssState) cell.first().value).sequence;
                    }
                }
            }
        } else {
            int top = segmentCount[side];
            if (limit < 2 * (top + 1)) {
                // joins slots half apart, half being the moves a detour of two squares allows
                int half = limit / 2;
                for (int slot = 0; slot < 8 && slot + half <= top; slot++) {
                    addDetourPair(side, moves, segmentSlots[side][slot], segmentSlots[side][slot + half], half <= 1 ? 1 : 0);
                }
            }
            int pairTotal = pairCount[side];
            if (pairTotal > 0 && limit % 2 == 0 && limit < 1 + 2 * (top + 1)) {
                int target = limit / 2;
                for (int p = 0; p < pairTotal; p++) {
                    int count = Long.bitCount(pairMasks[side][p] & occupiedMask[side]);
                    int slot = pairSlots[side][p];
                    Cell cell = table.getCell(side, slot);
                    int startSquare = ((PssState) cell.first().value).sequence;
                    int endSquare = ((PssState) cell.last().value).sequence;
                    int low = Math.min(startSquare, endSquare);
                    int high = Math.max(startSquare, endSquare);
                    if (count == target) {
                        moves.addNewPawn(side, slot, startSquare, endSquare, 544, 0, -1, 0L, Symbol.lengthsA[slot]);
                    } else if (count < target) {
                        int spare = target - count - 1;
                        int upperSquare = -1;
                        int upper;
                        // first unmoved square above the pair
                        for (upper = 0; upper < 8 && upper <= top; upper++) {
                            int candidate = segmentSlots[side][upper];
                            if (candidate > low && candidate > high) {
                                upperSquare = candidate;
                                break;
                            }
                        }
                        if (upperSquare != -1) {
                            if (spare == 0) {
                                addDetourPair(side, moves, low, upperSquare, 0);
                            } else if (upper + spare <= top) {
                                addDetourPair(side, moves, low, segmentSlots[side][upper + spare], 0);
                            }
                        }
                        int lowerSquare = -1;
                        int lower;
                        // last unmoved square below the pair
                        for (lower = top; lower >= 0; lower--) {
                            int candidate = segmentSlots[side][lower];
                            if (candidate < low) {
                                lowerSquare = candidate;
                                break;
                            }
                        }
                        if (lowerSquare != -1) {
                            if (spare == 0) {
                                addDetourPair(side, moves, lowerSquare, high, 0);
                            } else if (lower - spare >= 0) {
                                addDetourPair(side, moves, high, segmentSlots[side][lower - spare], 0);
                            }
                        }
                    }
                }
            }
        }
        bestLimit[side] = limit;
    }

    /** The detour in both directions, without a piece (flags 8 and 512). */
    private static void addDetourPair(int side, ForbiddenPawnSet moves, int square1, int square2, int flags) {
        moves.addNewPawn(side, -1, square1, square2, flags | 8 | 512, 0, -1, 0L, 0);
        moves.addNewPawn(side, -1, square2, square1, flags | 8 | 512, 0, -1, 0L, 0);
    }
}
