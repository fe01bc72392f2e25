/*
 * Builds a boolean table that says, for each target square, side, piece type and attacking square,
 * whether the attacker hits the target in one contact step on an empty board. Each entry starts
 * true for every type except 0, and successive geometric tests switch it off. Because the tests
 * only ever remove, their order does not matter.
 */
package ch.alnono.commons.chesstables;

import ch.alnono.commons.board.Squares;

public final class MoveTable {
    /**
     * {@code contactAttacks[from][side][type][to]} is true when a piece of that
     * side and type standing on {@code to} attacks the adjacent square (or, for
     * a knight, the knight square) {@code from} in a single step.
     */
    public static final boolean[][][][] contactAttacks = new boolean[8*8][2][7][8*8];
    public static final boolean[][][][] reachable = contactAttacks;

    static {
        for (int from = 0; from <= 63; ++from) {
            for (int side = 0; side <= 1; ++side) {
                for (int type = 0; type <= 6; ++type) {
                    for (int to = 0; to <= 63; ++to) {
                        // Type 0 never attacks, and a square never attacks itself.
                        boolean reachable = type != 0;
                        if (from == to) {
                            reachable = false;
                        }
                        int h = Math.abs(Squares.fileOf[from] - Squares.fileOf[to]);
                        int rankDiff = Squares.rankOf[from] - Squares.rankOf[to];
                        int v = Math.abs(rankDiff);
                        // Every type except 5 must be adjacent; type 5 needs the jump with
                        // distances 1 and 2. Type 3 then keeps only straight neighbours, and types
                        // 4 and 6 keep only diagonal ones.
                        if (type != 5 && (h > 1 || v > 1)) {
                            reachable = false;
                        }
                        if (type == 5 && h * v != 2) {
                            reachable = false;
                        }
                        if (type == 3 && h > 0 && v > 0) {
                            reachable = false;
                        }
                        if ((type == 4 || type == 6)
                                && (h == 0 || v == 0)) {
                            reachable = false;
                        }
                        // rankDiff is target rank minus attacker rank, so side 0 attacks one rank
                        // up and side 1 one rank down. An attacker on rank 0 (side 0) or rank 7
                        // (side 1) attacks nothing.
                        if (type == 6 && side == 0
                                && (Squares.rankOf[to] == 0 || rankDiff < 0)) {
                            reachable = false;
                        }
                        if (type == 6 && side == 1
                                && (Squares.rankOf[to] == 7 || rankDiff > 0)) {
                            reachable = false;
                        }
                        contactAttacks[from][side][type][to] = reachable;
                    }
                }
            }
        }
    }
}
