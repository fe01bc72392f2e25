/*
 * Keeps a set of alternative passes for one plan, sorted cheapest first and narrowed as the search
 * proceeds. The constructor creates passes with this set as their source of slots, table and
 * counters, and drops the rejected ones. It then derives the union of slot masks, the overall
 * minimums and a mask of slot facts the passes share. addAssignment and removeAssignment toggle
 * flags on matching passes and refresh their bounds. applyPasses, removeUnsatisfied and
 * removeIncompatible null out passes and hand the count to removePasses, which compacts the array,
 * recomputes mask and minimums, and throws SearchException when nothing would remain.
 */
package ch.alnono.a.a.plan.pass;

import ch.alnono.commons.board.StartPosition;
import ch.alnono.commons.code.SymbolInfo;
import ch.alnono.commons.code.SymbolTable;
import ch.alnono.commons.squares.Tables;
import ch.alnono.commons.symbol.Symbol;
import ch.alnono.game.state.SearchException;
import ch.alnono.board.distance.PatternMap;
import ch.alnono.app.pathing.PieceAttacks;
import ch.alnono.a.a.plan.AbstractPlan;
import ch.alnono.a.a.plan.PassComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.scout.rt.platform.util.CollectionUtility;

public class PassSet extends AbstractPlan
{
  /**
   * The mask from the last computeMask call, without the common bits above 48; toString reads it.
   */
  public long          previousMask;
  /**
   * minMoves and minCount are separate minimums over all passes and may come from different
   * passes.
   */
  public int           minMoves, minCount, allSlots;
  /**
   * Used only for variant 0: entries 1, 2 and 4 hold the lowest minMoves among passes whose slot-0
   * position is 0, 25 and 24 respectively.
   */
  public int[]         bestByKind;

  public PassSet( int tableIndex, int variant, int[] slots, int[][] set, PatternMap table, PieceAttacks settings,
      int discardLimitMoves,int discardLimitTokens  )
  {
    super( tableIndex, variant, slots, table, settings );
    List<Pass> passes = new ArrayList<>( set.length );
    Pass created;
    for ( int i = 0; i < set.length; ++i )
    {
      // Pass.create reads this set's slots and table, which the super constructor has already set.
      if ( ( created = Pass.create( tableIndex, set[i], this, discardLimitMoves, discardLimitTokens ) ) != null )
      {
        passes.add( created );
      }
    }
    bestByKind = ( variant == 0 ) ? new int[5] : null;
    Collections.sort( passes, PassComparator.INSTANCE );
    this.passes = passes.toArray( new Pass[0] );
    for ( Pass pass : this.passes )
    {
      this.allSlots |= pass.slotMask;
    }
    recomputeMinimums();
    // The result is discarded here; the call only seeds previousMask, so later calls report just
    // the newly set bits.
    computeMask();
  }

  public final long applyPasses()
  {
    boolean update = false;
    int deltaCount = 0;
    for ( int i = 0; i < this.passes.length; ++i )
    {
      final Pass pass = this.passes[i];
      update |= pass.update( this );
      // A pass that reached a sentinel is nulled and counted for compaction.
      if ( pass.minMoves >= 2222 || pass.minCount >= 3333 )
      {
        this.passes[i] = null;
        deltaCount++;
      }
    }
    // Returns 0 when no pass changed; otherwise the result carries bit 60, set by removePasses.
    return update ? removePasses( deltaCount ) : 0;
  }

  private long computeMask()
  {
    // Returns 0 without touching previousMask when there is nothing to compare.
    if ( slots.length<=0 || passes.length <= 0 )
      return 0L;
    Pass basis = this.passes[0];
    // per slot of the first pass: bit slot, bit slot + 16 and bit slot + 32
    long mask = 0;
    for ( int current : basis.slotOf )
      mask |= ( 1L << current ) | ( 1L << ( current + 32 ) ) | ( 1L << ( current + 16 ) );
    long finalBits = 0, changed, pos;
    finalBits |= basis.bitsMask;
    // Bit s stays set while every pass uses slot s somewhere. Bit s + 16 stays while every pass
    // has slot s at the same index. Bit s + 32 stays while every pass has the basis position at
    // that index, or meets that position before any other use of slot s. Clearing bit s also
    // clears s + 32, and s + 16 is already clear by then, so that index is skipped for later
    // passes.
    for ( Pass next : passes )
    {
      finalBits &= next.bitsMask;
      for ( int i = 0; i < next.slotOf.length; ++i )
      {
        int current = basis.slotOf[i];
        if ( ( mask & ( 1L << current ) ) == 0 )
          continue;
        if ( basis == next )
          continue;
        int currentPos = basis.positions[i];
        int nextSlot = next.slotOf[i];
        int nextPos = next.positions[i];
        if ( currentPos == nextPos )
          continue;
        if ( nextSlot == current )
        {
          mask &= ~( 1L << ( current + 32 ) );
          continue;
        }
        mask &= ~( 1L << ( current + 16 ) );
        boolean samePos = false;
        boolean sameSlot = false;
        for ( int j = 0; j < next.slotOf.length; ++j )
        {
          pos = next.positions[j];
          if ( pos == currentPos )
          {
            sameSlot = true;
            samePos = true;
            break;
          }
          int slt = next.slotOf[j];
          if ( slt == current )
          {
            sameSlot = true;
            break;
          }
        }
        if ( !sameSlot )
        {
          mask &= ~( 1L << current );
          mask &= ~( 1L << ( current + 32 ) );
          continue;
        }
        if ( !samePos )
          mask &= ~( 1L << ( current + 32 ) );
      }
    }
    // the bits common to all passes go above bit 48
    changed = ( finalBits << 48 | mask ) & ~previousMask;
    previousMask = mask;
    return changed;
  }

