/*
 * Mutable holder of four public long search counters and measurements.
 */
package ch.alnono.solver.cache;

public final class SearchStats {

  public long minimum,maximum,strategyCount,duration;
  
  }
