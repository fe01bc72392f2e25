/*
 * Unchecked exception type for the cache package, with no members.
 */
package ch.alnono.solver.cache;

public final class CacheException extends RuntimeException {
  
  }
