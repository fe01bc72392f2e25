package ch.alnono.commons.chesstables;

import ch.alnono.commons.board.Squares;
import ch.alnono.commons.indexed.IntList;
import ch.alnono.commons.collections.IntArrays;

public final class RayAttacks {
    /**
     * {@code diagonalLines[s]} has the bit of every other square on a common
     * diagonal with {@code s}.
     */
    public static final long[] diagonalLines = new long[64];

    /**
     * {@code straightLines[s]} has the bit of every other square on the same
     * rank or file as {@code s}.
     * <p>
     * The end squares are included (for example, a1 and h1 are on the same
     * line in that sense)
     */
    public static final long[] straightLines = new long[64];

    /**
     * {@code interiorRays[to]} has the bit of {@code from} when both squares are
     * on a common rank, file or diagonal and {@code from} is not an end square
     * of that line.
     * <p>
     * On diagonals {@code from} must not lie on any edge of the board.
     */
    public static final long[] interiorRays = new long[64];

    /**
     * {@code rayBlockers[to][from]} has the bits of the squares beyond
     * {@code from} on the ray that starts at {@code to} and runs through
     * {@code from}.
     */
    public static final long[][] rayBlockers = new long[64][64];

    /**
     * {@code rayPaths[to][from]} holds the squares of {@link #rayBlockers},
     * ordered by closeness to {@code from}.
     */
    public static final int[][][] rayPaths = new int[64][64][];

    /**
     * The same array as {@link #rayPaths}.
     */
    public static final int[][][] rayPathAlias = rayPaths;


    static {
        // Shared scratch buffer, cleared for each pair; every non-empty path becomes its own
        // array.
        IntList tmp = new IntList(8);

        for (int from = 0; from <= 63; from++) {
            for (int to = 0; to <= 63; to++) {
                // Pairs that are not collinear, or where from is at the edge, keep the empty array
                // and a zero mask.
                rayPaths[to][from] = IntArrays.EMPTY;
                tmp.clear();

                int dif1 = Squares.fileOf[to] - Squares.fileOf[from];
                int dif2 = Squares.rankOf[to] - Squares.rankOf[from];

                int dif = Math.abs(dif1);
                int div = Math.abs(dif2);

                // div == 0 means a common rank, where squares are 8 apart. The walk goes from from
                // away from to and stops at the board's end, so to itself is included in
                // straightLines.
                if (div == 0) {
                    if (to != from) {
                        straightLines[to] |= (1L << from);
                        straightLines[from] |= (1L << to);
                    }

                    // Beyond a file-0 or file-7 square nothing lies on the rank, so no ray is
                    // built there.
                    if ((Squares.fileOf[from] != 0) && (Squares.fileOf[from] != 7)) {
                        interiorRays[to] |= (1L << from);

                        if (to < from) {
                            int h = from + 8;

                            while (h < 64) {
                                rayBlockers[to][from] |= (1L << h);
                                tmp.push(h);
                                h += 8;
                            }
                        }
                        else {
                            int h = from - 8;

                            while (h >= 0) {
                                rayBlockers[to][from] |= (1L << h);
                                tmp.push(h);
                                h -= 8;
                            }
                        }

                        rayPaths[to][from] = tmp.toArray();
                    }
                }
                else if (dif == 0) {
                    // On a common file the steps are ±1; the %8 checks stop the walk when it would
                    // wrap into the next file.
                    if (to != from) {
                        straightLines[to] |= (1L << from);
                        straightLines[from] |= (1L << to);
                    }

                    // Unlike the rank branch, the ray is walked even when from is on rank 0 or 7;
                    // it then gives an empty path because the wrap check ends it at once.
                    if ((Squares.rankOf[from] != 0) && (Squares.rankOf[from] != 7)) {
                        interiorRays[to] |= (1L << from);
                    }

                    if (to < from) {
                        int h = from + 1;

                        while ((h < 64) && (h % 8 != 0)) {
                            rayBlockers[to][from] |= (1L << h);
                            tmp.push(h);
                            h++;
                        }
                    }
                    else {
                        int h = from - 1;

                        while ((h >= 0) && (h % 8 != 7)) {
                            rayBlockers[to][from] |= (1L << h);
                            tmp.push(h);
                            h--;
                        }
                    }

                    rayPaths[to][from] = tmp.toArray();
                }
                else if (div == dif) {
                    // from == to also lands here, because div == dif == 0 is already caught by the
                    // rank branch above; diagonal bits therefore skip self.
                    if (to != from) {
                        diagonalLines[to] |= (1L << from);
                        diagonalLines[from] |= (1L << to);
                    }

                    if ((Squares.rankOf[from] != 0) && (Squares.rankOf[from] != 7) &&
                            (Squares.fileOf[from] != 0) && (Squares.fileOf[from] != 7)) {
                        interiorRays[to] |= (1L << from);
                        // Steps continue past from in the direction away from to, until they leave
                        // the board.
                        int dirHdif = (Squares.fileOf[from] > Squares.fileOf[to]) ? 1 : -1;
                        int dirVdif = (Squares.rankOf[from] > Squares.rankOf[to]) ? 1 : -1;
                        int y = Squares.rankOf[from] + dirVdif;
                        int x = Squares.fileOf[from] + dirHdif;

                        while ((y <= 7) && (y >= 0) && (x >= 0) && (x <= 7)) {
                            int h = Squares.squareAt[y][x];
                            rayBlockers[to][from] |= (1L << h);
                            tmp.push(h);
                            y += dirVdif;
                            x += dirHdif;
                        }

                        rayPaths[to][from] = tmp.toArray();
                    }
                }
            }
        }
    }
}
