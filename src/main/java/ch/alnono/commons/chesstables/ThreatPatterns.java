/*
 * Enumerates every segment of at least two squares along a file, a rank or either diagonal, and
 * marks which squares and which ordered pairs of squares lie on it. Each s1 serves as the lower
 * end of segments going up a file, right along a rank, and up-right and up-left along the
 * diagonals. Every segment is written for both orientations of its ends. A single square is never
 * a segment, so entries with s1 == s4 stay false.
 */
package ch.alnono.commons.chesstables;

import ch.alnono.commons.board.Squares;

/**
 * Collinearity tables for squares on a common file, rank or diagonal. Pure
 * geometry; no occupancy.
 */
public final class ThreatPatterns {
    /** {@code triples[s1][s4][s]} is true when {@code s} lies on the segment from {@code s1} to {@code s4}, both ends included. */
    public static final boolean[][][] triples = new boolean[64][64][64];
    /** {@code quads[s1][s4][s2][s3]} is true when {@code s2} and {@code s3} are two different squares on the segment from {@code s1} to {@code s4}, both ends included. */
    public static final boolean[][][][] quads = new boolean[64][64][64][64];
    /** {@code permutedQuads[s1][s2][s3][s4]} is true when the four squares follow each other in this order along one line, with {@code s2} before {@code s3}. */
    public static final boolean[][][][] permutedQuads = new boolean[64][64][64][64];

    static {
        for (int s1 = 0; s1 <= 63; s1++) {
            // Files
            int m1 = Squares.fileOf[s1];
            // l starts one rank above s1, so s4 is a different square further up the file.
            for (int l = Squares.rankOf[s1] + 1; l <= 7; l++) {
                int s4;
                if ((s4 = Squares.squareAt[l][m1]) != s1) {
                    // s2 runs from s1 up to the square before s4, and s3 from just past s2 up to
                    // s4. Each pair of distinct segment squares is therefore visited once, with
                    // the one nearer s1 first. With s1 on rank 0 and s4 on rank 2, the pairs are
                    // ranks (0,1), (0,2) and (1,2).
                    for (int l1 = Squares.rankOf[s1]; l1 < l; l1++) {
                        int s2 = Squares.squareAt[l1][m1];

                        for (int l2 = l1 + 1; l2 <= l; l2++) {
                            int s3 = Squares.squareAt[l2][m1];

                            // The four quads entries cover both orders of the ends and both orders
                            // of the inner pair.
                            quads[s1][s4][s2][s3] = true;
                            quads[s4][s1][s2][s3] = true;
                            quads[s1][s4][s3][s2] = true;
                            quads[s4][s1][s3][s2] = true;
                            // permutedQuads keeps s2 nearer s1, so only the fully reversed tuple
                            // is added. s2 may be s1 and s3 may be s4.
                            permutedQuads[s1][s2][s3][s4] = true;
                            permutedQuads[s4][s3][s2][s1] = true;
                            // s3 covers every segment square after s1, and s2 below covers s1
                            // itself, so together the triples entries hold all squares of the
                            // segment, ends included.
                            triples[s1][s4][s3] = true;
                            triples[s4][s1][s3] = true;
                        }

                        triples[s1][s4][s2] = true;
                        triples[s4][s1][s2] = true;
                    }
                }
            }

            // Ranks
            int l1 = Squares.rankOf[s1];
            // The same enumeration along the rank, stepping the file instead of the rank.
            for (int m2 = Squares.fileOf[s1] + 1; m2 <= 7; m2++) {
                int s4;
                if ((s4 = Squares.squareAt[l1][m2]) != s1) {
                    for (int m3 = Squares.fileOf[s1]; m3 < m2; m3++) {
                        int s2 = Squares.squareAt[l1][m3];

                        for (int m4 = m3 + 1; m4 <= m2; m4++) {
                            int s3 = Squares.squareAt[l1][m4];

                            quads[s1][s4][s2][s3] = true;
                            quads[s4][s1][s2][s3] = true;
                            quads[s1][s4][s3][s2] = true;
                            quads[s4][s1][s3][s2] = true;
                            permutedQuads[s1][s2][s3][s4] = true;
                            permutedQuads[s4][s3][s2][s1] = true;
                            triples[s1][s4][s3] = true;
                            triples[s4][s1][s3] = true;
                        }

                        triples[s1][s4][s2] = true;
                        triples[s4][s1][s2] = true;
                    }
                }
            }

            // Diagonals
            int m = Squares.fileOf[s1];
            // The bound min(7 - l1, 7 - m) keeps rank and file on the board while both grow. l1 is
            // the rank set for the rank loop above, reused here.
            for (int i = 1; i <= Math.min(7 - l1, 7 - m); i++) {
                int s4 = Squares.squareAt[l1 + i][m + i];

                for (int j = 0; j < i; j++) {
                    int s2 = Squares.squareAt[l1 + j][m + j];

                    for (int k = j + 1; k <= i; k++) {
                        int s3 = Squares.squareAt[l1 + k][m + k];

                        quads[s1][s4][s2][s3] = true;
                        quads[s4][s1][s2][s3] = true;
                        quads[s1][s4][s3][s2] = true;
                        quads[s4][s1][s3][s2] = true;
                        permutedQuads[s1][s2][s3][s4] = true;
                        permutedQuads[s4][s3][s2][s1] = true;
                        triples[s1][s4][s3] = true;
                        triples[s4][s1][s3] = true;
                    }

                    triples[s1][s4][s2] = true;
                    triples[s4][s1][s2] = true;
                }
            }

            // Second diagonal: the rank grows while the file shrinks, so the bound uses m instead
            // of 7 - m.
            for (int i = 1; i <= Math.min(7 - l1, m); i++) {
                int s4 = Squares.squareAt[l1 + i][m - i];

                for (int j = 0; j < i; j++) {
                    int s2 = Squares.squareAt[l1 + j][m - j];

                    for (int k = j + 1; k <= i; k++) {
                        int s3 = Squares.squareAt[l1 + k][m - k];

                        quads[s1][s4][s2][s3] = true;
                        quads[s4][s1][s2][s3] = true;
                        quads[s1][s4][s3][s2] = true;
                        quads[s4][s1][s3][s2] = true;
                        permutedQuads[s1][s2][s3][s4] = true;
                        permutedQuads[s4][s3][s2][s1] = true;
                        triples[s1][s4][s3] = true;
                        triples[s4][s1][s3] = true;
                    }

                    triples[s1][s4][s2] = true;
                    triples[s4][s1][s2] = true;
                }
            }
        }
    }
}
