/*
 * Represents a segment from one square to another for a piece and variant, with its direction
 * kind, signed step and flag bits. Its static helpers turn lists of such segments into per-square
 * bitmasks, where bit i always stands for the move at index i of the list passed in. Instances are
 * mutable: set and copyTo overwrite fields in place, and attackMask caches its result until set
 * clears it.
 */
package ch.alnono.chess.moves;

import ch.alnono.commons.bitmask.SquarePair;
import ch.alnono.commons.code.DirectionTable;
import ch.alnono.commons.geometry.Tables;
import ch.alnono.commons.lines.BitBoards;
import ch.alnono.commons.lines.LineTables;
import ch.alnono.commons.collections.Item;

import java.util.List;

public class Move implements Item {
    public static int immediateFlag = 1;
    public static int slideFlag = 2;
    public static int diagonalFlag = 4;
    public static int directFlag = 8;
    public static int checkFlag = 16;
    /**
     * Indexed by kind: kind 0 steps 8, kind 1 steps 1, kind 2 steps 9, kind 3 steps 7 and kind 4
     * steps 1.
     */
    private static final int[] stepLengths = new int[]{8, 1, 9, 7, 1};

    private int computeStep() {
        int l = stepLengths[kind];
        // The sign follows the direction; when from equals to (kind 4) the comparison fails, so
        // step is -1.
        int sign = to > from ? 1 : -1;
        return sign * l;
    }

    /**
     * The checks run in order, so equal squares win over everything and same file wins over same
     * rank. Kind 2 needs equal signed rank and file differences, so only one diagonal direction
     * gets 2, and every other pairing, the other diagonal included, gets 3.
     */
    private int computeKind() {
        if (from == to) {
            return 4;
        }
        if (Tables.files[from] == Tables.files[to]) {
            return 1;
        }
        if (Tables.ranks[from] == Tables.ranks[to]) {
            return 0;
        }
        if (Tables.ranks[from] - Tables.ranks[to] == Tables.files[from] - Tables.files[to]) {
            return 2; // diagonal slide
        }
        return 3;
    }

    public final long attackMask() {
        // 0 marks the cache as empty; a built mask always contains the from bit, so it is never 0
        // and is computed at most once between calls to set.
        if (cachedMask == 0L) {
            for (int i = 0; i < BitBoards.between[from][to].length; i++) {
                cachedMask |= 1L << BitBoards.between[from][to][i];
            }
            cachedMask |= 1L << from;
            cachedMask |= 1L << to;
        }
        return cachedMask;
    }

    public static Move of(int piece, int moveIndex, int from, int to) {
        return new Move(piece, moveIndex, from, to, 0);
    }

    /**
     * A null argument returns the other move unchanged; otherwise both moves must share a kind,
     * and kind 4 never intersects. Example: 2→10 and 4→12, both ascending, give a new move 4→10,
     * and 20→4 with 18→6, both descending, give 18→6. The two containment branches return an
     * existing object rather than a new one. A new move has flags 0, and the result is null when
     * the overlap shrinks to one square or when no case applies.
     */
    public static Move intersect(Move one, Move two) {
        if (one == null) {
            return two;
        } else if (two == null) {
            return one;
        } else {
            // These checks run only when assertions are enabled; otherwise the result takes one's
            // piece and variant.
            assert one.piece == two.piece;
            assert one.variant == two.variant;
            if (one.kind != two.kind || one.kind == 4) {
                return null;
            }
            Move resultMove = null;
            if (one.from <= two.from && one.from <= one.to && one.to >= two.to) {
                resultMove = two;
            } else if (one.from <= two.from && one.from >= one.to && one.to >= two.to) {
                resultMove = one;
            } else if (one.from < one.to && two.from < two.to) {
                int f = Math.max(one.from, two.from);
                int t = Math.min(one.to, two.to);
                if (f != t) {
                    resultMove = Move.of(one.piece, one.variant, f, t);
                }
            } else if (one.from > one.to && two.from > two.to) {
                int f = Math.min(one.from, two.from);
                int t = Math.max(one.to, two.to);
                if (f != t) {
                    resultMove = Move.of(one.piece, one.variant, f, t);
                }
            }

            return resultMove;
        }
    }

    public static Move between(int sqA, int sqB) {
        // The squares are ordered so that from is the lower; directFlag makes toString print the
        // from-square name instead of looking up DirectionTable with variant -3.
        Move move = new Move(2, -3, Math.min(sqA, sqB), Math.max(sqA, sqB), directFlag);
        return move;
    }

    /**
     * Returns 64 masks, one per square: bit i is set on every square the i-th move covers, meaning
     * its between squares plus both ends.
     */
    public static long[] buildIndex(List moves) {
        long[] index = new long[64];
        for (int i = 0; i < moves.size(); i++) {
            Move move = (Move) moves.get(i);
            for (int index_i = 0; index_i < BitBoards.between[move.from][move.to].length;index_i++) {
                index[BitBoards.between[move.from][move.to][index_i]] |= 1L << i;
            }
            index[move.from] |= 1L << i;
            index[move.to] |= 1L << i;
        }
        return index;
    }

