/*
 * Holds the shared state of a plan: a table index, a variant number, the slot values, the
 * candidate passes, a pattern map, attack settings and eight counters. Hashing and equality use
 * the table index, slots, passes and variant, and equals also requires the same runtime class, so
 * plans of different subclasses never compare equal.
 */
package ch.alnono.a.a.plan;

import ch.alnono.board.distance.PatternMap;
import ch.alnono.app.pathing.PieceAttacks;
import ch.alnono.a.a.plan.pass.Pass;
import ch.alnono.service.model.plan.pass.StoredPass;

import java.io.Serializable;
import java.util.Arrays;

abstract public class AbstractPlan implements Serializable
{
  public final int    tableIndex, variant;
  public final int[]  slots;
  /**
   * The second constructor leaves this unset; PassSet fills it and later replaces it with
   * compacted copies, and hashCode and equals read it.
   */
  public Pass[]       passes;
  public final PatternMap table;
  /**
   * Eight entries when built by the second constructor; the first constructor leaves it null, and
   * clearCounters needs it set.
   */
  public int[]        counters;
  public final PieceAttacks     settings;

  public AbstractPlan( int tableIndex, int variant, int[] slots, StoredPass[] passes, 
      PatternMap table, PieceAttacks settings )
  {
    this.tableIndex = tableIndex;
    this.variant = variant;
    this.slots = slots;
    this.table = table;
    this.passes = passes;
    this.settings = settings;
  }

  /**
   * Zeroes each positive counter and returns true if any was positive; negative entries are left
   * unchanged.
   */
  public final boolean clearCounters()
  {
    boolean dirty = false;
    for ( int i = 0; i < counters.length; ++i )
    {
      if ( counters[i] > 0 )
      {
        dirty = true;
        counters[i] = 0;
      }
    }
    return dirty;
  }

  public AbstractPlan( int tableIndex, int variant, int[] slots, PatternMap table, PieceAttacks settings )
  {
    this.tableIndex = tableIndex;
    this.variant = variant;
    this.slots = slots;
    this.table = table;
    counters = new int[8];
    this.settings = settings;
    // Important: passes need to be intialized in the subclass
  }

  @Override
  public int hashCode()
  {
    int prime = 31;
    int result = 1;
    result = prime * result + tableIndex;
    result = prime * result + Arrays.hashCode( slots );
    result = prime * result + Arrays.hashCode( passes );
    result = prime * result + variant;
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
    return equalsPlan( obj );
  }

  /**
   * Casts without checking, so the caller must already have matched the class, as equals does.
   */
  protected final boolean equalsPlan( Object obj )
  {
    AbstractPlan other = (AbstractPlan) obj;
    if ( tableIndex != other.tableIndex )
    {
      return false;
    }
    if ( !Arrays.equals( slots, other.slots ) )
    {
      return false;
    }
    if ( !Arrays.equals( passes, other.passes ) )
    {
      return false;
    }
    if ( variant != other.variant )
    {
      return false;
    }
    return true;
  }
}
