/*
 * Holds what every solver shares: its id, the parameters, the FlagRef whose true value stops
 * PlayingSolver's loop, the SolverContext that receives results, and a Reporter built from the
 * parameters; subclasses supply run.
 */
package ch.alnono.slave;

import ch.alnono.app.solver.slave.context.SolverContext;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.commons.solving.context.Reporter;
import ch.alnono.commons.util.ref.FlagRef;

public abstract class SolverBase {
    public final Reporter reporter;
    public final int solverId;
    public final FlagRef context;
    public final SolverContext stats;

    public final AlnonoParameters parameters;

    public SolverBase(int solverId, AlnonoParameters parameters, FlagRef context, SolverContext stats) {
        this.parameters = parameters;
        this.solverId = solverId;
        this.context = context;
        this.stats = stats;
        this.reporter = new Reporter(parameters);
    }

    public abstract void run();
}
