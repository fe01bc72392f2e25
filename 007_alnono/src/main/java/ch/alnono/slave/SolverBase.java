package ch.alnono.slave;

import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.commons.solving.context.Reporter;
import ch.alnono.commons.solving.context.SolverContext;
import ch.alnono.core.solver.slave.stats.SolverStats;

public abstract class SolverBase {
    public final Reporter reporter;
    public final int solverId;
    public final SolverContext context;
    public final SolverStats stats;

    public final AlnonoParameters parameters;

    /**
     * The reporter is built from the parameters, so every solver reports under its own settings.
     */
    public SolverBase(int solverId, AlnonoParameters parameters, SolverContext context, SolverStats stats) {
        this.parameters = parameters;
        this.solverId = solverId;
        this.context = context;
        this.stats = stats;
        this.reporter = new Reporter(parameters);
    }

    public abstract void run();
}
