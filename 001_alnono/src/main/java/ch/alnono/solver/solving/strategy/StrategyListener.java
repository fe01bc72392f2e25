/*
 * Receives each visited tree node, counts it and, when analysis is enabled, asks a StrategyFinder
 * for a strategy at that node. Found strategies are recorded in the histogram and, outside
 * histogram mode, run through a StrategyEngine; the number of solutions the SolutionCollector
 * gathers decides whether the node yields a recorded solution or a cook. Counters, entries, cooks,
 * status and error all live in the shared context's result. finish is called after the walk to
 * check for duplicate solutions, settle the final status and print the summary.
 */
package ch.alnono.solver.solving.strategy;

import ch.alnono.analysis.engine.core.StrategyEngine;
import ch.alnono.analysis.engine.core.state.SolverState;
import ch.alnono.analysis.engine.core.state.StateTracker;
import ch.alnono.analysis.strategy.model.Strategy;
import ch.alnono.analysis.strategy.search.StrategyFinder;
import ch.alnono.analysis.tree.node.AbstractNodeListener;
import ch.alnono.analysis.tree.node.path.NodePath;
import ch.alnono.analysis.tree.walk.visit.VisitNode;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.solver.model.solution.Solution;
import ch.alnono.solver.model.solution.SolutionRecorder;
import ch.alnono.solver.solving.CookSet;
import ch.alnono.solver.solving.SolutionEntry;
import ch.alnono.solver.solving.SolveContext;
import ch.alnono.solver.solving.SolveReport;
import ch.alnono.solver.solving.SolveStatus;
import ch.alnono.solver.solving.strategy.histogram.StrategyHistogram;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class StrategyListener extends AbstractNodeListener implements StrategyHandler{

  private StopCondition stopCondition;
  private SolveReport report;
  private StrategyFinder strategyFinder;
  private SolutionCollector solutionCollector;
  private StrategyEngine strategyEngine;
  private List solutions;
  private int metricInterval = 10000;
  private final SolveContext context;
  private final StrategyHistogram histogramSink;
  private final AlnonoParameters parameters;

  /**
   * In histogram mode no engine is built, so the context gets a fresh recorder and tracker;
   * otherwise it shares the engine's own recorder and tracker.
   */
  public StrategyListener(final SolveReport report, final StopCondition stopCondition, final SolveContext context, final AlnonoParameters p){
    this.report = report;
    this.stopCondition = stopCondition;
    this.parameters = p;
    strategyFinder = new StrategyFinder(report, p);
    solutionCollector = new SolutionCollector();
    strategyEngine = p.histogramMode ? null : new StrategyEngine(report, solutionCollector, context.problem, p);

    solutions = new ArrayList();

    this.context = context;
    if(p.histogramMode)
      this.context.recorder = new SolutionRecorder();
    else this.context.recorder = strategyEngine.recorder();
    if(p.histogramMode)
      this.context.tracker = new StateTracker();
    else this.context.tracker = strategyEngine.tracker();
    this.histogramSink = context.result.histogram;
  }

  @Override
  public final SolverState getSolverState(){
    // Returns null in histogram mode, since no engine exists.
    return strategyEngine != null ? strategyEngine.tracker().currentState() : null;
  }

  @Override
  public final void handleStrategy(final VisitNode node){
    // seen counts every call, while checked counts only calls not halted by the stop condition.
    ++context.result.counters.seen;
    if(stopCondition != null && !stopCondition.shouldContinue())
      return;

    ++context.result.counters.checked;
    // Every 10000th checked node prints the metrics when printStrategyMetrics is set.
    if(context.result.counters.checked % 10000 == 0)
      if(parameters.printStrategyMetrics)
        MetricsPrinter.printMetrics(context.result.counters);

    if(!parameters.analyzeStrategies)
      return;

    StrategyFinder finder;
    Strategy strategy;

    try{
      finder = strategyFinder;
      if((strategy = finder.find(node).strategy()) != null){
        // The collector is cleared for each found strategy, so its contents reflect only this
        // engine run.
        solutionCollector.clear();
        ++context.result.counters.found;

        // Strategies numbered below startAtStrategyNr still count in found but are left out of the
        // histogram; description text is stored only when printStrategies is set.
        if(context.result.counters.found >= parameters.startAtStrategyNr){
          if(parameters.printStrategies)
            histogramSink.record(strategy.describe(), strategy.length(0), strategy.length(1));
          else histogramSink.record(null, strategy.length(0), strategy.length(1));
        }

        if(!parameters.histogramMode){
          final StrategyEngine engine = strategyEngine;
          if(engine.accept(strategy)){
            try{
              // searching is true only while the engine runs, and the finally block resets it on a
              // stop request or any other failure.
              context.searching = true;
              engine.run();
            }catch(final StopSolvingException stop){
              // a stop request only ends this run
            }finally{
              context.searching = false;
            }

            // One collected solution records nothing here. Exactly two records the first as a
            // solution entry at the next free index, and more than two marks a cook.
            if(solutionCollector.solutions().size() > 1){
              final NodePath cook = node.path();

              if(solutionCollector.solutions().size() == 2){
                final int sIdx = context.result.solutionCount();
                final Solution solution = (Solution)solutionCollector.solutions().iterator().next();
                printSolution(solution);
                solutions.add(solution);
                context.result.entries[sIdx] = new SolutionEntry(solution, cook);
              }
              else if(solutionCollector.solutions().size() > 2){
                if(context.result.status != SolveStatus.Cooked){
                  System.out.println("COOKED!");
                  context.result.status = SolveStatus.Cooked;
                }

                // A cook keeps at most maxSolutionsPerCook solutions and leaves out the last one
                // collected; with 5 collected and a limit of 10, it keeps 4.
                final int len = Math.min(parameters.maxSolutionsPerCook, solutionCollector.solutions().size() - 1);
                final Solution[] solutions = (Solution[])solutionCollector.solutions().subList(0, len).toArray(new Solution[0]);
                context.result.cooks.add(new CookSet(cook, solutions));

                for(int i = 0; i < len; i++)
                  printSolution((Solution)solutionCollector.solutions().get(i));
                // Reaching stopAfterXCooks throws StopSolvingException, which the outer catch
                // rethrows unchanged to the caller.
                if(context.result.cookCount() >= parameters.stopAfterXCooks)
                  throw new StopSolvingException();
              }
            }
          }
        }
      }
    }catch(final StopSolvingException yes){
      throw yes;
    }catch(final Throwable t){
      context.result.error = "Exception occurred for strategy:\n" + node.path() + "\n" + SolveReport.formatException(t);
      context.result.status = SolveStatus.Exception;
      throw t;
    }
  }

  @Override
  public final void finish(){
    // every recorded solution must be unique
    if(solutions.size() > 1){
      // Uniqueness is judged by the entries' string forms; a duplicate sets Exception, which the
      // status step below keeps.
      final Set sols = new HashSet();
      // Walks the first solutions.size() entries, which assumes entries are filled in the same
      // order as solutions.
      for(int i = 0; i < solutions.size(); i++)
        if(!sols.add(context.result.entries[i].toString())){
          context.result.status = SolveStatus.Exception;
          context.result.error = "Solution strategy is found twice! \n" + context.result.entries[i].toString();
        }
    }
    // A Cooked or Exception status is kept; otherwise the status follows whether any solution was recorded.
    if(context.result.status != SolveStatus.Cooked && context.result.status != SolveStatus.Exception)
      context.result.status = (solutions.size() > 0 ? SolveStatus.Correct : SolveStatus.NoSolution);
    // finished is set even when a duplicate was found.
    context.result.finished = true;
    MetricsPrinter.printSummary(solutions, context.result, parameters.startAtStrategyNr);
  }

  private static void printSolution(final Solution solution){
    System.out.println("");
    System.out.println(solution);
    System.out.println("");
  }

}
