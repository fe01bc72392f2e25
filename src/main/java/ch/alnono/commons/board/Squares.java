package ch.alnono.commons.board;

/**
 * Square tables. A square is numbered file * 8 + rank: a1 = 0, a2 = 1, ..., a8 = 7, b1 = 8, ...,
 * h8 = 63. Ranks and files run from 0 to 7; white is side 0 and starts on ranks 0 and 1.
 * Several names stand for one table; the callers use them all.
 */
public final class Squares {

    /** Rank of a square, 0 to 7. */
    public static final int[] rank = new int[64];
    /**
     * Every name down to sideOfVariant is this one array, so a write through any of them changes
     * rank. The same holds for each alias group below.
     */
    public static final int[] rankOf = rank;
    public static final int[] ranks = rank;
    public static final int[] rowOf = rank;
    public static final int[] row = rank;
    public static final int[] rows = rank;
    public static final int[] RANK = rank;
    public static final int[] levelOf = rank;
    public static final int[] fileOffsets = rank;
    public static final int[] group = rank;
    public static final int[] rowMask = rank;
    public static final int[] zoneOf = rank;
    public static final int[] INDEX = rank;
    public static final int[] sideOfVariant = rank;

    /** File of a square, 0 (a) to 7 (h). */
    public static final int[] file = new int[64];
    public static final int[] fileOf = file;
    public static final int[] files = file;
    public static final int[] colOf = file;
    public static final int[] column = file;
    public static final int[] columnOf = file;
    public static final int[] FILE = file;
    public static final int[] FILE_OF = file;
    public static final int[] symbolOf = file;
    public static final int[] zones = file;
    public static final int[] kind = file;
    public static final int[] pawnSteps = file;

    /** Colour of a square: 0 light, 1 dark (a1 is dark, b1 light). */
    public static final int[] shade = new int[64];
    public static final int[] parity = shade;
    public static final int[] colors = shade;
    public static final int[] colorOf = shade;
    public static final int[] kinds = shade;

    /** Half of the board a square is on: 0 for ranks 0 to 3, 1 for ranks 4 to 7. */
    public static final int[] owners = new int[64];
    public static final int[] sides = owners;
    public static final int[] squareSides = owners;

    /** Square on [rank][file]. */
    public static final int[][] squareAt = new int[8][8];
    public static final int[][] at = squareAt;
    public static final int[][] square = squareAt;
    public static final int[][] squareByFile = squareAt;
    public static final int[][] offsetTable = squareAt;
    public static final int[][] grid = squareAt;
    public static final int[][] squareIds = squareAt;
    public static final int[][] setMembers = squareAt;
    public static final int[][] shiftTable = squareAt;
    public static final int[][] kingSquareTable = squareAt;
    public static final int[][] castleSquare = squareAt;
    public static final int[][] rowSquares = squareAt;
    public static final int[][] rankSquares = squareAt;
    public static final int[][] discoverSquares = squareAt;
    /** Read with a home rank: [rank][file] gives the rook, king and castling target squares. */
    public static final int[][] castlingSquares = squareAt;
    public static final int[][] CASTLING_SQUARES = squareAt;
    public static final int[][] castleSquares = squareAt;

    /** Squares a king step away. */
    public static final long[] neighbours = new long[64];
    public static final long[] neighbourMasks = neighbours;
    public static final long[] adjacent = neighbours;
    public static final long[] adjacentMasks = neighbours;
    public static final long[] squareMasks = neighbours;
    public static final long[] alignedMasks = neighbours;
    public static final long[] links = neighbours;

    /** [square][d]: the squares exactly d king steps away. */
    public static final long[][] rayMasks = new long[64][8];

    /** [square][d]: the squares at most d king steps away, the square itself excluded. */
    public static final long[][] zoneMasks = new long[64][8];
    public static final long[][] regionMasks = zoneMasks;

    /** Per side: the back rank (rank 0 for white, 7 for black). */
    public static final long[] backRankMask = {0x0101010101010101L, 0x8080808080808080L};
    public static final long[] primaryMasks = backRankMask;
    public static final long[] sideMasks = backRankMask;
    /** Per side: the rank the pawns start on (1 for white, 6 for black). */
    public static final long[] pawnRankMask = {0x0202020202020202L, 0x4040404040404040L};
    public static final long[] secondaryMasks = pawnRankMask;
    /** Per side: the squares a pawn can stand on, ranks 1 to 6. */
    public static final long[] pawnSquareMasks = {0x7e7e7e7e7e7e7e7eL, 0x7e7e7e7e7e7e7e7eL};
    /** Per side: every square. */
    public static final long[] allMask = {-1L, -1L};