  private long removePasses( int amount )
  {
    // Removing every pass means the plan cannot be met, which is reported as a SearchException
    // naming the variant.
    if ( this.passes.length == amount )
    {
      throw new SearchException( "No assignments possible for: " + Symbol.names[variant] );
    }
    this.passes = copyWithout( amount );

    // The mask is recomputed after compaction because passes[0], the basis, may now be a different
    // pass.
    long out = computeMask();
    recomputeMinimums();
    return out | 0x1000000000000000L;
  }

  private void recomputeMinimums()
  {
    if ( this.slots.length == 0 )
    {
      minMoves = 0;
      minCount = 0;
      return;
    }
    // Starting from the sentinels means a set whose passes are all null reports 2222 and 3333.
    int moves = 2222, energy = 3333;
    if ( this.bestByKind != null )
    {
      bestByKind[1] = 2222;
      bestByKind[2] = 2222;
      bestByKind[4] = 2222;
    }
    for ( int i = 0; i < this.passes.length; ++i )
    {
      Pass pass = this.passes[i];
      if ( pass == null )
        continue;
      if ( moves > pass.minMoves )
      {
        moves = pass.minMoves;
      }
      if ( energy > pass.minCount )
        energy = pass.minCount;

      if ( this.bestByKind != null )
      {
        // extra[0] is the position assigned to slot 0, or -1 when the pass leaves slot 0 unused,
        // which matches none of these cases.
        if ( pass.extra[0] == 24 && pass.minMoves < this.bestByKind[4] )
        {
          this.bestByKind[4] = pass.minMoves;
        } else if ( pass.extra[0] == 25 && pass.minMoves < this.bestByKind[2] )
        {
          this.bestByKind[2] = pass.minMoves;
        } else if ( pass.extra[0] == 0 && pass.minMoves < this.bestByKind[1] )
        {
          this.bestByKind[1] = pass.minMoves;
        }
      }
    }
    this.minMoves = moves;
    this.minCount = energy;
  }

  private Pass[] copyWithout( int amount )
  {
    // The caller's count must equal the number of null entries, because newData is sized from it.
    assert CollectionUtility
        .arrayListWithoutNullElements( Arrays.asList( this.passes ) )
        .size() == this.passes.length - amount;
    allSlots = 0;
    Pass[] newData = new Pass[this.passes.length - amount];
    int index = 0;
    for ( Pass pass : this.passes )
    {
      if ( pass != null )
      {
        newData[index++] = pass;
        allSlots |= pass.slotMask;
      }
    }
    return newData;
  }

  public final long removeUnsatisfied( int usedBits )
  {
    assert variant == 5;

    int amount = 0;
    outer: for ( int i = 0; i < this.passes.length; i++ )
    {
      final Pass pass = this.passes[i];
      // Passes with minCount 0 are always removed; others stay only when some slot meets both the
      // neighbour and usedBits tests, which moves the scan on to the next pass.
      if ( pass.minCount != 0 )
      {
        for ( int index = 0; index < slots.length; index++ )
        {
          int bitIndx = Tables.bitIndex[this.slots[index]];
          int current = pass.slotOf[index];
          if ( Tables.bitIndex[StartPosition.Generator.neighbours[tableIndex][current]] != bitIndx - 1 )
            continue;
          if ( ( usedBits & ( 1 << current ) ) == 0 )
            continue;
          continue outer;
        }
      }

      this.passes[i] = null;
      amount++;
    }
    // Removal goes through removePasses, so dropping every pass throws SearchException.
    return amount > 0 ? removePasses( amount ) : 0;
  }

