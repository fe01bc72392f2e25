/*
 * Reads the board graph for both sides and turns a move budget into entries of a ForbiddenPawnSet.
 * reset() collects each side's free single-square segments and its two-node pairs whose last
 * square is on the home rank. collectSolutions then either forbids squares or adds detour pawns
 * between those squares. The public board field must be set before reset, and reset must run
 * before collectSolutions, because every per-side array is filled by reset and only read later.
 * bestLimit lets repeated calls for one side do work only when the limit drops below the last one
 * handled.
 */
package ch.alnono.baseline.collision.search;

import ch.alnono.commons.board.Layout;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.chesstables.SlidingPaths;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.pawns.forbidden.ForbiddenPawnSet;
import ch.alnono.solver.StrategyState;
import ch.alnono.chess.board.model.graph.Graph;
import ch.alnono.pss.state.Cell;
import ch.alnono.pss.state.PssState;

public final class BaselineCollisionScanner {

    /**
     * Fixed order in which reset visits man indices, which sets the order of squares in
     * segmentSlots that the upward and downward scans in collectSolutions walk.
     */
    private static int[] manOrder = {2, 6, 4, 1, 0, 5, 7, 3};
    public Graph board;
    private final StrategyState occupancy;
    /**
     * Index of the last filled segmentSlots entry per side, so -1 means no segments and top + 1 is
     * the segment count.
     */
    private final int[] segmentCount = new int[2];
    private final int[][] segmentSlots = new int[2][8];
    /**
     * One bit per recorded segment square, used to count how many segments lie on a pair's span.
     */
    private final long[] occupiedMask = new long[2];
    private final int[] minIndex;
    private final int[] maxIndex;
    /**
     * Up to four spans per side, each made of both end squares plus the SlidingPaths ray between
     * them.
     */
    private final long[][] pairMasks;
    /**
     * reset fills every slot with -3; only entries below pairCount are read.
     */
    private final int[][] pairSwitchbackIndices;
    private final int[] pairCount;
    /**
     * Smallest limit handled per side since reset; MAX_VALUE means none yet.
     */
    private final int[] bestLimit = new int[2];

    /**
     * Counts, masks and sentinels only take the values the scans rely on after reset runs.
     */
    public BaselineCollisionScanner(StrategyState occupancy) {
        this.occupancy = occupancy;
        bestLimit[0] = Integer.MAX_VALUE;
        bestLimit[1] = Integer.MAX_VALUE;
        minIndex = new int[2];
        maxIndex = new int[2];
        pairCount = new int[2];
        pairMasks = new long[2][4];
        pairSwitchbackIndices = new int[2][4];
    }

    public void reset() {
        bestLimit[0] = Integer.MAX_VALUE;
        bestLimit[1] = Integer.MAX_VALUE;
        segmentCount[0] = -1;
        occupiedMask[0] = 0L;
        occupiedMask[1] = 0L;
        segmentCount[1] = -1;
        minIndex[0] = Integer.MAX_VALUE;
        minIndex[1] = Integer.MAX_VALUE;
        maxIndex[0] = -1;
        maxIndex[1] = -1;
        pairCount[0] = 0;
        pairCount[1] = 0;
        for(int index = 0; index < 4; index++) {
            pairMasks[0][index] = 0L;
            pairMasks[1][index] = 0L;
            pairSwitchbackIndices[0][index] = -3;
            pairSwitchbackIndices[1][index] = -3;
        }

        for(int side = 0; side <= 1; side++) {
            for(int slot = 0; slot < 8; slot++) {
                int manIndex = manOrder[slot];
                Cell state = board.getCell(side, manIndex);
                int square = ((PssState)state.first().value).sequence;
                // A man qualifies only if partner() is -1 and its first square is outside
                // occupancy.mask.
                if (state.partner() == -1 && (occupancy.mask & (1L << square)) == 0L) {
                    // A cell whose first and last node are the same is a single-square segment.
                    if (state.first() == state.last()) {
                        ++segmentCount[side];
                        segmentSlots[side][segmentCount[side]] = square;
                        occupiedMask[side] = occupiedMask[side] | (1L << square);
                    } else {
                        int other = ((PssState)state.last().value).sequence;
                        // A pair needs exactly two nodes, a last square on the side's home rank,
                        // and a first state whose history.lastMove is 1.
                        if (state.first().next() == state.last() && Squares.rankOf[other] == Layout.homeRank[side] && ((PssState)state.first().value).history.lastMove == 1) {
                            if (minIndex[side] > square) {
                                minIndex[side] = square;
                            }

                            if (minIndex[side] > other) {
                                minIndex[side] = other;
                            }

                            if (maxIndex[side] < square) {
                                maxIndex[side] = square;
                            }

                            if (maxIndex[side] < other) {
                                maxIndex[side] = other;
                            }

                            // pairCount is read before it is incremented, so pairs fill from index
                            // 0.
                            int pairIndex = pairCount[side];
                            ++pairCount[side];
                            pairMasks[side][pairIndex] = 1L << square | SlidingPaths.rayMasks[square][other] | 1L << other;
                            pairSwitchbackIndices[side][pairIndex] = state.index();
                        }
                    }
                }
            }
        }
    }

