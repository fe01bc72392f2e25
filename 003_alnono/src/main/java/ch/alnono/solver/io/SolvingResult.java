/*
 * Holds the final outcome of one or more solvers: a verdict, counts, any exception text, the
 * solving time and a histogram. merge folds two results into one, so many results can be combined
 * pairwise.
 */
package ch.alnono.solver.io;

import ch.alnono.solver.io.cache.shared.Histogram;

import java.util.ArrayList;
import java.util.List;

public final class SolvingResult
{
	public final ResultStatus verdict;
	public final int cookCount;
	public final int solutionCount;
	public final String exceptionMessage;
	public final double solvingTime;
	public final Histogram histogram;
	public final List cooks = new ArrayList();
	public final List solutions = new ArrayList();


	public SolvingResult(ResultStatus verdict, int solutionCount, int cookCount, String exception, double solvingTime, Histogram histogram){
		this.verdict = verdict;
		this.cookCount = cookCount;
		this.solutionCount = solutionCount;
		this.exceptionMessage = exception;
		this.solvingTime = solvingTime;
		this.histogram = histogram;
	}

	@Override
	public final String toString(){
		return "SolvingResultData{verdict=" + verdict + ", cookCount=" + cookCount + ", solutionCount=" + solutionCount + ", exception='" + exceptionMessage + "', solvingTime=" + solvingTime + ", histogram=" + histogram + "}";
	}

	// ----------------------------------------------------------------
	public static SolvingResult merge(SolvingResult lhs, SolvingResult rhs){
		// A null side returns the other argument itself, which lets merge start from null.
		if (lhs == null)
			return rhs;
		if (rhs == null)
			return lhs;

		String exceptionMessage = "";
		ResultStatus verdict;
		// Verdict priority is Exception, then Aborted, then Cooked; NoSolution is kept only when
		// both sides have it, and everything else is Correct, so NoSolution with Correct gives
		// Correct.
		if ((lhs.verdict == ResultStatus.Exception) || (rhs.verdict == ResultStatus.Exception)){
			verdict = ResultStatus.Exception;
			if (lhs.verdict == ResultStatus.Exception)
				exceptionMessage = lhs.exceptionMessage;
			if (rhs.verdict == ResultStatus.Exception){
				// Two exception texts are joined by a blank line; one alone is kept as it is.
				if (exceptionMessage.length() > 0)
					exceptionMessage += "\n\n ";
				exceptionMessage += rhs.exceptionMessage;
			}
		} else if ((lhs.verdict == ResultStatus.Aborted) || (rhs.verdict == ResultStatus.Aborted))
			verdict = ResultStatus.Aborted;
		else if ((lhs.verdict == ResultStatus.Cooked) || (rhs.verdict == ResultStatus.Cooked))
			verdict = ResultStatus.Cooked;
		else if ((lhs.verdict == ResultStatus.NoSolution) && (rhs.verdict == ResultStatus.NoSolution))
			verdict = ResultStatus.NoSolution;
		else
			verdict = ResultStatus.Correct;

		// A new histogram is filled from both sides, so neither input histogram is changed.
		Histogram h = new Histogram();
		h.addAll(lhs.histogram);
		h.addAll(rhs.histogram);

		// Counts and times are summed; the merged result's cooks and solutions lists start empty
		// and are not filled from the inputs.
		return new SolvingResult(verdict, lhs.solutionCount + rhs.solutionCount, lhs.cookCount + rhs.cookCount, exceptionMessage, lhs.solvingTime + rhs.solvingTime, h);
	}
}
