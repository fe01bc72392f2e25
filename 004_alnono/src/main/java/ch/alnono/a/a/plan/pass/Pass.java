/*
 * A pass is one candidate assignment of positions to slots, with lower bounds on the moves and
 * captures it would need. create estimates these bounds from the owning PassSet's distance maps
 * and rejects the pass if any estimate reaches the 2222 or 3333 sentinels or exceeds the caller's
 * limits. update later recomputes the bounds from the assignment flags in activeBits and the set's
 * counters. Slot numbers come from SymbolInfo.groupTable and index the 16-entry valueIndex, extra
 * and slotByIndex arrays.
 */
package ch.alnono.a.a.plan.pass;

import ch.alnono.commons.board.StartPosition;
import ch.alnono.commons.code.SymbolInfo;
import ch.alnono.commons.code.SymbolTable;
import ch.alnono.commons.squares.Tables;
import ch.alnono.board.distance.DistanceMap;

import java.io.Serializable;
import java.util.Arrays;

public class Pass implements Serializable
{
  /**
   * wideCount counts positions whose slot is 8 or more; slotMask has bit s set for each slot s
   * used.
   */
  public final int    tableIndex, wideCount, slotMask;
  public final int[]  positions, slotOf, valueIndex, extra, slotByIndex;
  public int          minMoves, minCount;
  /**
   * Bit i marks the position at index i as assigned, and bit i + 16 marks it as present; PassSet
   * sets these bits and update reads them.
   */
  public int          activeBits;
  /**
   * Holds at most one bit: the one from the last position whose slot is 8 or more and whose
   * position is 34 or more, or 0 if there is none.
   */
  public final long bitsMask;

  protected Pass( int tableIndex, int[] positions, int[] valueIndex, int minMoves, int minCount,
      int[] slots )
  {
    super();
    this.tableIndex = tableIndex;
    this.positions = positions;
    slotOf = new int[positions.length];
    // index of the position per slot, -1 when the slot is unused
    slotByIndex = new int[16];
    Arrays.fill( slotByIndex, -1 );

    int allSlots = 0;
    int wide = 0;
    int pos;
    long singleBits = 0;
    for ( int i = 0; i < this.positions.length; ++i )
    {
      pos = this.positions[i];
      int sl = SymbolInfo.groupTable[pos];
      if ( sl >= 8 )
        wide++;

      slotOf[i] = sl;
      // slotByIndex has 16 entries, so every slot from groupTable must be below 16; if a slot is
      // used twice, the later index is kept.
      slotByIndex[sl] = i;
      allSlots |= ( 1 << sl );

      if ( sl >= 8 && pos >= 34 )
        singleBits = 1L << Tables.bitIndex[SymbolInfo.partnerTable[this.tableIndex][pos]];
    }
    this.bitsMask = singleBits;
    wideCount = wide;
    slotMask = allSlots;
    this.valueIndex = valueIndex;
    this.minMoves = minMoves;
    this.minCount = minCount;
    this.extra = slots;
  }

  public final boolean update( PassSet ruleSet )
  {
    DistanceMap distances;
    int pos, moves = 0, energy = 0, value, sl;
    for ( int i = 0; i < ruleSet.slots.length; ++i )
    {
      pos = this.positions[i];
      sl = this.slotOf[i];
      // An assigned position whose symbol code already matches the wanted value costs a fixed
      // amount: 2, or 3 at position 24 or 25. It costs 2 more when the present bit is set, so a
      // present assignment at 24 costs 5.
      if ( ( activeBits & ( 1 << i ) ) != 0
          && SymbolTable.symbols[this.tableIndex][pos].code == ruleSet.slots[i] )
      {
        // Already there
        assert ruleSet.counters[sl] == 0;
        moves += pos == 24 || pos == 25 ? 3 : 2;
        if ( ( activeBits & ( 1 << ( i + 16 ) ) ) != 0 )
          moves += 2;
        continue;
      }

      distances = ruleSet.table.distanceMaps[pos];
      value = ruleSet.slots[i];
      // Below 34, a value equal to the start neighbour costs nothing, or 1 at positions 24 and 25;
      // any other value uses the attack distance.
      if ( pos < 34 && value == StartPosition.Generator.neighbours[this.tableIndex][pos] )
        moves += pos == 24 || pos == 25 ? 1 : 0;
      else
        moves += distances.attackDistance( value );
      // Only slots below 8 have a counter, since counters holds eight entries.
      if ( sl < 8 )
        moves += ruleSet.counters[sl];
      energy += distances.minCaptures[distances.position.code][value];
    }
    // Returns true only when either bound changed; PassSet uses this to decide whether to compact
    // and recompute.
    if ( this.minMoves == moves && this.minCount == energy )
    {
      return false;
    }
    this.minMoves = moves;
    this.minCount = energy;
    return true;
  }

