/*
 * Carries the inputs of one search, which PlayingSolver hands to StrategyGenerator and
 * StrategyKey.of. It packs the boolean mask into a long at construction and offers static report
 * helpers, the solution printer being the one StrategyListener uses.
 */
package ch.alnono.solver.job;

import ch.alnono.commons.output.Output;
import ch.alnono.commons.solving.context.Reporter;
import ch.alnono.commons.solving.context.SolverConfig;
import ch.alnono.core.game.StrategySet;
import ch.alnono.core.game.card.Card;
import ch.alnono.core.game.node.Node;
import ch.alnono.core.result.solution.Solution;
import ch.alnono.core.solver.JobResult;

public class SearchJob {
    public final Output output;
    public final StrategySet strategies;
    public final SolverConfig config;
    public final int[] ranks;
    public final long mask;
    public final Node[] nodes;
    public final Card[] cards;
    public final int[][] table;
    private final String name;

    public SearchJob(Output output, StrategySet strategies, SolverConfig config, int[] ranks, boolean[] mask, Node[] nodes, Card[] cards, int[][] table, String name) {
        this.output = output;
        this.strategies = strategies;
        this.config = config;
        this.ranks = ranks;
        this.nodes = nodes;
        this.name = name;

        // Pack the first 64 flags into a bit mask
        long maskResult = 0;
        for (int i =0; i <= 63; i++) {
            if (mask[i]) {
                maskResult |= 1L << i;
            }
        }
        this.mask = maskResult;
        this.cards = cards;
        this.table = table;
    }

    public static void reportProgress(ProgressCounter counter, int imax, Reporter reporting) {
        // Every count divisible by 20000, zero included, starts a new line with the header, which
        // adds imax in brackets unless it is -1; other counts print in whole thousands, e.g. 45000
        // as "45k, ".
        if (counter.count % 20000 == 0) {
            reporting.println("");
            reporting.print("Strategy count:" + (imax != -1 ? "(" + imax + ")" : "") + " " + counter.count / 1000 + "k ");
        } else {
            reporting.print(counter.count / 1000 + "k, ");
        }
    }

    public static void reportSolution(Solution solution, Reporter reporter) {
        reporter.println("");
        reporter.println(solution);
        reporter.println("");
    }


    public JobResult createResult() {
        return new JobResult(output, mask, ranks, name);
    }

    @Override
    public String toString() {
        return name;
    }
}
