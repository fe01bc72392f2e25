/*
 * Precomputes, for each ordered pair of squares on a common rank, file or diagonal, the squares
 * strictly between them as a bit mask and as an index array. It also records the interior square
 * nearest each end. Each unordered pair is computed once with f < t and written to both [f][t] and
 * [t][f], swapping which end counts as first. Pairs that are adjacent, equal or not aligned get an
 * empty path array, while their masks and firstSquare stay at the default 0.
 */
package ch.alnono.commons.chesstables;

import ch.alnono.commons.board.Squares;
import ch.alnono.commons.indexed.IntList;
import ch.alnono.commons.collections.IntArrays;

/**
 * Geometric sliding paths between squares on ranks, files, and diagonals. No
 * occupancy here.
 */
public final class SlidingPaths {
    /** Squares strictly between {@code from} and {@code to} on a common rank, file, or diagonal. {@code rayMasks[from][to]}. */
    public static final long[][] rayMasks = new long[64][64];
    /** The same squares in ascending order. {@code pathSquares[from][to]}. */
    public static final int[][][] pathSquares = new int[64][64][];
    /** Path square nearest to {@code from}; 0 if the path is empty. {@code firstSquare[from][to]}. */
    public static final int[][] firstSquare = new int[64][64];
    /** Bit of {@link #firstSquare}. {@code firstMask[from][to]}. */
    public static final long[][] firstMask = new long[64][64];
    /** Bit of the path square nearest to {@code to}. {@code lastMask[from][to]}. */
    public static final long[][] lastMask = new long[64][64];

    static {
        // One list, cleared before each aligned pair, collects that pair's path squares.
        IntList tmp = new IntList(6);
        // The pair loop below starts at t = f + 1, so the equal pairs are filled here.
        for (int s = 0; s <= 63; s++)
            pathSquares[s][s] = IntArrays.EMPTY;
        for (int f = 0; f < 63; f++) {
            for (int t = f + 1; t <= 63; t++) {
                int dif1 = Squares.fileOf[t] - Squares.fileOf[f];
                int dif2 = Squares.rankOf[t] - Squares.rankOf[f];
                int dif = Math.abs(dif1);
                int div = Math.abs(dif2);
                // Neighbours on any line have nothing between them, so only the empty arrays are
                // stored.
                if (dif <= 1 && div <= 1) {
                    pathSquares[f][t] = IntArrays.EMPTY;
                    pathSquares[t][f] = IntArrays.EMPTY;
                }
                else if (div == 0) {
                    // Same rank
                    long mask = 0L;
                    tmp.clear();
                    // Walks from f toward t in steps of 8 and stops before t, so both ends are
                    // excluded. Since f < t, the list comes out ascending; for f = 0 and t = 24 it
                    // collects 8 and 16.
                    int i = f + 8;

                    while (i < t) {
                        mask |= (1L << i);
                        tmp.push(i);
                        i += 8;
                    }

                    rayMasks[f][t] = rayMasks[t][f] = mask;
                    pathSquares[f][t] = pathSquares[t][f] = tmp.toArray();

                    // fs is nearest f and ns nearest t. For the reversed pair [t][f] the roles
                    // swap, so firstSquare[t][f] is ns and lastMask[t][f] is the bit of fs.
                    if (tmp.size() > 0) {
                        int fs = tmp.get(0);
                        int ns = tmp.get(tmp.size()-1);
                        firstSquare[f][t] = fs;
                        firstMask[f][t] = (1L << fs);
                        lastMask[f][t] = (1L << ns);
                        firstSquare[t][f] = ns;
                        firstMask[t][f] = (1L << ns);
                        lastMask[t][f] = (1L << fs);
                    }
                }
                else if (dif == 0) {
                    // Same file
                    long mask = 0L;
                    tmp.clear();
                    // The same walk with step 1, for squares on a common file.
                    int i = f + 1;

                    while (i < t) {
                        mask |= (1L << i);
                        tmp.push(i);
                        ++i;
                    }

                    rayMasks[f][t] = rayMasks[t][f] = mask;
                    pathSquares[f][t] = pathSquares[t][f] = tmp.toArray();

                    if (tmp.size() > 0) {
                        int fs = tmp.get(0);
                        int ns = tmp.get(tmp.size()-1);
                        firstSquare[f][t] = fs;
                        firstMask[f][t] = (1L << fs);
                        lastMask[f][t] = (1L << ns);
                        firstSquare[t][f] = ns;
                        firstMask[t][f] = (1L << ns);
                        lastMask[t][f] = (1L << fs);
                    }
                }
                else if (div == dif) {
                    // Same diagonal
                    int ens = dif2 > 1 ? 9 : 7;
                    // The step ens is 9 when t's rank is above f's and 7 otherwise. Adjacent pairs
                    // were already handled, so |dif2| is at least 2 here and dif2 > 1 means t is
                    // higher.
                    long mask = 0L;
                    tmp.clear();
                    int i = f + ens;

                    while (i < t) {
                        mask |= (1L << i);
                        tmp.push(i);
                        i += ens;
                    }

                    rayMasks[f][t] = rayMasks[t][f] = mask;
                    pathSquares[f][t] = pathSquares[t][f] = tmp.toArray();

                    if (tmp.size() > 0) {
                        int fs = tmp.get(0);
                        int ns = tmp.get(tmp.size()-1);
                        firstSquare[f][t] = fs;
                        firstMask[f][t] = (1L << fs);
                        lastMask[f][t] = (1L << ns);
                        firstSquare[t][f] = ns;
                        firstMask[t][f] = (1L << ns);
                        lastMask[t][f] = (1L << fs);
                    }
                }
                else {
                    // Squares on no common line keep empty arrays and zero masks.
                    pathSquares[f][t] = IntArrays.EMPTY;
                    pathSquares[t][f] = IntArrays.EMPTY;
                }
            }
        }
    }
}
