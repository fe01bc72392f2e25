/*
 * Wraps a move array and reads its positions 8 to 15 as one strategy. The constructor keeps the
 * caller's array as is and derives the list of positions that hold a real move. Equality and
 * hashing use the whole array, and the two string forms render only positions 8 to 15 through
 * different symbol tables. The static helpers print search progress and branch lists through a
 * board helper.
 */
package ch.alnono.search.strategy;

import ch.alnono.commons.notation.MoveNotation;
import ch.alnono.commons.collections.IntStack;
import ch.alnono.commons.util.sync.BoardHelper;
import ch.alnono.path.BranchLists;

import java.util.Arrays;

/**
 * A strategy given by the moves at positions 8 to 15 of a move array; -1 marks an empty position.
 */
public class StrategyPattern {

    public final int[] moves, bitmask;
    /** Other names of moves and bitmask, as the older engine's PromotionVariant reads them (003 ProtectionPattern). */
    public final int[] codes, checkCages;

    public static void logProgress(StrategyCounters cnt, int idx, BoardHelper board) {
        // Each count that is a multiple of 20,000 starts a new labelled line, and other counts
        // append to the current one, both in whole thousands. For example, 40,000 with idx 3
        // prints "Strategy count:(3) 40k ", while 41,999 prints "41k, ".
        if (cnt.strategyCount % 20_000 == 0) {
            board.println("");
            board.printInline("Strategy count:" + (idx != -1 ? "(" + idx + ")" : "") + " " + (cnt.strategyCount / 1000) + "k ");
        } else {
            board.printInline((cnt.strategyCount / 1000) + "k, ");
        }
    }


    public static void logBoard(BranchLists branches, BoardHelper board) {
        board.println("");
        board.printBranches(branches);
        board.println("");
    }

    public StrategyPattern(int[] moves) {
        this.moves = moves;

        // Capacity 8 covers the eight positions scanned.
        var indices = new IntStack(8);
        // positions holding a move (neither -1 nor 5)
        for (int i = 8; i <= 15; i++) {
            if (this.moves[i] != -1 && this.moves[i] != 5) {
                indices.push(i);
            }
        }
        // Holds indices, not bits: if moves[8]=2, moves[10]=5 and the rest of 8 to 15 are -1, the
        // result is {8}.
        bitmask = indices.toArray();
        // Both aliases share the same array objects as moves and bitmask.
        codes = moves;
        checkCages = bitmask;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hash depends on every element, matching equals, so changing the array after the pattern
        // is in a hash set breaks lookups there.
        result = prime * result + Arrays.hashCode(moves);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match keeps subclasses from ever equalling a StrategyPattern.
        if (getClass() != obj.getClass()) {
            return false;
        }
        StrategyPattern that = (StrategyPattern) obj;

        return Arrays.equals(this.moves, that.moves);
    }

    public String label() {
        return toCompactString();
    }

    public String toCompactString() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 8; i <= 15; i++) {
            int move = this.moves[i];
            if (i != 8) {
                sb.append(",");
            }
            // Values other than -1 index the symbol table directly, so a 5 is printed with its
            // symbol even though the constructor skips it; the array needs at least 16 entries.
            if (move == -1) {
                sb.append("-");
            } else {
                sb.append(MoveNotation.compactSymbols[move]);
            }
        }
        sb.append("}");
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 8; i <= 15; i++) {
            int move = this.moves[i];
            if (i != 8) {
                sb.append(",");
            }
            if (move == -1) {
                sb.append("-");
            } else {
                sb.append(MoveNotation.symbols[move]);
            }
        }
        sb.append("}");
        return sb.toString();
    }
}
