/*
 * Turns a SolveResult into printable text: solution listings, cook sets, a strategy histogram, a
 * status summary with elapsed time, and a truncated stack trace. The static formatters are
 * independent of each other, and each returns a string, or null when the requested range is empty.
 * An instance only carries statistics, indices, solution sets and a 64-bit mask built from a flag
 * array, and its toString returns the stored description.
 */
package ch.alnono.solver.solving;

import ch.alnono.commons.stats.Statistics;
import ch.alnono.solver.core.bitstate.SolutionSet;
import ch.alnono.commons.moves2.Move;
import ch.alnono.solver.model.solution.Solution;
import ch.alnono.solver.solving.strategy.histogram.StrategyHistogram;
import ch.alnono.solver.solving.strategy.histogram.StrategyKey;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import org.eclipse.scout.rt.platform.holders.LongHolder;
import org.eclipse.scout.rt.platform.util.StringUtility;

public class SolveReport{
  public final Statistics statistics;
  public final int[] indices;
  public final long solutionMask;
  public final SolutionSet[] solutionSets;
  private final String description;

  /**
   * Prints solutions startIndex up to limit-1 from the result's entries and returns null when
   * limit is not above startIndex, e.g. startIndex 3 with limit 3. The header differs when
   * returnSetList is set, and minimal switches to the compact, move-numbered form.
   */
  public static String formatSolutions(final SolveResult result, final int startIndex, final int limit, final boolean returnSetList, final boolean minimal){
    if(limit > startIndex){
      final StringBuilder sb = new StringBuilder();
      if(!returnSetList)
        sb.append("   Found solutions: \n");
      else
        sb.append("\n   /* ****************************************************************************************** */ \n");
      for(int i = startIndex; i < limit; i++){
        final SolveResult r = result;
        // The list of all entry solutions is rebuilt on each pass and then indexed by i, so i must
        // stay below solutionCount or get throws IndexOutOfBoundsException.
        final List list = new ArrayList<>();
        for(int j = 0; j < r.solutionCount(); j++)
          list.add(r.entries[j].solution);
        final Solution solution = (Solution)list.get(i);
        if(minimal)
          sb.append("\n   ").append(formatSolution(solution)).append("\n");
        else
          sb.append("\n   ").append(solution.toString().replace("\n", "\n   ")).append("\n");
      }
      return sb.toString();
    }
    else return null;
  }

  /**
   * Pairs bids and passes into numbered moves, e.g. two bids and one pass give "1.<bid> <pass>
   * 2.<bid>", with the trailing space trimmed.
   */
  private static String formatSolution(final Solution solution){
    final StringBuilder sb = new StringBuilder();
    final List bids = solution.bids();
    final List passes = solution.passes();
    for(int i = 0; i < passes.size(); i++){
      sb.append(i + 1 + ".");
      ((Move)bids.get(i)).appendTo(sb);
      sb.append(" ");
      ((Move)passes.get(i)).appendTo(sb);
      sb.append(" ");
    }
    // bids may hold one more entry than passes; that last bid gets the next number and is appended
    // through its string form.
    if(bids.size() > passes.size()){
      final int len = bids.size();
      sb.append(len + ".");
      sb.append(bids.get(len - 1));
    }
    return sb.toString().trim();
  }

  /**
   * Same layout as formatSolutions, but walks cook sets cookIndex to limit-1, printing every
   * solution of each set followed by a separator line.
   */
  public static String formatSolutionSets(final SolveResult result, final int cookIndex, final int limit, final boolean returnSetList, final boolean minimal){
    if(limit > cookIndex){
      final StringBuilder sb = new StringBuilder();
      if(!returnSetList)
        sb.append("   Found solutions: \n");
      for(int i = cookIndex; i < limit; i++){
        final CookSet cookSet = (CookSet)result.cooks.get(i);
        for(final Solution s : cookSet.solutions)
          if(minimal)
            sb.append("\n   ").append(formatSolution(s)).append("\n");
          else
            sb.append("\n   ").append(s.toString().replace("\n", "\n   ")).append("\n");
        sb.append("\n   /* ****************************************************************************************** */ \n");
      }
      return sb.toString();
    }
    else return null;
  }

