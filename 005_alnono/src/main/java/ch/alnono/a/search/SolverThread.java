/*
 * Runs a solving task on its own thread and records any uncaught failure, except AbortedException,
 * in the shared search result as an Exception status with a truncated stack trace.
 */
package ch.alnono.a.search;

import ch.alnono.solver.search.cook.AbortedException;

public final class SolverThread extends Thread {

  public SolverThread(Runnable target, SearchResult searchResult) {
    super(target);
    // Keep track of failures occurring in a solving thread.
    setUncaughtExceptionHandler((thread, throwable) -> {
      if (!(throwable instanceof AbortedException)) {
        searchResult.stats.status = Verdict.Exception;
        searchResult.stats.failure = SolutionFormatter.stackTraceToString(throwable);
      }
    });
  }
}
