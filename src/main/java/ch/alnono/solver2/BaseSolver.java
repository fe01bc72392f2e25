/*
 * Shared base for the seeking, playing, slave and file-consuming solvers. It keeps the solver id,
 * parameters, the shared stop flag and the per-solver SolverState that subclasses report their
 * stats into, and it builds the output helper from the parameters; each subclass does all of its
 * work in solve().
 */
package ch.alnono.solver2;

import ch.alnono.commons.util.sync.BoardHelper;
import ch.alnono.commons.util.sync.VolatileFlag;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.solver.cache.SolverState;

public abstract class BaseSolver {
    public final BoardHelper logger;
    public final AlnonoParameters parameters;
    public final int solverId;
    public final SolverState context;
    public final VolatileFlag stopFlag;

    public abstract void solve();

    public BaseSolver(int solverId, AlnonoParameters parameters, VolatileFlag stopFlag, SolverState context) {
        this.parameters = parameters;
        this.solverId = solverId;
        this.stopFlag = stopFlag;
        this.context = context;
        logger = new BoardHelper(parameters);
    }
}
