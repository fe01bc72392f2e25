package ch.alnono.commons.indexed.bits;

import ch.alnono.commons.board.Board;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.chess.Position;
import ch.alnono.commons.indexed.IntList;
import ch.alnono.commons.parameter.AlnonoParameters;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;

/**
 * Console output of a solver (shown only in a unit test context, as the screen owns the console
 * otherwise) and small static helpers.
 */
public final class ChessUtils {

    private final AlnonoParameters parameters;

    public ChessUtils(AlnonoParameters parameters) {
        this.parameters = parameters;
    }

    /**
     * Prints only in a unit test context; a null message prints nothing.
     */
    public void println(String message) {
        if (message != null && parameters.unitTestContext) {
            System.out.println(message);
        }
    }

    public void print(String message) {
        if (message != null && parameters.unitTestContext) {
            System.out.print(message);
        }
    }

    public void printValue(Object value) {
        if (value != null && parameters.unitTestContext) {
            System.out.println(value);
        }
    }

    /** Logs at the given level; always returns true, so it can stand in an assert. */
    public static boolean log(Logger log, LogLevel level, String message, Object... args) {
        switch (level) {
            case ERROR:
                log.error(message, args);
                break;
            case WARN:
                log.warn(message, args);
                break;
            case INFO:
                log.info(message, args);
                break;
            case DEBUG:
                log.debug(message, args);
                break;
            // TRACE, and any level not listed above, goes to trace.
            default:
                log.trace(message, args);
                break;
        }
        return true;
    }

    /** Number of entries that are not null. */
    public static int count(Object[] values) {
        // A null array throws NullPointerException.
        int count = 0;
        for (Object value : values) {
            if (value != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Depth first over the slots from slot on: picks for each slot a value not used yet whose
     * weight keeps the running total within space, and adds a copy of partial to result once the
     * last slot is filled.
     */
    public static void enumerate(List values, List weights, int space, int slot, boolean[] used, int[] partial, int total,
                                 List result) {
        // values and weights hold one int[] per slot, with each weight at the same index as its
        // value; used must be longer than the largest value.
        int[] slotValues = (int[]) values.get(slot);
        int[] slotWeights = (int[]) weights.get(slot);
        for (int i = 0; i < slotValues.length; i++) {
            int value = slotValues[i];
            int weight = slotWeights[i];
            // With space 5, choices weighing 2 and 3 fit, but 2 and 4 do not.
            if (!used[value] && total + weight <= space) {
                try {
                    // used is set before the deeper call and cleared in finally, so the array is
                    // as it came in when the call returns, even if an exception unwinds.
                    used[value] = true;
                    partial[slot] = value;
                    if (slot == values.size() - 1) {
                        // partial is shared and overwritten by later choices, so a copy is stored.
                        result.add(Arrays.copyOf(partial, partial.length));
                    } else {
                        enumerate(values, weights, space, slot + 1, used, partial, total + weight, result);
                    }
                } finally {
                    used[value] = false;
                }
            }
        }
    }

    /** The squares of the pieces that give check to the king of side. */
    public static IntList checkers(Board board, int side) {
        Position p = board.position;
        IntList result = new IntList(4);
        int king = p.kingSquares[side];
        int opponent = 1 - side;
        int kf = Squares.file[king];
        int kr = Squares.rank[king];
        // Every square is scanned, so two pieces giving check at once are both returned.
        for (int sq = 0; sq < 64; sq++) {
            if (p.sideAt[sq] != opponent) {
                continue;
            }
            int df = kf - Squares.file[sq];
            int dr = kr - Squares.rank[sq];
            boolean attacks;
            switch (p.kindAt[sq]) {
                case 1:
                    attacks = Math.max(Math.abs(df), Math.abs(dr)) == 1;
                    break;
                case 2:
                    // The line test must come first: clear steps along a rank, file or diagonal
                    // and assumes sq and king share one.
                    attacks = (df == 0 || dr == 0 || Math.abs(df) == Math.abs(dr)) && clear(p, sq, king);
                    break;
                case 3:
                    attacks = (df == 0 || dr == 0) && clear(p, sq, king);
                    break;
                case 4:
                    attacks = Math.abs(df) == Math.abs(dr) && clear(p, sq, king);
                    break;
                case 5:
                    // |df|*|dr| is 2 only for offsets of 1 and 2 in either order, e.g. df=1,
                    // dr=-2.
                    attacks = Math.abs(df) * Math.abs(dr) == 2;
                    break;
                case 6:
                    // One file to either side, and one rank toward the king: +1 when the opponent
                    // is side 0, -1 otherwise.
                    attacks = Math.abs(df) == 1 && dr == (opponent == 0 ? 1 : -1);
                    break;
                default:
                    attacks = false;
                    break;
            }
            if (attacks) {
                result.add(sq);
            }
        }
        return result;
    }

    /** Whether the squares strictly between from and to (on one line) are empty. */
    private static boolean clear(Position p, int from, int to) {
        int df = Integer.signum(Squares.file[to] - Squares.file[from]);
        int dr = Integer.signum(Squares.rank[to] - Squares.rank[from]);
        // The step assumes square = file * 8 + rank, so one file is 8 and one rank is 1; a step of
        // +1 file and +1 rank is 9.
        int step = df * 8 + dr;
        for (int sq = from + step; sq != to; sq += step) {
            if (p.kindAt[sq] != 0) {
                return false;
            }
        }
        return true;
    }
}