  public final boolean addAssignment( int value, boolean present )
  {
    int result = 0;
    // In variant 0, every value whose bit index is neither 0 nor 7 maps to slot 0; other values
    // use the adjacency table.
    int sl = ( variant == 0 && Tables.bitIndex[value] != 0
        && Tables.bitIndex[value] != 7 ) ? 0
            : StartPosition.Generator.adjacency[value];
    for ( Pass pass : this.passes )
    {
      if ( pass.valueIndex[sl] != value )
        continue;
      pass.activeBits |= ( 1 << pass.slotByIndex[sl] );
      // Compares the bound from before update: a pass within 3 moves of the set minimum, such as
      // 13 against 10, triggers a recompute.
      if ( pass.minMoves - 3 <= this.minMoves )
      {
        // minimums need to be recomputed
        result |= 4;
      }
      if ( present )
      {
        pass.activeBits |= ( 1 << ( pass.slotByIndex[sl] + 16 ) );
      }
      result |= 2;
      pass.update( this );
    }
    if ( ( result & 4 ) != 0 )
    {
      this.recomputeMinimums();
    }

    // Returns true when any pass matched the value, whether or not its bounds changed.
    if ( result != 0 )
      return true;
    return false;
  }

  public final long removeIncompatible( final int moveSlack, final int captureSlack, int[] blockingPlans )
  {
    if ( slots.length == 0 || this.passes.length == 0 )
      return 0;

    int needsClean = 0, index;
    for ( int i = 0; i < passes.length; ++i )
    {
      final Pass pass = this.passes[i];
      boolean candidate = false;
      // For example, with a set minimum of 6 and moveSlack 2, a pass of 9 moves is dropped but one
      // of 8 is kept.
      if ( pass.minMoves > this.minMoves + moveSlack )
        candidate = true;
      else if ( pass.minCount > this.minCount + captureSlack )
        candidate = true;
      else if ( blockingPlans != null )
      {
        for ( int pos : pass.positions )
        {
          index = SymbolInfo.groupTable[pos];
          // A group entry of -1 or of this variant is free; any other variant claims the group and
          // excludes the pass.
          if ( blockingPlans[index] == -1 || blockingPlans[index] == variant )
            continue;
          candidate = true;
          break;
        }
      }
      if ( !candidate )
        continue;
      this.passes[i] = null;
      needsClean++;
    }
    return needsClean > 0 ? removePasses( needsClean ) : 0;
  }

  public final void removeAssignment( int value )
  {
    int sl = ( variant == 0 && Tables.bitIndex[value] != 0
        && Tables.bitIndex[value] != 7 ) ? 0
            : StartPosition.Generator.adjacency[value];

    for ( final Pass passe : this.passes )
    {
      final Pass pass = passe;
      if ( pass.valueIndex[sl] != value )
        continue;

      int slot = pass.slotByIndex[sl];
      // ~(1 << slot) already has bit slot + 16 set, so this clears only the assigned bit and keeps
      // the present bit.
      pass.activeBits &= ( ~( 1 << slot ) ) | ( 1 << ( slot + 16 ) );
      pass.update( this );
    }
    // Unlike addAssignment, the minimums are recomputed here unconditionally.
    this.recomputeMinimums();
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append( "P [" + Symbol.names[variant] + "]\n" );
    if ( slots.length == 0 )
    {
      sb.append( "  Empty" );
      return sb.toString();
    }
    sb.append( "  MMOverAll: " + minMoves + ", MCOverAll: " + minCount );
    sb.append( "\n  EPS: {" + Tables.labels( this.slots ) + "}\n" );
    sb.append( "  DefA: {" );
    if ( this.passes != null && this.passes.length > 0 )
    {
      boolean first = true;
      for ( int i = 0; i < this.slots.length; ++i )
      {
        int sl = this.passes[0].slotOf[i];
        // DefA lists bit s + 16 and AddAlwAss lists bit s of the last computed mask, taking the
        // slots from the first pass.
        if ( ( this.previousMask & ( 1L << ( sl + 16 ) ) ) != 0L )
        {
          if ( first )
          {
            first = false;
          } else
            sb.append( ", " );
          sb.append( SymbolTable.symbols[tableIndex][sl].toString()
              + "->" + Tables.label( this.slots[i] ) );
        }
      }
    }

    sb.append( "}\n  AddAlwAss: {" );

    if ( this.passes != null && this.passes.length > 0 )
    {
      boolean first = true;
      for ( int i = 0; i < this.slots.length; ++i )
      {
        int sl = this.passes[0].slotOf[i];
        if ( ( this.previousMask & ( 1L << sl ) ) != 0L )
        {
          if ( first )
          {
            first = false;
          } else
            sb.append( ", " );
          sb.append( SymbolTable.symbols[tableIndex][sl].toString() );
        }
      }
    }
    sb.append( "}\n  PASS count: " + this.passes.length + "\n" );

    return sb.toString();
  }

}