  /**
   * Lists each key as first+second with its count, padding single-digit numbers so the columns
   * align; key (3,12) with count 5 prints " 3+12: 5". The LongHolder lets the lambda accumulate
   * the total, since a captured local cannot be reassigned.
   */
  public static String formatHistogram(final StrategyHistogram sh){
    final StringBuilder sb = new StringBuilder();
    sb.append("   Strategy histogram: \n");
    final LongHolder sum = new LongHolder(0L);
    sh.forEach((BiConsumer<StrategyKey, Long>)(final StrategyKey key, final Long value) -> {
      sb.append("\n     ");
      if(key.first < 10)
        sb.append(" ");
      sb.append(key.first).append("+");
      sb.append(key.second);
      if(key.second < 10)
        sb.append(" ");
      sb.append(": ");
      sb.append(value);
      sum.setValue(sum.getValue() + value);
    });
    sb.append("\n\n   Strategies total: ").append(sum.getValue()).append("\n");
    return sb.toString();
  }

  public static String formatSummary(final SolveResult result, final boolean problemIsFromSetList){
    final StringBuilder sb = new StringBuilder();
    if(result.status == SolveStatus.Correct){
      sb.append("\n   Found " + result.solutionCount() + " solution" + (result.solutionCount() > 1 ? "s" : "")).append(". The problem is correct.");
    }
    else if(result.status == SolveStatus.Cooked){
      sb.append("\n   The problem is cooked.");
    }
    else if(result.status == SolveStatus.NoSolution){
      // For a problem taken from a set list, a NoSolution status adds no line, only the timing
      // below.
      if(!problemIsFromSetList)
        sb.append("\n   The problem has no solution.");
    }
    else if(result.status == SolveStatus.Aborted){
      sb.append("\n   Solving aborted.");
    }
    else if(result.status == SolveStatus.Exception){
      sb.append("\n   Solving ended in an internal failure.");
      // For an Exception status, error is read without a null check, and its line breaks get a
      // one-space indent.
      sb.append(" ").append(result.error.replace("\n", "\n ")).append("\n");
    }
    // The unit follows the total: an hour or more reads hours, a minute or more reads minutes,
    // otherwise seconds, while the value is always printed as hh:mm:ss.
    final String unit = result.seconds >= 60 * 60 ? " hours" : result.seconds >= 60 ? " minutes" : " seconds";
    // Time is at least one second. For example, 3725 seconds gives min 62, hrs 1, secs 5, then min
    // 2, printed as "01:02:05 hours".
    int time = Math.max(1, (int)result.seconds);
    int min = time / 60;
    int hrs = min / 60;
    final int secs = time - min * 60;
    min = min - hrs * 60;
    final String sTime = (hrs <= 9 ? "0" : "") + hrs + (min <= 9 ? ":0" : ":") + min + (secs <= 9 ? ":0" : ":") + secs;
    sb.append("\n\n   Solving time: ").append(sTime).append(unit).append(".\n\n\n");
    return sb.toString();
  }

  public static String formatException(final Throwable t){
    final StringWriter sw = new StringWriter();
    t.printStackTrace(new PrintWriter(sw));
    final String trace = sw.toString();

    // Traces longer than 1500 characters are cut to their first 1500.
    final int max = 1500;
    if(StringUtility.length(trace) > max)
      return trace.substring(0, max);
    else return trace;
  }

  /**
   * solutionMap needs at least 64 entries; only the first 64 are read.
   */
  public SolveReport(final Statistics statistics, final int[] indices, final boolean[] solutionMap, final SolutionSet[] solutionSets, final String description){
    this.statistics = statistics;
    this.indices = indices;
    this.solutionSets = solutionSets;
    this.description = description;
    long solutionMask = 0;
    // set bit i for every flagged index
    for(int i = 0; i <= 63; i++)
      if(solutionMap[i])
        solutionMask |= 1L << i;
    // Flags true at indices 0 and 3 give mask 9; a flag at index 63 sets the sign bit and makes
    // the mask negative.
    this.solutionMask = solutionMask;
  }

  @Override
  public String toString(){
    return description;
  }

}