    public void collectSolutions(int side, int limit, ForbiddenPawnSet footprints) {
        // Example: once limit 4 is handled, a later call with 4 or 6 returns at once, while a call
        // with 2 proceeds.
        if (bestLimit[side] == Integer.MAX_VALUE || bestLimit[side] > limit) {
            // For limit 0 or 1, each single-square man with no partner whose bit is clear in
            // occupancy.indices has its square marked forbidden.
            if (limit <= 1) {
                for(int manIndex = 0; manIndex <= 7; ++manIndex) {
                    if ((occupancy.indices[side] & (1 << manIndex)) == 0) {
                        Cell state = board.getCell(side, manIndex);
                        if (state.partner() == -1 && state.first() == state.last()) {
                            int square = ((PssState)state.first().value).sequence;
                            ForbiddenPawnSet set = footprints;
                            footprints.forbiddenSquares.bits |= 1L << square;
                        }
                    }
                }
            } else {
                int top = segmentCount[side];
                // The double complement cancels, so the bound is 2 * (top + 1). For example, top 2
                // (three segments) allows limits up to 5.
                if (limit < ~(~(top + 1 << 1))) {
                    int half = limit / 2;
                    // Each slot is paired with the slot half positions later. For limit 4 and top
                    // 3, half is 2, giving slot pairs (0,2) and (1,3). The flag is 1 only when
                    // half <= 1, that is for limit 2 or 3.
                    for(int slot = 0; slot < 8 && slot + half <= top; ++slot) {
                        addDetourPair(side, footprints, segmentSlots[side][slot], segmentSlots[side][slot + half], (half <= 1) ? 1 : 0);
                    }
                }
                int pairTotal;
                // The pair branch needs at least one pair, an even limit, and a limit of at most 2
                // * (top + 1); for top 2 that means 2, 4 or 6.
                if ((pairTotal = pairCount[side]) > 0 && limit % 2 == 0 && limit < 1 + ~(~(top + 1 << 1))) {
                    int target = limit / 2;
                    for(int p = 0; p < pairTotal; ++p) {
                        long pairMask;
                        // Counts the recorded segment squares on the span, including its two end
                        // squares.
                        int bitCount = Long.bitCount((pairMask = pairMasks[side][p]) & occupiedMask[side]);
                        int switchbackIndex = pairSwitchbackIndices[side][p];
                        Cell state = board.getCell(side, switchbackIndex);
                        int startSquare = ((PssState)state.first().value).sequence;
                        int endSquare = ((PssState)state.last().value).sequence;
                        int low;
                        int high;
                        // Ordering the ends lets both scans compare against the span whichever way
                        // the man moved.
                        if (startSquare < endSquare) {
                            low = startSquare;
                            high = endSquare;
                        } else {
                            low = endSquare;
                            high = startSquare;
                        }
                        // When the count exactly meets the target, the switchback man itself is
                        // added as a pawn from its start square to its end square.
                        if (bitCount == target) {
                            footprints.addNewPawn(side, switchbackIndex, startSquare, endSquare, 544, 0, -1, 0L, Symbol.lengthsA[switchbackIndex]);
                        } else if (bitCount < target) {
                            // Spare counts the extra segments needed beyond the nearest one. For
                            // example, limit 8 gives target 4, and a bitCount of 2 gives spare 1.
                            int spare = target - bitCount - 1;
                            int upperSquare = -1;
                            int slot;
                            // first segment square above the pair
                            for(slot = 0; slot < 8 && slot <= top; slot++) {
                                int candidate;
                                if ((candidate = segmentSlots[side][slot]) > low && candidate > high) {
                                    upperSquare = candidate;
                                    break;
                                }
                            }
                            // With spare 0 the nearest square above is used; otherwise the slot
                            // spare positions further on is used, but only if it is within top.
                            if (upperSquare != -1) {
                                if (spare == 0) {
                                    addDetourPair(side, footprints, low, upperSquare, 0);
                                } else {
                                    int upperSlot;
                                    if ((upperSlot = slot + spare) <= top) {
                                        addDetourPair(side, footprints, low, segmentSlots[side][upperSlot], 0);
                                    }
                                }
                            }
                            int lowerSquare = -1;
                            int lowerSlot;
                            // last segment square below the pair
                            for(lowerSlot = top; lowerSlot >= 0; lowerSlot--) {
                                int candidate;
                                if ((candidate = segmentSlots[side][lowerSlot]) < low) {
                                    lowerSquare = candidate;
                                    break;
                                }
                            }
                            // With spare 0 the detour joins lowerSquare and high; otherwise it
                            // joins high with the slot spare positions below, provided that index
                            // is not negative.
                            if (lowerSquare != -1) {
                                if (spare == 0) {
                                    addDetourPair(side, footprints, lowerSquare, high, 0);
                                    continue;
                                }
                                int targetSlot;
                                if ((targetSlot = lowerSlot - spare) >= 0) {
                                    addDetourPair(side, footprints, high, segmentSlots[side][targetSlot], 0);
                                }
                            }
                        }
                    }
                }
            }
            // Recorded after the work is done, so later calls with an equal or larger limit for
            // this side are skipped.
            bestLimit[side] = limit;
        }
    }

    /**
     * Adds the detour in both directions with man index -1, ORing 8 and 512 into the given flags.
     */
    private static void addDetourPair(int side, ForbiddenPawnSet footprints, int square1, int square2, int flags) {
        footprints.addNewPawn(side, -1, square1, square2, flags | 8 | 512, 0, -1, 0L, 0);
        footprints.addNewPawn(side, -1, square2, square1, flags | 8 | 512, 0, -1, 0L, 0);
    }
}
