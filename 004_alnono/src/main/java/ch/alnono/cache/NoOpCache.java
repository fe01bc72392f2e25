/*
 * Cache that keeps nothing: probeAndStore always returns true, so no state is ever reported as
 * seen, and size, capacity and invocation counts stay zero with one partition.
 */
package ch.alnono.cache;

public final class NoOpCache implements Cache {
  @Override
  public final void newStrategy(long strategy) {
    // nothing
  }

  @Override
  public final boolean probeAndStore(int depth, BoardState boardState) {
    return true;
  }

  @Override
  public final long getGraph() {
    return 0;
  }

  @Override
  public final long getCapacity() {
    return 0;
  }

  @Override
  public final int getPartitionCount() {
    return 1;
  }

  @Override
  public final long getTotalInvocations() {
    return 0;
  }
}
