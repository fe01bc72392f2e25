/*
 * Fills a five-dimensional byte table that says whether a probe square lies on the move between an
 * ordered pair of squares, for each side and piece type. The move is a single step, a line or a
 * jump. Whether the pair is connected at all comes from StepRelations, so its static tables are
 * read here during class initialization. Each entry ends as 1 for a pair that is not connected, 2
 * when the probe square is on the move, and 0 otherwise.
 */
package ch.alnono.commons.chesstables;

import ch.alnono.commons.board.Squares;

public final class MoveFlags {
    /**
     * {@code squareInMove[from][side][type][s1][s2]} is 1 when a piece of that
     * side and type can neither move nor attack from {@code s1} to {@code s2} on
     * an empty board. Otherwise it is 2 when square {@code from} lies on that
     * move, its ends included, and 0 when it does not.
     */
    public static final byte[][][][][] squareInMove = new byte[64][2][7][64][64];
    /**
     * A second name for the same array object; a write through either name is seen through both.
     */
    public static final byte[][][][][] flags = squareInMove;

    static {
        for (int from = 0; from <= 63; from++) {
            for (int side = 0; side <= 1; side++) {
                for (int type = 0; type <= 6; type++) {
                    for (int s1 = 0; s1 <= 63; s1++) {
                        for (int s2 = 0; s2 <= 63; s2++) {
                            // Pairs that no move or attack of this side and type connects get 1
                            // for every probe square. For example, StepRelations never marks s1 ==
                            // s2 as reachable, so every [from][side][type][s][s] entry is 1.
                            if (!StepRelations.directReach[side][type][s1][s2] && !StepRelations.indirectReach[side][type][s1][s2]) {
                                squareInMove[from][side][type][s1][s2] = 1;
                            }
                            else {
                                boolean b = false;

                                // h and v are the absolute file and rank distances of the move.
                                // squareMin/squareMax and squareMin1/squareMax1 bound its files
                                // and ranks, and m1, l1 are the probe square's file and rank.
                                int h = Math.abs(Squares.fileOf[s2] - Squares.fileOf[s1]);
                                int v = Math.abs(Squares.rankOf[s2] - Squares.rankOf[s1]);

                                int squareMin = Math.min(Squares.fileOf[s1], Squares.fileOf[s2]);
                                int squareMax = Math.max(Squares.fileOf[s1], Squares.fileOf[s2]);
                                int squareMin1 = Math.min(Squares.rankOf[s1], Squares.rankOf[s2]);
                                int squareMax1 = Math.max(Squares.rankOf[s1], Squares.rankOf[s2]);

                                int m1 = Squares.fileOf[from];
                                int l1 = Squares.rankOf[from];

                                // Type 1 moves of at most one file and one rank cover only their
                                // two end squares.
                                if ((type == 1) && (h <= 1) && (v <= 1) && ((from == s2) || (from == s1))) {
                                    b = true;
                                }

                                // Fixed (s1, s2) pairs for type 1, two per side, each with its
                                // listed probe squares. They can only take effect if StepRelations
                                // marks the pair reachable, since otherwise the entry is already 1
                                // and this branch is skipped.
                                if ((type == 1) && (side == 0) && (s1 == 32) &&
                                        (s2 == 16) && ((from == 8) || (from == 16) || (from == 24) || (from == 32))) {
                                    b = true;
                                }

                                if ((type == 1) && (side == 0) && (s1 == 32) &&
                                        (s2 == 48) && ((from == 32) || (from == 40) || (from == 48))) {
                                    b = true;
                                }

                                if ((type == 1) && (side == 1) && (s1 == 39) &&
                                        (s2 == 23) && ((from == 15) || (from == 23) || (from == 31) || (from == 39))) {
                                    b = true;
                                }

                                if ((type == 1) && (side == 1) && (s1 == 39) &&
                                        (s2 == 55) && ((from == 39) || (from == 47) || (from == 55))) {
                                    b = true;
                                }

                                // Types 3 and 2 along a file: the probe must share the file, and
                                // its rank must lie between the end ranks inclusive. Example: ends
                                // on ranks 2 and 5 of one file mark the four squares of ranks 2 to
                                // 5 on that file.
                                if (((type == 3) || (type == 2)) && (h == 0) &&
                                        (m1 == squareMin) && (squareMin1 <= l1) && (l1 <= squareMax1)) {
                                    b = true;
                                }

                                // The same test along a rank, with the roles of file and rank
                                // swapped.
                                if (((type == 3) || (type == 2)) && (v == 0) &&
                                        (l1 == squareMin1) && (squareMin <= m1) && (m1 <= squareMax)) {
                                    b = true;
                                }

                                // Types 4 and 2 along a diagonal: the probe must be diagonal to
                                // (or equal to) both ends, with its rank between the end ranks
                                // inclusive.
                                if (((type == 4) || (type == 2)) && (h == v) &&
                                        (Math.abs(m1 - Squares.fileOf[s1]) == Math.abs(l1 - Squares.rankOf[s1])) &&
                                        (Math.abs(m1 - Squares.fileOf[s2]) == Math.abs(l1 - Squares.rankOf[s2])) &&
                                        (squareMin1 <= l1) && (l1 <= squareMax1)) {
                                    b = true;
                                }

                                // Type 5 jumps (file and rank distances 1 and 2, product 2) pass
                                // over nothing, so only the two end squares count.
                                if ((type == 5) && (h * v == 2) && ((from == s2) || (from == s1))) {
                                    b = true;
                                }

                                // Type 6 single steps go one rank forward (+1 for side 0, -1 for
                                // side 1), straight or diagonal. They start from any rank except
                                // the side's rank 0 or 7, and only the ends are marked.
                                if ((type == 6) && ((Squares.rankOf[s2] - Squares.rankOf[s1]) ==
                                        (side == 0 ? 1 : -1)) &&
                                        ((Squares.rankOf[s1] != (side == 0 ? 0 : 7))) && (h <= 1) &&
                                        ((from == s2) || (from == s1))) {
                                    b = true;
                                }

                                // Type 6 two-rank advance straight from rank 1 (side 0) or rank 6
                                // (side 1): the ends and (s1 + s2) / 2, the index halfway between
                                // them, are marked.
                                if ((type == 6) && (Squares.rankOf[s1] ==
                                        (side == 0 ? 1 : 6)) && (v == 2) && (h == 0) &&
                                        (from == s1 || from == s2 || from == (s1 + s2) / 2)) {
                                    b = true;
                                }

                                if (b) {
                                    // Only the else branch reaches here and the entry is still 0
                                    // in it, so OR-ing gives exactly 2.
                                    squareInMove[from][side][type][s1][s2] |= 2;
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