    /**
     * ORs into caller-owned per-square arrays, which are not cleared here, so several lists can
     * add to them. direct gets the from-square of each move with immediateFlag, and the returned
     * long has bit i for each move flagged checkFlag or directFlag.
     */
    public static long fillMasks(List moves, long[] all, long[] from, long[] to, long[] direct) {
        long checks = 0L;
        for (int i = 0; i < moves.size(); i++) {
            Move move = (Move) moves.get(i);
            if ((move.flags & immediateFlag) != 0) {
                direct[move.from] |= 1L << i;
            }
            if ((move.flags & (checkFlag | directFlag)) != 0) {
                checks |= 1L << i;
            }
            int[] attacks = BitBoards.between[move.from][move.to];
            // A null between entry is skipped, leaving only the two end squares in all.
            if (attacks != null) {
                for (int index_i = 0; index_i < attacks.length;index_i++) {
                    all[attacks[index_i]] |= 1L << i;
                }
            }
            all[move.from] |= 1L << i;
            all[move.to] |= 1L << i;
            from[move.from] |= 1L << i;
            to[move.to] |= 1L << i;
        }

        return checks;
    }

    /**
     * Bit i is set when the range ends where move i starts, or when the crossing table reports the
     * two lines crossing in either argument order. The first crossing test is skipped when the
     * range starts on the move's from-square.
     */
    public static long collectAttackers(List moves, SquarePair range) {
        long mask = 0L;
        for (int i = 0; i < moves.size(); i++) {
            Move move = (Move) moves.get(i);
            if ((range.to == move.from) ||
                    ((range.from != move.from) && LineTables.crossing[range.from][move.from][range.to][move.to]) ||
                    LineTables.crossing[move.to][range.from][move.from][range.to]) {
                mask |= 1L << i;
            }
        }
        return mask;
    }

    /**
     * Mirror of collectAttackers with the move's from and to swapped, so it matches moves that end
     * where the range ends or that cross it.
     */
    public static long collectAttacked(List moves, SquarePair range) {
        long mask = 0L;
        for (int i = 0; i < moves.size(); i++) {
            Move move = (Move) moves.get(i);
            if ((range.to == move.to) ||
                    ((range.from != move.to) && LineTables.crossing[range.from][move.to][range.to][move.from]) ||
                    LineTables.crossing[move.from][range.from][move.to][range.to]) {
                mask |= 1L << i;
            }
        }
        return mask;
    }

    public int piece;
    public int variant;
    public int step;
    public int kind;
    public int from;
    public int to;
    public int flags;
    private long cachedMask;

    public Move() {
    }

    private Move(int piece, int moveIndex, int from, int to, int flags) {
        super();
        this.flags = flags;
        this.to = to;
        this.from = from;
        this.piece = piece;
        this.variant = moveIndex;
        kind = computeKind();
        step = computeStep();
    }

    /**
     * Recomputes kind and step and empties the mask cache; flags is left as it was.
     */
    public final void set(int piece, int moveIndex, int sqA, int sqB) {
        this.piece = piece;
        this.variant = moveIndex;
        this.from = sqA;
        this.to = sqB;
        this.kind = computeKind();
        this.step = computeStep();
        this.cachedMask = 0L;
    }

    /**
     * Throws ClassCastException when the item is not a Move.
     */
    @Override
    public final void accept(Item item) {
        copyTo((Move) item);
    }

    /**
     * Copies every field, the cached mask too, so the copy needs no recomputation.
     */
    public final void copyTo(Move m) {
        m.piece = piece;
        m.variant = variant;
        m.step = step;
        m.kind = kind;
        m.from = from;
        m.to = to;
        m.flags = flags;
        m.cachedMask = cachedMask;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder("FP ");

        Object variantName = (flags & directFlag) != 0 ? (Object) ("V." + Tables.name(from)) : (Object) DirectionTable.entries[piece][variant];
        result.append(variantName);
        result.append("[");
        result.append(Tables.name(from));
        result.append('-');
        result.append(Tables.name(to));
        result.append("]");
        if ((flags & immediateFlag) != 0) {
            result.append(" imm");
        }
        return result.toString();
    }

    /**
     * Uses piece, to, variant and from only; equals also compares flags, so moves that differ only
     * in flags are unequal but share a hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + piece;
        result = prime * result + to;
        result = prime * result + variant;
        result = prime * result + from;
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
        if (getClass() != obj.getClass()) {
            return false;
        }
        Move other = (Move) obj;
        if (piece != other.piece) {
            return false;
        }
        if (to != other.to) {
            return false;
        }
        if (variant != other.variant) {
            return false;
        }
        if (from != other.from) {
            return false;
        }
        if (flags != other.flags) {
            return false;
        }
        return true;
    }
}
