/*
 * Fills two boolean tables per side, piece type and ordered square pair, ignoring every other
 * piece. One says whether a move reaches the destination, the other whether the piece attacks it.
 * Each entry starts false, independent tests set it for the type's geometry, and a final check
 * clears pairs whose ends coincide. MoveFlags reads both tables in its own static initializer.
 */
package ch.alnono.commons.chesstables;

import ch.alnono.commons.board.Squares;

/**
 * Move and attack geometry for each side and piece type on an empty board,
 * used by {@link MoveFlags}.
 */
public final class StepRelations {
    /**
     * Destination reachable by a move on an empty board; for pawns only the
     * pushes, including the double step. {@code directReach[side][type][from][to]}.
     */
    public static final boolean[][][][] directReach = new boolean[2][7][64][64];

    /**
     * Destination attacked on an empty board; for pawns only the diagonal
     * captures. {@code indirectReach[side][type][from][to]}.
     */
    public static final boolean[][][][] indirectReach = new boolean[2][7][64][64];

    static {
        for (int side = 0; side <= 1; side++) {
            for (int type = 0; type <= 6; type++) {
                for (int from = 0; from <= 63; from++) {
                    for (int to = 0; to <= 63; to++) {
                        boolean direct = false;
                        boolean indirect = false;
                        int h = Math.abs(Squares.fileOf[to] - Squares.fileOf[from]);
                        int v = Math.abs(Squares.rankOf[to] - Squares.rankOf[from]);
                        // k keeps the sign of the rank change, which the type 6 tests need to tell
                        // forward from backward; h and v are absolute.
                        int k = Squares.rankOf[to] - Squares.rankOf[from];

                        // Types 1 to 5 move and attack alike, so both flags are set together. Type
                        // 0 matches no test and stays false everywhere.
                        if (type == 1 && (h <= 1 && v <= 1)) {
                            direct = true;
                            indirect = true;
                        }

                        // Type 2 joins the straight test of type 3 with the diagonal test of type
                        // 4.
                        if (type == 2 && (h == 0 || v == 0 || h == v)) {
                            direct = true;
                            indirect = true;
                        }

                        if (type == 3 && (h == 0 || v == 0)) {
                            direct = true;
                            indirect = true;
                        }

                        if (type == 4 && h == v) {
                            direct = true;
                            indirect = true;
                        }

                        // h * v == 2 holds only for distances 1 and 2, in either order.
                        if (type == 5 && h * v == 2) {
                            direct = true;
                            indirect = true;
                        }

                        // Side 0 type 6 moves one rank up on the same file, from any rank except
                        // 0.
                        if (type == 6 && side == 0 && k == 1
                                && Squares.rankOf[from] != 0 && h == 0) {
                            direct = true;
                        }

                        // The two-rank advance from rank 1 to rank 3 does not check the square
                        // between, since the board is empty here.
                        if (type == 6 && side == 0
                                && Squares.rankOf[from] == 1 && Squares.rankOf[to] == 3
                                && h == 0) {
                            direct = true;
                        }

                        // Type 6 attacks only one rank forward and one file aside, so its direct
                        // and indirect flags differ.
                        if (type == 6 && side == 0 && k == 1
                                && Squares.rankOf[from] != 0 && h == 1) {
                            indirect = true;
                        }

                        // Side 1 mirrors the tests: one rank down, from any rank except 7, and the
                        // advance from rank 6 to rank 4.
                        if (type == 6 && side == 1
                                && k == -1 && Squares.rankOf[from] != 7 && h == 0) {
                            direct = true;
                        }

                        if (type == 6 && side == 1
                                && Squares.rankOf[from] == 6
                                && Squares.rankOf[to] == 4 && h == 0) {
                            direct = true;
                        }

                        if (type == 6 && side == 1 && k == -1
                                && Squares.rankOf[from] != 7 && h == 1) {
                            indirect = true;
                        }

                        // Needed because h = v = 0 passes the tests of types 1 to 4; without it
                        // every square would reach itself.
                        if (from == to) {
                            direct = false;
                            indirect = false;
                        }

                        directReach[side][type][from][to] = direct;
                        indirectReach[side][type][from][to] = indirect;
                    }
                }
            }
        }
    }
}