    /** Per side: the squares between king and h rook (f, g on the back rank). */
    public static final long[] kingLaneMask = {1L << 40 | 1L << 48, 1L << 47 | 1L << 55};
    /** Per side: the squares between king and a rook (b, c, d on the back rank). */
    public static final long[] rookLaneMask = {1L << 8 | 1L << 16 | 1L << 24, 1L << 15 | 1L << 23 | 1L << 31};
    public static final long[] wideLaneMask = rookLaneMask;

    /** Squares a rook or queen can step up a rank from (rank 7 excluded). */
    public static final long cR = 0x7f7f7f7f7f7f7f7fL;
    /** Squares a rook or queen can step down a rank from (rank 0 excluded). */
    public static final long cA = 0xfefefefefefefefeL;

    /** Per side: the start squares of its men, ranks 0 and 1 for white, 6 and 7 for black. */
    public static final int[][] groupSquares = new int[2][16];
    public static final int[][] pieceSquares = groupSquares;

    /** Per side: the squares of the rank it promotes on. */
    public static final int[][] bySide = new int[2][8];
    public static final int[][] entrySquares = bySide;

    /**
     * [side][man][target]: for the king (man 0) castling from its start square to target, the
     * squares it crosses and lands on; null for any other move.
     */
    public static final int[][][][] pathSquares = new int[2][16][][];
    public static final int[][][][] blockedSquares = pathSquares;

    /** File the king stands on after castling type 1 (none), 2 (king side) or 4 (queen side). */
    public static final int[] castleOffset = {4, 4, 6, 4, 2, 4, 4, 4};

    /**
     * Indexed by file, 0 = a.
     */
    private static final char[] FILE_LETTERS = {'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h'};

    static {
        for (int sq = 0; sq < 64; sq++) {
            // The rank is the low three bits and the file the high three: 28 is file 3, rank 4,
            // d5.
            rank[sq] = sq & 7;
            file[sq] = sq >> 3;
            // (file + rank) & 1 is 0 on a1 and is flipped to 1, so a1 is dark; b1 gives 0, light.
            shade[sq] = (((sq >> 3) + (sq & 7)) & 1) ^ 1;
            owners[sq] = (sq & 7) < 4 ? 0 : 1;
            // squareAt is [rank][file], the reverse of the square's own file-then-rank packing.
            squareAt[sq & 7][sq >> 3] = sq;
        }
        for (int from = 0; from < 64; from++) {
            for (int to = 0; to < 64; to++) {
                // d is the king-step distance, the larger of the file and rank gaps: a1 to c2 is
                // max(2, 1) = 2. It never exceeds 7, so every square lands in one of the 8 rings,
                // and ring 0 holds only the from square.
                int d = Math.max(Math.abs(file[from] - file[to]), Math.abs(rank[from] - rank[to]));
                rayMasks[from][d] |= 1L << to;
            }
            neighbours[from] = rayMasks[from][1];
            long zone = 0L;
            // Starting at d = 1 keeps the square itself out, so zoneMasks[from][0] stays 0 and
            // zoneMasks[from][7] is the other 63 squares.
            for (int d = 1; d < 8; d++) {
                zone |= rayMasks[from][d];
                zoneMasks[from][d] = zone;
            }
        }
        for (int side = 0; side <= 1; side++) {
            int n = 0;
            for (int sq = 0; sq < 64; sq++) {
                // White takes ranks 0 and 1, black ranks 6 and 7. Ascending sq gives the order a1,
                // a2, b1, b2 for white.
                if ((sq & 7) == (side == 0 ? 0 : 7) || (sq & 7) == (side == 0 ? 1 : 6)) {
                    groupSquares[side][n++] = sq;
                }
            }
            for (int f = 0; f < 8; f++) {
                // White promotes on rank 7 and black on rank 0: bySide[0][4] is e8, square 39.
                bySide[side][f] = squareAt[side == 0 ? 7 : 0][f];
            }
            int home = side == 0 ? 0 : 7;
            for (int man = 0; man < 16; man++) {
                // Every man gets 64 null slots; only man 0 has the two castling targets filled
                // below.
                pathSquares[side][man] = new int[64][];
            }
            // King side: target g (48 for white), path f then g, {40, 48}.
            pathSquares[side][0][squareAt[home][6]] = new int[] {squareAt[home][5], squareAt[home][6]};
            // Queen side: target c (16 for white), path d then c, {24, 16}. The king does not
            // cross b.
            pathSquares[side][0][squareAt[home][2]] = new int[] {squareAt[home][3], squareAt[home][2]};
        }
    }

