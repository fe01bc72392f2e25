/*
 * Turns the piece placement field of a FEN string into per-square arrays, per-color piece lists
 * and counts, and occupancy bitboards. parse allocates empty arrays and hands them to parseInto,
 * which fills them in place and returns the combined occupancy. The constructor then keeps those
 * same arrays. Identity rests on the source text alone, and toString draws the board with the
 * symbols held in DirectionTables.positions.
 */
package ch.alnono.commons.board;

import ch.alnono.commons.core.Tables;
import ch.alnono.commons.collections.IntStack;
import ch.alnono.commons.lookup.DirectionTables;
import ch.alnono.commons.lookup.SquareInfo;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Board position parsed from the piece placement part of a FEN string.
 */
public class Position implements Serializable {
  /**
   * Keyed by FEN letter. S and s are a second spelling of the knight and map to the same type as N
   * and n.
   */
  private static final Map<Character, Integer> PIECE_TYPE_BY_CHAR = new HashMap<Character, Integer>();
  private static final Map<Character, Integer> COLOR_BY_CHAR      = new HashMap<Character, Integer>();

  static {
    // piece types: 1 king, 2 queen, 3 rook, 4 bishop, 5 knight, 6 pawn
    PIECE_TYPE_BY_CHAR.put('k', 1);
    PIECE_TYPE_BY_CHAR.put('q', 2);
    PIECE_TYPE_BY_CHAR.put('r', 3);
    PIECE_TYPE_BY_CHAR.put('b', 4);
    PIECE_TYPE_BY_CHAR.put('n', 5);
    PIECE_TYPE_BY_CHAR.put('s', 5);
    PIECE_TYPE_BY_CHAR.put('p', 6);
    PIECE_TYPE_BY_CHAR.put('K', 1);
    PIECE_TYPE_BY_CHAR.put('Q', 2);
    PIECE_TYPE_BY_CHAR.put('R', 3);
    PIECE_TYPE_BY_CHAR.put('B', 4);
    PIECE_TYPE_BY_CHAR.put('N', 5);
    PIECE_TYPE_BY_CHAR.put('S', 5);
    PIECE_TYPE_BY_CHAR.put('P', 6);

    // colors: 0 white, 1 black
    COLOR_BY_CHAR.put('k', 1);
    COLOR_BY_CHAR.put('q', 1);
    COLOR_BY_CHAR.put('r', 1);
    COLOR_BY_CHAR.put('b', 1);
    COLOR_BY_CHAR.put('n', 1);
    COLOR_BY_CHAR.put('s', 1);
    COLOR_BY_CHAR.put('p', 1);
    COLOR_BY_CHAR.put('K', 0);
    COLOR_BY_CHAR.put('Q', 0);
    COLOR_BY_CHAR.put('R', 0);
    COLOR_BY_CHAR.put('B', 0);
    COLOR_BY_CHAR.put('N', 0);
    COLOR_BY_CHAR.put('S', 0);
    COLOR_BY_CHAR.put('P', 0);
  }

  /**
   * The text given to parse; equals and hashCode compare this string and nothing else.
   */
  private String source;

  public final int[]     pieceTypes;
  public final int[]     colors;
  /**
   * Per color, the king's square. It stays 0 when that color has no king, and holds the last one
   * parsed when it has several.
   */
  public final int[]     kingSquares;
  /**
   * squaresByType[color][type] lists that color's squares holding that type, sorted. Slot 0 and
   * any type with no piece hold an empty array, never null.
   */
  public final int[][][] squaresByType;
  public final int[][]   typeCounts;
  public final int[]     colorCounts;

  public final long   occupancy;
  public final long[] colorBitboards;

	/**
	 * Stores the given arrays themselves, not copies, so callers must not change them afterwards.
	 */
	protected Position(
			final String string,
			final int[] pieceTypes,
			final int[] colors,
			final int[][][] squaresByType,
			final int[][] typeCounts,
			final int[] colorCounts,
			final int[] kingSquares,
			final long occupancy,
			final long[] colorBitboards
	) {
    this.source = string;
    this.pieceTypes = pieceTypes;
		this.colors = colors;
    this.squaresByType = squaresByType;
		this.typeCounts = typeCounts;
		this.colorCounts = colorCounts;
		this.kingSquares = kingSquares;
    this.occupancy = occupancy;
    this.colorBitboards = colorBitboards;
  }

  public static Position parse(final String string) {
  	int[] pieceTypes = new int[64];
  	int[] colors =     new int[64];
  	int[][][] squaresByType = new int[2][7][];
  	int[][]   typeCounts    = new int[2][7];
  	int[]     colorCounts   = new int[2];
  	int[]     kingSquares   = new int[2];
  	long[]    colorBitboards = new long[2];
    long occupancy = parseInto(
        string, pieceTypes, colors,
        squaresByType, typeCounts, colorCounts, kingSquares, colorBitboards);
    return new Position(string, pieceTypes, colors, squaresByType, typeCounts, colorCounts, kingSquares, occupancy, colorBitboards);
  }

