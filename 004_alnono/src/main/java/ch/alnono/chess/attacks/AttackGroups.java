/*
 * Builds, for one square of a Result, the combinations of target values that fit a cost budget,
 * then finds which positions agree across all combinations and turns the agreeing ones into Move
 * objects. The constructor does all the work in a fixed order: slack, candidate patterns trimmed
 * to the slack, enumeration through SearchUtils.enumerate, per-position flags, the mask of agreed
 * values, and finally the from/to pairs and the moves. Fields are not changed after construction;
 * isCovered reads the stored pairs and getMoves returns the list built from them.
 */
package ch.alnono.chess.attacks;

import ch.alnono.chess.moves.Move;
import ch.alnono.commons.RowMap;
import ch.alnono.commons.result.Result;
import ch.alnono.commons.code.DirectionTable;
import ch.alnono.commons.code.PathTable;
import ch.alnono.commons.code.PatternTable;
import ch.alnono.commons.code.SymbolInfo;
import ch.alnono.commons.geometry.Tables;
import ch.alnono.commons.lines.LineTables;
import ch.alnono.commons.collections.IntArrays;
import ch.alnono.commons.collections.IntStack;
import ch.alnono.commons.bitset.SearchUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AttackGroups {

    /**
     * One entry per pattern position: 7 at the start, bit 2 cleared when some pattern differs from
     * patterns[0] there, and 0 when some pattern lacks patterns[0]'s value at that position
     * anywhere.
     */
    private final int[] flags;
    public final int[][] patterns;
    private final int[] squares;
    private final int slack;
    /**
     * Bit v is set for each value v that patterns[0] holds at a position whose flag keeps bit 2,
     * so it is a value shared by every pattern at that position; 0 when there are no patterns.
     */
    public final int mask;
    /**
     * fromSquares[i] and toSquares[i] form one pair, and pairs whose two squares are equal are
     * kept too; those count for isCovered but get no Move.
     */
    private int[] fromSquares;
    private int[] toSquares;
    private List moves;

    public AttackGroups(Result result, int square, int index) {
        int row = RowMap.rows[square];
        // Budget left for this row: with systematic 9 and index 2 it is 16 - 9 - 2 = 5. It can be
        // zero or negative, and then any positive cost exceeds it.
        slack = 16 - result.deal.systematic[row] - index;
        squares = result.deal.fixedIndices[square][6];

        int[][] found;
        if (squares.length == 0) {
            found = IntArrays.EMPTY_INT_2D;
        } else {
            List patternList = new ArrayList(squares.length);
            List costList = new ArrayList(squares.length);
            Map positions = new HashMap(squares.length);
            for (int i = 0; i < squares.length; i++) {
                int target = squares[i];
                int[] pattern = PatternTable.patterns[square][target];
                int[] costs = PatternTable.costs[square][target];
                boolean overBudget = false;
                // Trimming is considered only for a slack below 5; with a larger slack every
                // pattern is kept whole, whatever its costs.
                if (slack < 5) {
                    for (int j = 0; j < costs.length; j++) {
                        if (costs[j] > slack) {
                            overBudget = true;
                            break;
                        }
                    }
                }
                if (overBudget) {
                    // keep only the entries that fit into the remaining slack
                    IntStack keptPattern = new IntStack(pattern.length);
                    IntStack keptCosts = new IntStack(pattern.length);
                    for (int j = 0; j < pattern.length; j++) {
                        int cost = costs[j];
                        if (cost <= slack) {
                            keptPattern.push(pattern[j]);
                            keptCosts.push(cost);
                        }
                    }
                    int[] reduced = keptPattern.toArray();
                    // The map is keyed by the array object itself, because Java arrays use
                    // identity for equals and hashCode, so the later lookup finds the right index
                    // even when two arrays hold equal contents.
                    positions.put(reduced, i);
                    patternList.add(reduced);
                    costList.add(keptCosts.toArray());
                } else {
                    positions.put(pattern, i);
                    patternList.add(pattern);
                    costList.add(costs);
                }
            }
            // Both lists are sorted by array length only; Collections.sort is stable, so arrays of
            // equal length keep their input order.
            Collections.sort(patternList, new PatternOrder(this));
            Collections.sort(costList, new FlagsOrder(this));
            // original position of each sorted pattern
            int[] order = new int[patternList.size()];
            for (int i = 0; i < patternList.size(); i++) {
                // Recovers, for each sorted slot, the index in squares that the pattern came from,
                // using the identity-keyed map.
                order[i] = (Integer) positions.get(patternList.get(i));
            }
            boolean[] used = new boolean[16];
            int[] current = new int[squares.length];
            List combinations = new ArrayList(16);
            SearchUtils.enumerate(patternList, costList, slack, 0, used, current, 0, combinations);
            found = new int[combinations.size()][];
            for (int i = 0; i < combinations.size(); i++) {
                int[] combination = (int[]) combinations.get(i);
                int[] mapped = new int[combination.length];
                for (int j = 0; j < combination.length; j++) {
                    // Undoes the sort: the value chosen for sorted slot j is stored at the
                    // original index order[j], so found[i][k] refers to squares[k].
                    mapped[order[j]] = combination[j];
                }
                found[i] = mapped;
            }
        }
        patterns = found;

        int[] computedFlags;
        if (patterns.length == 0) {
            computedFlags = IntArrays.EMPTY_INTS;
        } else {
            // start with all flag bits set and clear them where the patterns differ from the first one
            computedFlags = new int[patterns[0].length];
            Arrays.fill(computedFlags, 7);
            int[] first = patterns[0];
            for (int p = 0; p < patterns.length; p++) {
                int[] pattern = patterns[p];
                for (int i = 0; i < pattern.length; i++) {
                    // first != pattern compares references, so patterns[0] itself is skipped, and
                    // a position already at 0 is not examined again.
                    if (computedFlags[i] != 0 && first != pattern) {
                        int value = first[i];
                        // Example: with first {3,5} and another pattern {5,3}, position 0 differs,
                        // so bit 2 is cleared and the entry becomes 5; because 3 occurs elsewhere
                        // in the other pattern, the entry stays 5 and does not drop to 0.
                        if (pattern[i] != value) {
                            computedFlags[i] &= ~2;
                            boolean present = false;
                            for (int j = 0; j < pattern.length; j++) {
                                if (pattern[j] == value) {
                                    present = true;
                                    break;
                                }
                            }
                            if (!present) {
                                computedFlags[i] = 0;
                            }
                        }
                    }
                }
            }
        }
        flags = computedFlags;

        int _mask = 0;
        if (patterns.length > 0) {
            int[] pattern = patterns[0];
            for (int i = 0; i < flags.length; i++) {
                // bit 2: same value in every pattern
                if ((flags[i] & 2) != 0) {
                    // Example: if patterns[0][i] is 4, the mask gains 1 << 4 = 16.
                    _mask |= 1 << pattern[i];
                }
            }
        }
        mask = _mask;

        int immFrom = square;
        IntStack fromList = new IntStack(64);
        IntStack toList = new IntStack(64);
        IntStack toSqList = new IntStack(64);
        for (int i = 0; i < flags.length; i++) {
            if ((flags[i] & 2) != 0) {
                int fromSquare = squares[i];
                int toSq = patterns[0][i];
                // info.code is the square looked up from the current square and the agreed value;
                // it becomes the pair's from-square, and squares[i] becomes its to-square.
                SymbolInfo info = DirectionTable.entries[immFrom][toSq];
                // The pair is kept when both squares share a file and are one rank apart, or share
                // a file while the slack is at most 1, or when the path table holds exactly one
                // entry between them; otherwise the position is dropped.
                if ((Tables.files[info.code] == Tables.files[fromSquare]) &&
                        (Math.abs(Tables.ranks[info.code] - Tables.ranks[fromSquare]) == 1 || slack <= 1)) {
                    fromList.push(info.code);
                    toList.push(fromSquare);
                    toSqList.push(toSq);
                } else if (PathTable.paths[info.code][fromSquare].length == 1) {
                    fromList.push(info.code);
                    toList.push(fromSquare);
                    toSqList.push(toSq);
                }
            }
        }

        fromSquares = fromList.toArray();
        toSquares = toList.toArray();
        this.moves = new ArrayList(toSquares.length);
        for (int i = 0; i < fromSquares.length; i++) {
            // Move.of receives the current square as piece and the agreed value as variant.
            if (fromSquares[i] != toSquares[i]) {
                this.moves.add(Move.of(immFrom, toSqList.get(i), fromSquares[i], toSquares[i]));
            }
        }
    }

    public final int getSlack() {
        return slack;
    }

    public final int[] getSquares() {
        return squares;
    }

    /**
     * Returns true at the first stored pair, same-square pairs included, that LineTables.blocking
     * marks for this king square and second square; returns false when there are no pairs.
     */
    public final boolean isCovered(int kingPos, int enSq) {
        for (int i = 0; i < fromSquares.length; i++) {
            int from = fromSquares[i];
            int to = toSquares[i];
            if (LineTables.blocking[kingPos][enSq][from][to]) {
                return true;
            }
        }
        return false;
    }

    public final List getMoves() {
        return moves;
    }
}
