package ch.alnono.solver;

import ch.alnono.commons.util.sync.BoardHelper;
import ch.alnono.engine.solver.support.SolverAbortedException;
import ch.alnono.solver.cache.ResultType;
import ch.alnono.solver.cache.SolverState;

public final class SolverThread extends Thread {

  /**
   * Constructs a new solver thread with a custom uncaught exception handler. Registers a handler to
   * log non-abort exceptions and update the solver state.
   *
   * @param r the runnable task to execute
   * @param solverState the solver state holding thread results and statistics
   * @param logger the logger for outputting stack traces
   */
  public SolverThread(Runnable r, SolverState solverState, BoardHelper logger) {
    // The handler below runs only for throwables that escape r.
    super(r);

    // Register custom handler to catch unhandled exceptions in a thread and
    // store the stack trace in the solver state
    setUncaughtExceptionHandler((Thread t, Throwable e) -> {
      // An abort is treated as a normal stop: it is neither logged nor recorded, so the state
      // keeps whatever result type it already has.
      if (!(e instanceof SolverAbortedException)) {
        String stackTrace = SolutionReport.stackTraceOf(e);
        logger.log(stackTrace);
        solverState.stats.resultType = ResultType.Exception;
        solverState.stats.message = stackTrace;
      }
    });
  }
}
