/*
 * Holds the fixed outcome of one solving run (verdict, counts, failure text, time and strategy
 * histogram) and combines two runs into one with merge. Strategies gathered during a run are
 * appended to the collected list through addStrategies.
 */
package ch.alnono.a.search;

import ch.alnono.solver.cook.stats.StrategyHistogram;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the outcome of a solving run.
 */
public final class SolvingResult {
  public final Verdict verdict;
  public final int cookCount;
  public final int solutionCount;
  public final String exception;
  public final double solvingTime;
  public final StrategyHistogram histogram;

  public final List reserved = new ArrayList<>();
  /**
   * Filled only through addStrategies; merge does not carry either list into the combined result.
   */
  public final List collected = new ArrayList<>();

  public SolvingResult(Verdict verdict, int solutionCount, int cookCount, String ex, double solvingTime, StrategyHistogram histogram) {
    this.verdict = verdict;
    this.cookCount = cookCount;
    this.solutionCount = solutionCount;
    this.exception = ex;
    this.solvingTime = solvingTime;
    this.histogram = histogram;
  }

  public final void addStrategies(List strategies) {
    collected.addAll(strategies);
  }

  /**
   * Either argument may be null, in which case the other is returned unchanged.
   */
  public static SolvingResult merge(SolvingResult sr1, SolvingResult sr2) {
    if (sr1 == null) return sr2;
    if (sr2 == null) return sr1;

    Verdict verdict;
    String ex = "";
    // Verdicts combine by precedence: Exception, then Aborted, then Cooked. NoSolution results
    // only when both runs have no solution; otherwise the result is Correct, e.g. NoSolution with
    // Correct gives Correct.
    if (sr1.verdict == Verdict.Exception || sr2.verdict == Verdict.Exception) {
      verdict = Verdict.Exception;
      if (sr1.verdict == Verdict.Exception) ex = sr1.exception;
      if (sr2.verdict == Verdict.Exception) {
        // When both runs failed, their texts are joined by a blank line. The text stays empty when
        // neither failed.
        if (ex.length() > 0) ex += "\n\n ";
        ex += sr2.exception;
      }
    } else if (sr1.verdict == Verdict.Aborted || sr2.verdict == Verdict.Aborted) {
      verdict = Verdict.Aborted;
    } else if (sr1.verdict == Verdict.Cooked || sr2.verdict == Verdict.Cooked) {
      verdict = Verdict.Cooked;
    } else if (sr1.verdict == Verdict.NoSolution && sr2.verdict == Verdict.NoSolution) {
      verdict = Verdict.NoSolution;
    } else {
      verdict = Verdict.Correct;
    }

    // Both histograms are merged into a new instance rather than into either input.
    StrategyHistogram sh = new StrategyHistogram();
    sh.merge(sr1.histogram);
    sh.merge(sr2.histogram);

    // Solution counts, cook counts and solving times are summed.
    SolvingResult r = new SolvingResult(
        verdict,
        sr1.solutionCount + sr2.solutionCount,
        sr1.cookCount + sr2.cookCount,
        ex,
        sr1.solvingTime + sr2.solvingTime,
        sh);

    return r;
  }

  @Override
  public final String toString() {
    return "SolvingResultData{" +
        "verdict=" + verdict +
        ", cookCount=" + cookCount +
        ", solutionCount=" + solutionCount +
        ", exception='" + exception + '\'' +
        ", solvingTime=" + solvingTime +
        ", histogram=" + histogram +
        '}';
  }
}