    private Squares() {
    }

    /** Name of a square, e.g. "e4". */
    public static String name(int square) {
        // There is no range check: a square outside 0 to 63 throws ArrayIndexOutOfBoundsException,
        // unlike BoardTables.squareName, which returns "-".
        return FILE_LETTERS[square >> 3] + Integer.toString((square & 7) + 1);
    }

    /**
     * This and the other one-line methods below only forward to name, with its range rule.
     */
    public static String toName(int square) {
        return name(square);
    }

    public static String squareName(int square) {
        return name(square);
    }

    public static String nameOf(int square) {
        return name(square);
    }

    public static String sq2string(int square) {
        return name(square);
    }

    public static String label(int square) {
        return name(square);
    }

    public static String symbolName(int square) {
        return name(square);
    }

    /** The names of the squares, separated by ", ". */
    public static String format(int[] squares) {
        // An empty array gives "".
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < squares.length; i++) {
            if (i > 0) {
                b.append(", ");
            }
            b.append(name(squares[i]));
        }
        return b.toString();
    }

    /** The name of one square. */
    public static String format(int square) {
        return name(square);
    }

    public static String names(int[] squares) {
        return format(squares);
    }

    public static String formatSymbols(int[] squares) {
        return format(squares);
    }

    /** The names of the squares whose bit is set, separated by ", ". */
    public static String maskToString(long mask) {
        // Joined with ", ", whereas BoardTables.bitsName uses a single space.
        StringBuilder b = new StringBuilder();
        for (long m = mask; m != 0L; m &= m - 1) {
            if (b.length() > 0) {
                b.append(", ");
            }
            b.append(name(Long.numberOfTrailingZeros(m)));
        }
        return b.toString();
    }

    /** Mask of the squares whose flag is set. */
    public static long maskOf(boolean[] flags) {
        long mask = 0L;
        // Flags past index 63 are ignored; a shorter array leaves the higher bits 0.
        for (int i = 0; i < flags.length && i < 64; i++) {
            if (flags[i]) {
                mask |= 1L << i;
            }
        }
        return mask;
    }

    /** Lowest set bit, 64 when mask is 0. */
    public static int lowestBit(long mask) {
        // The result for 0 (64) is off the board, so callers must test for an empty mask.
        return Long.numberOfTrailingZeros(mask);
    }

    /** Highest set bit, -1 when mask is 0. */
    public static int highestBit(long mask) {
        return 63 - Long.numberOfLeadingZeros(mask);
    }

    public static int lowestSquare(long mask) {
        return lowestBit(mask);
    }

    public static int highestSquare(long mask) {
        return highestBit(mask);
    }

    public static int firstSquare(long mask) {
        return lowestBit(mask);
    }

    /** Number of squares of mask on the files a to d. */
    public static int countLow(long mask) {
        // Files a to d are squares 0 to 31, the low 32 bits, because the file is the high three
        // bits.
        return Long.bitCount(mask & 0xffffffffL);
    }

    /** Number of squares of mask on the files e to h. */
    public static int countHigh(long mask) {
        // The unsigned shift keeps h8's bit 63 from filling the upper half with ones, which would
        // add 32 to the count.
        return Long.bitCount(mask >>> 32);
    }

    public static int countLeft(long mask) {
        return countLow(mask);
    }

    public static int countRight(long mask) {
        return countHigh(mask);
    }

    /** The squares split by colour: [0] the light ones, [1] the dark ones. */
    public static int[][] splitBySide(int[] squares) {
        // Works in two passes like BoardTables.split: count the light squares, then fill arrays of
        // exact size in input order. A square outside 0 to 63 throws.
        int n = 0;
        for (int sq : squares) {
            if (shade[sq] == 0) {
                n++;
            }
        }
        int[][] result = {new int[n], new int[squares.length - n]};
        int i0 = 0;
        int i1 = 0;
        for (int sq : squares) {
            if (shade[sq] == 0) {
                result[0][i0++] = sq;
            } else {
                result[1][i1++] = sq;
            }
        }
        return result;
    }
}
