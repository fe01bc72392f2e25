/*
 * Groups the mutable state one solve shares: strategy operators, a piece cache, an abort flag, a
 * position cache, a flag object, the current path and the SolverResult. The abort flag, position
 * cache and path are volatile, so a write from one thread is seen by the others. createDefault
 * fills in fresh objects and leaves the operators, position cache and path null.
 */
package ch.alnono.solver.cache;

import ch.alnono.chess.castling.PieceCache;
import ch.alnono.cache.impl.PositionCache;
import ch.alnono.commons.util.sync.VolatileFlag;
import ch.alnono.path.PathStack;
import ch.alnono.search.strategy.StrategyPattern;

/**
 * Contains all the data we need.
 */
public final class SolverState {
    public StrategyPattern[]                  operators;
    public final PieceCache             model;
    public volatile boolean                        aborted;
    public volatile PositionCache solutionCache;
    public VolatileFlag                config;
    public volatile PathStack                      trace;
    public final SolverResult                      stats;
    /** The same object as stats. */
    public final SolverResult                      result;

    public SolverState(
            StrategyPattern[] operators, PieceCache model, boolean aborted,
            PositionCache sols, VolatileFlag config, PathStack trace, SolverResult stats ) {
        this.operators     = operators;
        this.model         = model;
        // The aborted argument is not used; every new state starts unaborted.
        this.aborted       = false;
        this.solutionCache = sols;
        this.config        = config;
        this.trace         = trace;
        this.stats         = stats;
        this.result        = stats;
    }

    public static SolverState createDefault() {
        return new SolverState(null, new PieceCache(), false, null, new VolatileFlag(), null, new SolverResult());
    }
}
