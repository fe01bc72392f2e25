/*
 * Parses the piece-placement part of a FEN string into a board snapshot. The snapshot holds
 * per-square kind and side arrays, ascending square lists, bitboards and counts per side and kind,
 * both king squares and the occupancy masks. fromFen allocates the arrays, fillFromFen fills them
 * in one pass over the text, and the protected constructor stores them and rejects boards with
 * more than 32 pieces or a missing king. Many public fields are further names for the same arrays,
 * so a write through one is seen through all. Equality and hashing depend only on the FEN text and
 * the exact class.
 */
package ch.alnono.commons.chess;

import ch.alnono.commons.board.Squares;
import ch.alnono.commons.pieces.PieceTables;
import ch.alnono.commons.indexed.IntList;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Position implements Serializable {

    /**
     * Maps each accepted letter to a kind from 1 to 6; 's' and 'S' map to the same kind as 'n' and
     * 'N'.
     */
    private static final Map kindByChar = new HashMap<>();
    /**
     * Lowercase letters give side 1 and uppercase letters give side 0. The keys match kindByChar,
     * so a letter found in one map is found in the other.
     */
    private static final Map sideByChar = new HashMap<>();

    static {

        kindByChar.put('k', 1);
        kindByChar.put('q', 2);
        kindByChar.put('r', 3);
        kindByChar.put('b', 4);
        kindByChar.put('n', 5);
        kindByChar.put('s', 5);
        kindByChar.put('p', 6);
        kindByChar.put('K', 1);
        kindByChar.put('Q', 2);
        kindByChar.put('R', 3);
        kindByChar.put('B', 4);
        kindByChar.put('N', 5);
        kindByChar.put('S', 5);
        kindByChar.put('P', 6);

        sideByChar.put('k', 1);
        sideByChar.put('q', 1);
        sideByChar.put('r', 1);
        sideByChar.put('b', 1);
        sideByChar.put('n', 1);
        sideByChar.put('s', 1);
        sideByChar.put('p', 1);
        sideByChar.put('K', 0);
        sideByChar.put('Q', 0);
        sideByChar.put('R', 0);
        sideByChar.put('B', 0);
        sideByChar.put('N', 0);
        sideByChar.put('S', 0);
        sideByChar.put('P', 0);
    }

    /*** Kind on each square, or 0 if empty square */
    public final int[] kindAt;

    /*** Side on each square, or 2 if empty square */
    public final int[] sideAt;
    
    /**
     * The text as given; equals and hashCode read only this field.
     */
    public final String fen;

    /**
     * Indexed [side][kind]; each entry is an ascending array of the squares holding that piece, or
     * an empty array when there are none, kind 0 included.
     */
    public final int[][][] squaresByPiece; 
    
    /*** All bitboardsByPiece of a position */
    public final long[][] bitboardsByPiece;

    /**
     * pieceCounts[side][kind] counts that side's pieces of that kind; index 0 stays zero because
     * kinds run from 1 to 6.
     */
    public final int[][] pieceCounts;

    /**
     * Number of pieces of side 0 and of side 1.
     */
    public final int[] sideCounts;

    /**
     * Each side's king square; -1 marks a king not yet seen during parsing, and the constructor
     * rejects -1.
     */
    public final int[] kingSquares;

    /** Occupancy mask of all pieces */
    public final long occupancy;

    /** Occupancy mask, one for each side */
    public final long[] sideOccupancy;

    /** Other names of the fields above, as some callers read them. */
    public final String name;
    /**
     * These aliases hold the very same references as the fields above, not copies.
     */
    public final int[] pieces;
    public final int[] types;
    public final int[] colors;
    public final int[] pieceTypes;
    /** Other names of sideCounts and pieceCounts, as 002's task pools read them. */
    public final int[] sizes;
    /** Other names of sideAt and sideCounts, as 002's chess/movegen/MoveGenerator reads them. */
    public final int[] state, pieceTotals;
    /** Other names of fen and kindAt, as 002's chess/movegen/LastMoveGenerator reads them. */
    public final String board;
    public final int[] pieceAt;
    /** Other names of kindAt, sideAt and squaresByPiece, as the 003 cmo classes read them. */
    public final int[] kinds, sides, kindOf;
    public final int[][][] pieceLists;
    public final int[][] limits;
    public final int[][][] squares;
    public final int[][] counts;
    public final int[][] pieceTable;
    public final int[] totals;
    public final int[] kings;
    public final long[][] bitboards;

    /**
     * Stores the given arrays without copying and checks only the piece total and the two king
     * squares; a failed check throws, so no instance is returned.
     */
    protected Position(String fen, int[] kindAt, int[] sideAt, int[][][] squaresByPiece, long[][] bitboardsByPiece, int[][] pieceCounts,
                       int[] sideCounts, int[] kingSquares, long occupancy, long[] sideOccupancy) {
        this.fen = fen;
        this.kindAt = kindAt;
        this.sideAt = sideAt;
        this.squaresByPiece = squaresByPiece;
        this.bitboardsByPiece = bitboardsByPiece;
        this.pieceCounts = pieceCounts;
        this.sideCounts = sideCounts;
        this.kingSquares = kingSquares;
        this.occupancy = occupancy;
        // A text with 33 or more occupied squares fails here even though parsing succeeded.
        if (Long.bitCount(occupancy) > 32) throw new PositionException("Too many pieces");
        if (kingSquares[0] < 0 || kingSquares[1] < 0) throw new PositionException("King missing");

        this.sideOccupancy = sideOccupancy;
        this.name = fen;
        this.pieces = kindAt;
        this.types = kindAt;
        this.colors = sideAt;
        this.pieceTypes = kindAt;
        this.sizes = sideCounts;
        this.state = sideAt;
        this.pieceTotals = sideCounts;
        this.board = fen;
        this.pieceAt = kindAt;
        this.kinds = kindAt;
        this.sides = sideAt;
        this.kindOf = kindAt;
        this.pieceLists = squaresByPiece;
        this.limits = pieceCounts;
        this.squares = squaresByPiece;
        this.counts = pieceCounts;
        this.pieceTable = pieceCounts;
        this.totals = sideCounts;
        this.kings = kingSquares;
        this.bitboards = bitboardsByPiece;
    }

    /** The number of pieces on the board. */
    public final int weight() {
        return pieceCount();
    }

    /**
     * Only the piece-placement field is accepted: a full FEN adds a space and further fields to
     * the eighth row, and the space is rejected as an unknown character.
     */
    public static Position fromFen(String fen) {
        int[] kindAt = new int[64];
        int[] sideAt = new int[64];
        int[][][] squaresByPiece = new int[2][7][];
        long[][] bitboardsByPiece = new long[2][7];
        int[][] pieceCounts = new int[2][7];
        int[] sideCounts = new int[2];
        int[] kingSquares = new int[2];
        // Starting at -1 lets fillFromFen detect a second king and the constructor detect a
        // missing one.
        kingSquares[0] = -1;
        kingSquares[1] = -1;
        long[] sideOccupancy = new long[2];

        long occupancy = fillFromFen(fen, kindAt, sideAt, squaresByPiece, bitboardsByPiece, pieceCounts, sideCounts, kingSquares, sideOccupancy);

        return new Position(fen, kindAt, sideAt, squaresByPiece, bitboardsByPiece, pieceCounts, sideCounts, kingSquares, occupancy, sideOccupancy);
    }

    /**
     * Fills the caller's arrays and returns the occupancy mask. Only kindAt and sideAt are reset
     * here; counts, bitboards, side masks and king squares are only added to, so they must arrive
     * zeroed, with kings at -1.
     */
    protected static long fillFromFen(String fen, int[] kindAt, int[] sideAt, int[][][] squaresByPiece, long[][] bitboardsByPiece,
                                      int[][] pieceCounts, int[] sideCounts, int[] kingSquares, long[] sideOccupancy) {
        long occupancy = 0;
        Arrays.fill(kindAt, 0);
        Arrays.fill(sideAt, 2);
        // rows[0] is the first row of the text and goes to row index 7, so the board is filled
        // from row 7 down to row 0.
        String[] rows = fen.split("/");
        IntList[][] intLists = new IntList[2][7];

        if (rows.length != 8) {
            throw new IllegalArgumentException("Need 8 rows, got: " + rows.length);
        }
        int row = 7;

        for (String r : rows) {
            int col = 0;
            for (int i = 0; i < r.length(); i++) {
                final char c = r.charAt(i);
                // A piece advances the column by one, while a digit advances it by its value and
                // places nothing. For the row "3p4": '3' moves col to 3, 'p' goes to
                // squareAt[row][3] and col becomes 4, and '4' brings col to 8.
                int emptyField = 1;
                if ('1' <= c && c <= '8') {
                    emptyField = Integer.parseInt(String.valueOf(c));
                } else {

                    Integer kind = (Integer) kindByChar.get(c);
                    Integer side = (Integer) sideByChar.get(c);

                    // Digits '0' and '9', spaces and any other letter end here, since only the
                    // fourteen piece letters are keys.
                    if (kind == null) {
                        throw new IllegalArgumentException("Unknown character: " + c);
                    }
                    final int sq = Squares.squareAt[row][col];
                    if (kind == 1) {
                        // A second king of the same side throws.
                        if (kingSquares[side] != -1) {
                            throw new PositionException("Too many kings");
                        }
                        kingSquares[side] = sq;
                    }

                    occupancy |= 1L << sq;
                    sideOccupancy[side] |= 1L << sq;
                    sideCounts[side]++;
                    pieceCounts[side][kind]++;
                    kindAt[sq] = kind;
                    sideAt[sq] = side;
                    bitboardsByPiece[side][kind] |= 1L << sq;
                    // Squares are gathered per side and kind in IntLists of capacity ten; IntList
                    // never grows, so an eleventh piece of one side and kind throws
                    // ArrayIndexOutOfBoundsException.
                    IntList list = intLists[side][kind];
                    if (list == null) {
                        list = new IntList(10);
                        intLists[side][kind] = list;
                    }
                    list.push(sq);
                }
                col += emptyField;
                // The check follows the advance, so a row may end exactly at column 8, and any
                // step past it throws.
                if (col > 8) {
                    throw new IllegalArgumentException("To many columns in: " + r);
                }
            }
            row--;
        }

        // Turns each gathered list into an ascending array; slots with no list get a new empty
        // array, so readers never meet null.
        for (int i = 0; i <= 1; i++) {
            for (int j = 0; j <= 6; j++) {
                IntList l = intLists[i][j];
                if (l != null) {
                    l.sort();
                    squaresByPiece[i][j] = l.toArray();
                } else {
                    squaresByPiece[i][j] = new int[0];
                }
            }

        }
        return occupancy;
    }

    /**
     * Sum of both sides' counts; for the standard start this is 16 + 16 = 32.
     */
    public final int pieceCount() {
        return sideCounts[0] + sideCounts[1];
    }

    /**
     * Combines only the FEN text's hash, which keeps it consistent with equals.
     */
    public int hashCode() {
        Position pos = this;
        int prime = 31;

        int result = 1;
        return prime * result + ((pos.fen == null) ? 0 : pos.fen.hashCode());
    }

    /**
     * Equal means same class and same FEN text, so a StartPosition and a Position parsed from the
     * same string are not equal.
     */
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Position other = (Position) obj;
        Position pos = this;

        if (pos.fen == null) {
            if (other.fen == null)
                return true;
            return false;
        }
        return pos.fen.equals(other.fen);
    }

    /**
     * Draws row 7 first, one symbol per square from PieceTables and '.' for empty squares, with
     * the two side counts underneath and every line prefixed with //.
     */
    public String toString() {
        String fen = this.fen;
        Position position = this;
        StringBuilder builder = new StringBuilder();
        builder.append("//   **************************\n");
        for (int row = 7; row >= 0; row--) {
            builder.append("//   *");
            for (int col = 0; col <= 7; col++) {
                final int sq = Squares.squareAt[row][col];
                final int kind = position.kindAt[sq];
                final int side = position.sideAt[sq];
                // Side 2 marks an empty square, whose kind is 0.
                final char c = side == 2 ? '.' : PieceTables.pieces[side][kind].symbol;
                builder.append(" ").append(c).append(" ");
            }
            builder.append("*\n");

        }
        builder.append("//   **************************");
        builder.append("\n//                     (").append(position.sideCounts[0]).append(", ").append(position.sideCounts[1]).append(")");

        return "Position [" + fen + "]\n\n" + builder.toString();
    }

}
