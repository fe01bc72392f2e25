/*
 * Interface for caches of board states probed with a depth that report size and invocation
 * statistics; getInfo sums up class name, capacity and partition count.
 */
package ch.alnono.cache;

public interface Cache {
  void newStrategy(long strategy);

  boolean probeAndStore(int depth, BoardState boardState);

  long getGraph();

  long getCapacity();

  int getPartitionCount();

  long getTotalInvocations();

  default long getInvocationCount() {
    return -1L;
  }

  default CacheInfo getInfo() {
    return new CacheInfo(getClass().getSimpleName(), getCapacity(), getPartitionCount());
  }
}
