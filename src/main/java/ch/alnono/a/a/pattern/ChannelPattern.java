/*
 * Describes a pattern on a 64-square board for one side. Fixed squares must hold that side's piece
 * kind 6, a target square must hold a given kind, masked squares must not hold the pattern's own
 * kind, and an optional required field must be marked. The constructor derives the target square
 * and kind from the position, plus a bit set over pairs of consecutive fixed squares outside the
 * side's colour class. matches tests a Position against these rules, and toString draws them as a
 * board.
 */
package ch.alnono.a.a.pattern;

import ch.alnono.commons.chess.Position;
import ch.alnono.commons.chess.StartPosition;
import ch.alnono.commons.moves.Symbol;
import ch.alnono.commons.moves.PieceTable;
import ch.alnono.commons.pieces.PieceTables;
import ch.alnono.commons.board.Layout;
import ch.alnono.commons.board.Squares;
import ch.alnono.analysis.tables.BoardTables;

import java.util.Arrays;

import org.eclipse.scout.rt.platform.util.Assertions;

public final class ChannelPattern
{
  public final int     targetIndex, position;
  /**
   * Other names, as 002's movegen (Pafc) and officer tasks read them: blocking and guarded =
   * needsFcSmallerTt, square = targetIndex, man and target = position, squareMask = mask, pawnMask
   * = classBits.
   */
  public final boolean blocking, guarded;
  public final int square, man, target, pawnMask;
  public final long squareMask;
  public final long    mask;
  public final boolean needsFcSmallerTt;
  public final int     classBits;
  private final int[]  fixedIndices;
  private int          requiredIndex;
  private int          kindIndex;
  private int          targetType;
  private final int    type;

  public ChannelPattern( int type, int kindIndex, int[] fixedIndices, int position,
      boolean needsFCsmallerTT, long mask )
  {
    this( type, kindIndex, fixedIndices, position, -1, needsFCsmallerTT, mask );
  }

  public ChannelPattern( int type, int kindIndex, int[] fixedIndices, int position,
      int requiredIndex, boolean needsFCsmallerTT, long mask )
  {
    super();
    this.needsFcSmallerTt = needsFCsmallerTT;
    this.requiredIndex = requiredIndex;
    this.type = type;
    this.kindIndex = kindIndex;
    this.fixedIndices = fixedIndices;
    // assertLessOrEqual returns its argument, so position is kept only when it is at most 15.
    this.position = Assertions.assertLessOrEqual( position, 15 );
    this.mask = mask;
    targetIndex = StartPosition.START.squareTable[type][position];
    targetType = Symbol.lengthsA[position];

    // create classBits-mask: one bit for each pair of consecutive fixed squares outside the colour class
    int classBit, last = -1;
    boolean lastWasColorClass = true;
    boolean nextIsColorClass;
    int bits = 0;
    for ( int n : fixedIndices )
    {
      nextIsColorClass = typeColorClass( n );
      // lastWasColorClass starts as true, so the first fixed square never sets a bit; a bit needs
      // two consecutive squares that are both outside the class.
      if ( lastWasColorClass || nextIsColorClass )
      {
        last = n;
        lastWasColorClass = nextIsColorClass;
        continue;
      }
      classBit = Squares.levelOf[Math.min( n, last )];
      // Shift binds more loosely than +, so this sets bit levelOf + 8; level 2 gives bit 10.
      bits |= 1 << classBit + 8;
      last = n;
      lastWasColorClass = nextIsColorClass;
    }
    classBits = bits;
    blocking = guarded = needsFcSmallerTt;
    square = targetIndex;
    man = target = this.position;
    squareMask = mask;
    pawnMask = bits;
  }

  private boolean typeColorClass( int square )
  {
    return Squares.colorOf[square] == Layout.sides[type];
  }

  public final boolean matches( Position state, boolean[] restrictedFields )
  {
    // A required field must be marked in restrictedFields before any square is checked.
    if ( requiredIndex >= 0 && !restrictedFields[requiredIndex] )
      return false;

    // This local shadows the field: it is the piece kind from kindIndex, while this.type is the
    // colour compared against state.colors.
    int type = Symbol.lengthsA[kindIndex];

    for ( int i = 0; i <= 63; ++i )
    {
      if ( ( mask & ( 1L << i ) ) != 0 )
      {
        if ( state.colors[i] == this.type && state.pieceTypes[i] == type )
          return false;
      }
    }

    for ( int i = 0; i < fixedIndices.length; ++i )
    {
      int fix = fixedIndices[i];
      int idx = 6;
      // Kind 6 is the piece that every fixed square must hold for this side.
      if ( !( state.colors[fix] == this.type && state.pieceTypes[fix] == idx ) )
        return false;
    }

    if ( !( state.colors[targetIndex] == this.type && state.pieceTypes[targetIndex] == targetType ) )
      return false;

    return true;
  }

  @Override
  public final String toString()
  {
    String[] data = new String[64];
    Arrays.fill( data, "-" );
    int len = fixedIndices.length;
    for ( int i = 0; i < len; ++i )
    {
      data[fixedIndices[i]] = String.valueOf( PieceTables.pieces[type][6].label );
    }
    data[targetIndex] = String.valueOf( PieceTables.pieces[type][targetType].label );
    Symbol symbol = PieceTable.pieces[type][kindIndex];
    data[symbol.text] = String.valueOf( PieceTables.pieces[type][symbol.family.piece].label );
    if ( requiredIndex >= 0 )
      data[requiredIndex] = "X";
    for ( int i = 0; i <= 63; ++i )
    {
      if ( ( mask & ( 1L << i ) ) != 0 )
        data[i] = " ";
    }
    StringBuilder sb = new StringBuilder( "\n" );
    sb.append( "needsFCSmallerTT: " ).append( needsFcSmallerTt ).append( "\n" );
    sb.append( BoardTables.formatBoard( data ) );
    return sb.toString();
  }
}
