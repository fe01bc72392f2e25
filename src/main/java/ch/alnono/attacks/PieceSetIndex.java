package ch.alnono.attacks;

import ch.alnono.chess.movegen.mobility.table.AttackEntry;
import ch.alnono.chess.movegen.mobility.table.AttackTable;
import ch.alnono.commons.board.Board;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.chess.StartPosition;
import ch.alnono.commons.collections.IntArrays;
import ch.alnono.commons.indexed.IntList;
import ch.alnono.commons.moves.Symbol;

import java.util.Arrays;

/**
 * The squares of a side's back rank, in file order, whose man still stands there, and the runs of
 * neighbouring ones (groups) that a pattern of the attack table shuts in.
 */
public final class PieceSetIndex {

    /** Back-rank squares holding the kind of their start man. */
    public final int[] squares;
    /** Index of each square in squares, -1 if absent. */
    public final int[] indexOf;
    /** Runs of 1 to squares.length neighbouring indices into squares, by length. */
    public final int[][][] groups;
    /** Bit per run found exhausted, by length. */
    public final int[] exhausted;
    /** Sorted indices of the key squares of the patterns of each man 0 to 7. */
    private final int[][] keySquares;

    public PieceSetIndex(Board board, int side, AttackTable table) {
        IntList cards = new IntList(8);
        int home = side == 0 ? 0 : 7;
        for (int file = 0; file <= 7; file++) {
            int square = Squares.squareAt[home][file];
            if (board.position.kindAt[square] == Symbol.lengthsA[StartPosition.START.knightTable[square]]) {
                cards.push(square);
            }
        }
        this.squares = cards.toArray();
        int[] index = new int[64];
        Arrays.fill(index, -1);
        for (int i = 0; i < this.squares.length; i++) {
            index[this.squares[i]] = i;
        }
        this.indexOf = index;
        int n = this.squares.length;
        this.exhausted = new int[n + 1];
        this.groups = new int[n + 1][][];

        cards.clear();
        keySquares = new int[8][];
        for (int man = 0; man < 8; man++) {
            for (AttackEntry entry : table.entries[man]) {
                // a matching pattern's key square holds its man, so it is one of the squares
                int idx = this.indexOf[entry.square];
                assert idx >= 0;
                cards.push(idx);
            }
            if (cards.size() > 0) {
                cards.sort();
                keySquares[man] = cards.toArray();
                cards.clear();
            } else {
                keySquares[man] = IntArrays.EMPTY;
            }
        }
        for (int len = 1; len <= n; len++) {
            int count = n - len + 1;
            groups[len] = new int[count][];
            for (int off = 0; off < count; off++) {
                int[] run = new int[len];
                for (int i = 0; i < len; i++) {
                    run[i] = off + i;
                }
                boolean found = false;
                for (int i = 0; i < keySquares.length; i++) {
                    // a run equal to a man's key squares is that same array, so commonMan finds it
                    // by reference
                    if (Arrays.equals(keySquares[i], run)) {
                        groups[len][off] = keySquares[i];
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    groups[len][off] = run;
                }
            }
        }
    }

    /**
     * The man whose key squares cover the group (indices into squares), occupied squares aside; a
     * single free square outside them is tolerated at the first or last index.
     *
     * @return the man, or -1
     */
    public int commonMan(int[] group, long occupied) {
        int len = group.length;
        keyCardCheck: for (int i = 0; i < keySquares.length; i++) {
            int[] keys = keySquares[i];
            if (keys.length == 0) {
                continue;
            }
            if (keys == group) {
                return i;
            }
            int misses = 0;
            scan: for (int idx = 0; idx < len; idx++) {
                int member = group[idx];
                if ((occupied & 1L << this.squares[member]) != 0) {
                    continue;
                }
                for (int key : keys) {
                    if (key == member) {
                        continue scan;
                    }
                }
                if (!(misses++ == 1 || idx == 0 || idx == len - 1)) {
                    continue;
                }
                continue keyCardCheck;
            }
            return i;
        }
        return -1;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i : this.squares) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(Squares.name(i));
        }
        return "BA [hSq={" + sb + "}]";
    }
}
