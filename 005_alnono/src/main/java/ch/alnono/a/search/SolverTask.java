/*
 * Base for search workers: each instance gets its own SearchResult and a DebugPrinter built from
 * the parameters, so subclass constructors can use result and evaluator right after super.
 */
package ch.alnono.a.search;

import ch.alnono.commons.log.DebugPrinter;
import ch.alnono.commons.parameter.AlnonoParameters;

public abstract class SolverTask {

    public final AlnonoParameters parameters;
    public final int id;
    public final SearchResult result;
    public final DebugPrinter evaluator;

    public SolverTask(final int id,
            final AlnonoParameters parameters) {
        this.parameters = parameters;
        this.id = id;
        this.result = new SearchResult();
        this.evaluator = new DebugPrinter(parameters);
    }

    public abstract void run();
}
