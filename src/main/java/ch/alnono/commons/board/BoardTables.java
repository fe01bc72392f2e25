package ch.alnono.commons.board;

/**
 * Square tables. A square is file * 8 + rank (a1 = 0, a2 = 1, b1 = 8, h8 = 63); white is 0,
 * black is 1. Square colour: light = 0, dark = 1 (a1 is dark).
 */
public final class BoardTables {

    /** File (0 = a) of each square. */
    public static final int[] fileOf = new int[64];
    public static final int[] file = fileOf;
    public static final int[] files = fileOf;
    public static final int[] columns = fileOf;
    public static final int[] FILE = fileOf;
    public static final int[] sideBPieces = fileOf;
    public static final int[] lineOfSquare = fileOf;
    public static final int[] lines = fileOf;
    public static final int[] pieceIndex = fileOf;

    /** Rank (0 = rank 1) of each square. */
    public static final int[] rankOf = new int[64];
    public static final int[] rank = rankOf;
    public static final int[] ranks = rankOf;
    public static final int[] rows = rankOf;
    public static final int[] row = rankOf;
    public static final int[] RANK = rankOf;
    public static final int[] sideAPieces = rankOf;
    public static final int[] line = rankOf;
    public static final int[] order = rankOf;
    public static final int[] pieceRole = rankOf;

    /** Square of [rank][file]. */
    public static final int[][] squareAt = new int[8][8];
    public static final int[][] squares = squareAt;
    public static final int[][] square = squareAt;
    public static final int[][] SQUARE = squareAt;
    public static final int[][] directionTable = squareAt;
    public static final int[][] cache = squareAt;
    public static final int[][] offset70 = squareAt;
    public static final int[][] adjacent = squareAt;
    public static final int[][] castlingSquares = squareAt;
    public static final int[][] ringSquares = squareAt;

    /** Square of [file][rank]. */
    public static final int[][] squareOf = new int[8][8];
    public static final int[][] squareIndex = squareOf;

    /** Square on the back rank of a side ([side][file]: rank 1 for white, rank 8 for black). */
    public static final int[][] lineSquares = new int[2][8];
    public static final int[][] mappedSquare = lineSquares;

    /** Back rank of each side. */
    public static final int[] homeRank = {0, 7};

    /** Colour of each square: light 0, dark 1. */
    public static final int[] sides = new int[64];
    public static final int[] pool = sides;
    public static final int[] bitIndex = sides;
    public static final int[] bitIndexes = sides;

    /** Half of the board a square is on: 0 for ranks 1 to 4 (white's), 1 for ranks 5 to 8. */
    public static final int[] side = new int[64];
    public static final int[] sideOf = side;

    /** Wing of a square: 0 for files a to d (queenside), 1 for files e to h. */
    public static final int[] squareSide = new int[64];

    /** Bit of the board half of each square: 1 for white's half, 2 for black's. */
    public static final long[] sideMasks = new long[64];
    /** Bits kept next to the sideMasks bits of a side. */
    public static final long[] sideExtraMasks = {4L, 8L};

    /** Squares a king step away. */
    public static final long[] kingMoves = new long[64];
    public static final long[] neighbors = kingMoves;
    public static final long[] neighborMasks = kingMoves;
    public static final long[] adjacencyMasks = kingMoves;
    public static final long[] masks = kingMoves;

    /** [square][d]: the squares exactly d king steps away (d = 1 the neighbours). */
    public static final long[][] rayMasks = Squares.rayMasks;
    /** All squares on a line (rank, file or diagonal) through a square, the square excluded. */
    public static final long[] lineMasks = new long[64];
    /** Squares a king step away, the first ring of rayMasks. */
    public static final long[] rayEdges = Squares.neighbours;

    /** Squares of the men of a side at the start (ranks 1 and 2, or 7 and 8). */
    public static final int[][] SIDE_SQUARES = new int[2][16];

    /** King and kingside rook on their start squares. */
    public static final long[] castleKingside = new long[2];
    /** King and queenside rook on their start squares. */
    public static final long[] castleQueenside = new long[2];
    /** King and both rooks on their start squares. */
    public static final long[] castleLongPath = new long[2];

    private static final int[] FILE_STEP = {0, 1, 1, 1, 0, -1, -1, -1};
    private static final int[] RANK_STEP = {1, 1, 0, -1, -1, -1, 0, 1};

