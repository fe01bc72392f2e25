/*
 * Runs a solver task on its own thread. On an uncaught failure other than CacheException, it
 * prints the truncated stack trace and stores it in the shared results with an Exception verdict.
 * A CacheException is ignored without any output.
 */
package ch.alnono.solver.io;

import ch.alnono.commons.indexed.bits.ChessUtils;
import ch.alnono.solver.cache.CacheException;

public final class SolverThread extends Thread {
	
	public SolverThread(Runnable r, SearchContext sctx, ChessUtils chessUtils) {
		super(r);
		setUncaughtExceptionHandler((t, e) -> {
			if (!(e instanceof CacheException)) {
				String st = SolverReport.stackTraceOf(e);
				chessUtils.println(st);
				sctx.results.verdict = ResultStatus.Exception;
				sctx.results.exceptionMessage = st;
			}
		});
	}
}
