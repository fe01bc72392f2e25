package ch.alnono.commons.geometry;

import ch.alnono.commons.board.Squares;
import ch.alnono.commons.moves.Symbol;

/**
 * The partitions a side's men are assigned to: 0 king and rooks (KR), 1 queen (Q), 2 the bishop
 * on light squares (WSB), 3 the bishop on dark squares (BSB), 4 knights (S), 5 pawns (P).
 * Several names stand for one table; the callers use them all.
 */
public final class Geometry {

    public static final String[] names = {"KR", "Q", "WSB", "BSB", "S", "P"};
    public static final String[] passNames = names;
    public static final String[] pTypeNames = names;
    public static final String[] shortNames = names;
    public static final String[] abbreviations = names;

    /** Piece kind of a partition (rook for KR, pawn for P). */
    public static final int[] groups = {3, 2, 4, 4, 5, 6};

    /**
     * [side][man]: partition of a man 0 to 15 (king, queen, rooks a and h, bishops c and f, knights
     * b and g, pawns). White's c bishop stands on a dark square, black's on a light one.
     */
    public static final int[][] bidTypes = {
        {0, 1, 0, 0, 3, 2, 4, 4, 5, 5, 5, 5, 5, 5, 5, 5},
        {0, 1, 0, 0, 2, 3, 4, 4, 5, 5, 5, 5, 5, 5, 5, 5}};
    public static final int[][] passIndexOf = bidTypes;
    public static final int[][] slotIndex = bidTypes;
    public static final int[][] tableIndex = bidTypes;

    /** [side][partition]: bit mask of the men of a partition. */
    public static final int[][] masks = new int[2][6];

    /**
     * [side][symbol index]: partition of the piece a man ends as (a promoted bishop by the colour
     * of its promotion square); -1 when it does not follow from the index.
     */
    public static final int[][] table = new int[2][394];

    /** Per side: the back rank of the opponent, the direction of a pawn step, the pawn rank. */
    public static final int[] lastRow = {7, 0};
    public static final int[] direction = {1, -1};
    public static final int[] startRow = {1, 6};

    static {
        for (int side = 0; side <= 1; side++) {
            for (int man = 0; man < 16; man++) {
                masks[side][bidTypes[side][man]] |= 1 << man;
            }
            for (int index = 0; index < 394; index++) {
                int partition;
                switch (Symbol.lengthsB[index]) {
                    case 2:
                        partition = 1;
                        break;
                    case 3:
                        partition = 0;
                        break;
                    case 4:
                        int square = Symbol.pairTable[side][index];
                        partition = index < 16 ? bidTypes[side][index] : square < 0 ? -1 : 2 + Squares.shade[square];
                        break;
                    case 5:
                        partition = 4;
                        break;
                    case 6:
                        partition = 5;
                        break;
                    default:
                        partition = -1;
                        break;
                }
                table[side][index] = partition;
            }
        }
    }

    private Geometry() {
    }
}