  /**
   * Resets pieceTypes and colors first. The count arrays and bitboards are only added to, so they
   * must start at zero. Throws IllegalArgumentException unless the text splits into exactly eight
   * rows, and on any character that is neither a digit 1 to 8 nor a known piece letter.
   */
  protected static long parseInto(
      final String string,
      final int[] pieceTypes,
      final int[] colors,
      final int[][][] squaresByType,
      final int[][] typeCounts,
      final int[] colorCounts,
      final int[] kingSquares, final long[] colorBitboards
  ) {
    long occupancy = 0L;
    Arrays.fill(pieceTypes, 0);
    // color 2 marks an empty square
    Arrays.fill(colors, 2);
    // split drops trailing empty strings, so a text ending in '/' yields fewer rows and is
    // rejected below.
    final String[] rows = string.split("/");

    IntStack[][] typedSquareCollectors = new IntStack[2][7];
    int rank = 7;
    int square;
    if(rows.length != 8) throw new IllegalArgumentException("Need 8 rows, got: " + rows.length);
    for(String row : rows) {
      int file = 0;
      for(int i = 0; i < row.length(); i++) {

        char depiction = row.charAt(i);
	      int skip = 1;
        // A digit advances the file without placing anything. In row 3p4 the 3 skips files 0 to 2,
        // a black pawn goes on file 3, and the 4 moves on to file 8.
        if('1' <= depiction && depiction <= '8') {
          String s = String.valueOf(depiction);
          skip = Integer.parseInt(s);
        }
        else {
          Integer pieceType = PIECE_TYPE_BY_CHAR.get(depiction);
          Integer color = COLOR_BY_CHAR.get(depiction);
          // Every letter in the type map is also in the color map, so color is non-null whenever
          // pieceType is.
          if(pieceType != null) {
	          square = Tables.squareAt[rank][file];
            if(pieceType == 1) kingSquares[color] = square;
            occupancy |= 1L << square;
            colorBitboards[color] |= 1L << square;
            colorCounts[color]++;
            typeCounts[color][pieceType]++;
            pieceTypes[square] = pieceType;
            colors[square] = color;
            IntStack typedSquares;
            if((typedSquares = typedSquareCollectors[color][pieceType]) == null)
              typedSquares = typedSquareCollectors[color][pieceType] =
                                 new IntStack(10);
            typedSquares.push(square);
          } else {
            throw new IllegalArgumentException("Unknown character: "+depiction);
          }
        }
        file += skip;
	      // Only overshoot is rejected. A row covering fewer than eight files is accepted, and its
	      // remaining squares stay empty.
	      if(file > 8) {
	      	throw new IllegalArgumentException("To many columns in: "+row);
	      }
      }
      rank--;
    }
    // Each stack becomes a sorted array, and a fresh empty array fills any slot without pieces.
    for(int color = 0; color <= 1; color++) {
      for(int type = 0; type <= 6; type++) {
        IntStack typeSquareStack;
        if((typeSquareStack = typedSquareCollectors[color][type]) != null) {
          typeSquareStack.sort();
          squaresByType[color][type] = typeSquareStack.toArray();
        } else {
          squaresByType[color][type] = new int[]{};
        }
      }
    }
    return occupancy;
  }
	
	/**
	 * Two texts for the same board, such as 44 instead of 8 in a row, or S instead of N, hash
	 * differently and are not equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((source == null) ? 0 : source.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(this == obj) return true;
		else if(obj == null) return false;
		else if(getClass() != obj.getClass()) return false;
		Position other = (Position) obj;
		if(source == null) {
			if(other.source != null) return false;
		}
		else if(!source.equals(other.source)) return false;
		return true;
	}
	
	/**
	 * Prints rank 7 first. An empty square shows '.', and an occupied one shows
	 * DirectionTables.positions[color][type].symbol, so a white king shows K and a black knight s.
	 * The last line gives the white and black piece counts.
	 */
	@Override
	public String toString() {
		final String source = this.source;
		final Position position = this;
		final StringBuilder sb = new StringBuilder();
		sb.append("//   **************************\n");
		for(int rank = 7; rank >= 0; rank--) {
			sb.append("//   *");
			for(int file = 0; file <= 7; file += 0x01) {
				final int square = Tables.squareAt[rank][file];
				final int k;
				final int p = position.pieceTypes[square];
				if(((k = position.colors[square]) == 2)) {
					sb.append(" " + '.' + " ");
				}
				else {
					final SquareInfo descriptor = DirectionTables.positions[k][p];
					sb.append(" " + descriptor.symbol + " ");
				}
			}
			sb.append("*\n");
		}
		sb.append("//   **************************");
		sb.append("\n//                     (" + position.colorCounts[0] + ", " +
		          position.colorCounts[1] + ")");
		return "Position [" + source + "]\n\n" + sb.toString();
  }

}