    static {
        for (int sq = 0; sq < 64; sq++) {
            int f = sq >> 3;
            int r = sq & 7;
            fileOf[sq] = f;
            rankOf[sq] = r;
            squareAt[r][f] = sq;
            squareOf[f][r] = sq;
            sides[sq] = ((f + r) & 1) == 0 ? 1 : 0;
            side[sq] = r < 4 ? 0 : 1;
            squareSide[sq] = f < 4 ? 0 : 1;
            sideMasks[sq] = r < 4 ? 1L : 2L;
        }
        for (int f = 0; f < 8; f++) {
            lineSquares[0][f] = f * 8;
            lineSquares[1][f] = f * 8 + 7;
        }
        for (int sq = 0; sq < 64; sq++) {
            int f = sq >> 3;
            int r = sq & 7;
            for (int d = 0; d < 8; d++) {
                int ff = f + FILE_STEP[d];
                int rr = r + RANK_STEP[d];
                if (ff >= 0 && ff < 8 && rr >= 0 && rr < 8) {
                    kingMoves[sq] |= 1L << (ff * 8 + rr);
                }
                while (ff >= 0 && ff < 8 && rr >= 0 && rr < 8) {
                    lineMasks[sq] |= 1L << (ff * 8 + rr);
                    ff += FILE_STEP[d];
                    rr += RANK_STEP[d];
                }
            }
        }
        for (int c = 0; c < 2; c++) {
            int n = 0;
            for (int f = 0; f < 8; f++) {
                if (c == 0) {
                    SIDE_SQUARES[c][n++] = f * 8;
                    SIDE_SQUARES[c][n++] = f * 8 + 1;
                } else {
                    SIDE_SQUARES[c][n++] = f * 8 + 6;
                    SIDE_SQUARES[c][n++] = f * 8 + 7;
                }
            }
            int back = c == 0 ? 0 : 7;
            long king = 1L << (32 + back);
            long rookA = 1L << back;
            long rookH = 1L << (56 + back);
            castleKingside[c] = king | rookH;
            castleQueenside[c] = king | rookA;
            castleLongPath[c] = king | rookA | rookH;
        }
    }

    private BoardTables() {
    }

    /** Name of a square, like "e4"; "-" for a square off the board. */
    public static String squareName(int sq) {
        if (sq < 0 || sq > 63) {
            return "-";
        }
        return "" + (char) ('a' + (sq >> 3)) + (char) ('1' + (sq & 7));
    }

    /** Names of the squares, separated by ", ". */
    public static String squareNames(int[] squares) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < squares.length; i++) {
            if (i > 0) {
                b.append(", ");
            }
            b.append(squareName(squares[i]));
        }
        return b.toString();
    }

    /** Names of the squares of a bit mask. */
    public static String bitsName(long bits) {
        StringBuilder b = new StringBuilder();
        for (long m = bits; m != 0L; m &= m - 1) {
            if (b.length() > 0) {
                b.append(' ');
            }
            b.append(squareName(Long.numberOfTrailingZeros(m)));
        }
        return b.toString();
    }

    /** The square named like "e4", or null. */
    public static Integer parseSquare(String name) {
        if (name == null || name.length() != 2) {
            return null;
        }
        int f = name.charAt(0) - 'a';
        int r = name.charAt(1) - '1';
        if (f < 0 || f > 7 || r < 0 || r > 7) {
            return null;
        }
        return f * 8 + r;
    }

    /** Index of the highest set bit, -1 for 0. */
    public static int highestBit(long bits) {
        return 63 - Long.numberOfLeadingZeros(bits);
    }

    /** Index of the lowest set bit, 64 for 0. */
    public static int lowestBit(long bits) {
        return Long.numberOfTrailingZeros(bits);
    }

    public static int highestSquare(long bits) {
        return highestBit(bits);
    }

    public static int lowestSquare(long bits) {
        return lowestBit(bits);
    }

    /** The squares split by colour: [0] the light ones, [1] the dark ones. */
    public static int[][] split(int[] squares) {
        int light = 0;
        for (int sq : squares) {
            if (sides[sq] == 0) {
                light++;
            }
        }
        int[][] result = {new int[light], new int[squares.length - light]};
        int l = 0;
        int d = 0;
        for (int sq : squares) {
            if (sides[sq] == 0) {
                result[0][l++] = sq;
            } else {
                result[1][d++] = sq;
            }
        }
        return result;
    }
}
