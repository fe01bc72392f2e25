/*
 * Orders passes by ascending minMoves and breaks ties by ascending minCount, so sorting puts the
 * cheapest pass first; for example (3,5) comes before (3,7), which comes before (4,0).
 */
package ch.alnono.a.a.plan;

import ch.alnono.a.a.plan.pass.Pass;

import java.util.Comparator;

public final class PassComparator implements Comparator
{
  public static final PassComparator INSTANCE = new PassComparator();
  
  public PassComparator() {}

  @Override
  public final int compare( Object objA, Object objB )
  {
    Pass a = (Pass)objA;
    Pass b = (Pass)objB;
    if ( a.minMoves < b.minMoves )
    {
      return -1;
    }

    if ( a.minMoves <= b.minMoves )
    {
      if ( a.minCount == b.minCount )
      {
        return 0;
      }

      if ( a.minCount < b.minCount )
      {
        return -1;
      }
    }
    return 1;
  }
}
