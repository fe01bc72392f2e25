/*
 * Orders Pass objects by ascending moveCount, then ascending captureCount; PassTable sorts its
 * passes with the shared INSTANCE.
 */
package ch.alnono.bidding.model;

import ch.alnono.bidding.model.pass.Pass;

import java.util.Comparator;

public final class PassComparator implements Comparator {
  public static final PassComparator INSTANCE = new PassComparator();

  @Override
  public final int compare(Object o1, Object o2) {
    Pass p1 = (Pass)o1, p2 = (Pass)o2;

    if (p1.moveCount < p2.moveCount) return -1;
    if (p1.moveCount > p2.moveCount) return 1;
    return Integer.compare(p1.captureCount, p2.captureCount);
  }
}