  public static Pass create( int tableIndex, int[] positions, PassSet ruleSet, int maxMoves, int maxCount )
  {
    int minMoves = 0;
    DistanceMap distances;
    int minCount = 0;
    int value, sl, pos;
    int[] valueIdx = new int[16];
    int[] extra = new int[16];
    Arrays.fill( valueIdx, -1 );
    Arrays.fill( extra, -1 );

    for ( int i = 0; i < ruleSet.slots.length; ++i )
    {
      pos = positions[i];
      value = ruleSet.slots[i];
      sl = SymbolInfo.groupTable[pos];
      valueIdx[sl] = value;
      extra[sl] = pos;

      // Positions 34 to 289 are summed in this loop and positions below 34 in the next one;
      // positions above 289 add nothing to the bounds.
      if ( pos >= 34 && pos <= 289 )
      {
        distances = ruleSet.table.distanceMaps[pos];
        int estMoves = distances.attackDistance( value );
        int estCount = distances.minCaptures[distances.position.code][value];

        // 2222 and 3333 mark a value as unreachable, and a single such estimate discards the whole
        // pass.
        if ( estMoves >= 2222 || estCount >= 3333 )
          return null;

        minMoves += estMoves;
        minCount += estCount;
      }
    }
    for ( int i = 0; i < ruleSet.slots.length; ++i )
    {
      pos = positions[i];
      if ( pos < 34 )
      {
        value = ruleSet.slots[i];
        distances = ruleSet.table.distanceMaps[pos];
        int estMoves;
        if ( value == StartPosition.Generator.neighbours[tableIndex][pos] )
          estMoves = pos == 24 || pos == 25 ? 1 : 0;
        else
          estMoves = distances.attackDistance( value );

        int estCount = distances.minCaptures[distances.position.code][value];
        if ( estMoves >= 2222 || estCount >= 3333 )
          return null;

        minMoves += estMoves;
        minCount += estCount;
      }
    }
    // For example, with maxMoves 10, estimates of 4 and 7 sum to 11 and the pass is rejected.
    if ( maxMoves < minMoves || maxCount < minCount )
      return null;

    return new Pass( tableIndex, positions, valueIdx, minMoves, minCount, extra );
  }

  /**
   * The hash follows minMoves and minCount, so it changes whenever update changes them.
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + Arrays.hashCode( valueIndex );
    result = prime * result + minCount;
    result = prime * result + minMoves;
    return result;
  }

  @Override
  public boolean equals( Object obj )
  {
    if ( this == obj )
    {
      return true;
    }
    if ( obj == null )
    {
      return false;
    }
    if ( getClass() != obj.getClass() )
    {
      return false;
    }
    return equalsPass( (Pass) obj );
  }

  /**
   * activeBits and bitsMask take no part in equality.
   */
  protected final boolean equalsPass( Pass other )
  {
    if ( slotMask != other.slotMask )
    {
      return false;
    }
    if ( tableIndex != other.tableIndex )
    {
      return false;
    }
    if ( !Arrays.equals( valueIndex, other.valueIndex ) )
    {
      return false;
    }
    if ( !Arrays.equals( slotOf, other.slotOf ) )
    {
      return false;
    }
    if ( minCount != other.minCount )
    {
      return false;
    }
    if ( minMoves != other.minMoves )
    {
      return false;
    }
    if ( wideCount != other.wideCount )
    {
      return false;
    }
    if ( !Arrays.equals( positions, other.positions ) )
    {
      return false;
    }
    if ( !Arrays.equals( extra, other.extra ) )
    {
      return false;
    }
    return true;
  }

  @Override
  public String toString()
  {
    StringBuilder buffer = new StringBuilder( "Pass [mM=" + minMoves + ", mC=" + minCount + "]  {" );
    int cnt = 0;
    for ( int p : positions )
    {
      if ( cnt++ > 0 )
        buffer.append( ", " );
      buffer.append( SymbolTable.symbols[tableIndex][p] );
    }
    buffer.append( "\n" );
    return buffer.toString();
  }

}
