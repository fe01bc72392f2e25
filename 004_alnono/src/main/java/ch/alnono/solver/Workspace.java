/*
 * Formats a finished SolveResult as console text and holds the board context given to the strategy
 * analysis. formatStackTrace fills exceptionMessage for Solver and StrategyAnalyzer, and
 * formatSummary later prints that message. An instance folds a per-square flag array into a 64-bit
 * mask in its constructor and is otherwise unchanged after construction.
 */
package ch.alnono.solver;

import ch.alnono.commons.result.Result;
import ch.alnono.app.pathing.PieceAttacks;
import ch.alnono.chess.movelist.MoveHistory;
import ch.alnono.freemove.cache.FreeMoveCounter;
import ch.alnono.freemove.cache.FreeMovePair;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import org.eclipse.scout.rt.platform.holders.LongHolder;
import org.eclipse.scout.rt.platform.util.StringUtility;

/**
 * The workspace of a solving process, together with helpers that format
 * the solving results.
 */
@SuppressWarnings("javadoc")
public class Workspace {

	/**
	 * Renders the solutions from index from (inclusive) to index to (exclusive). The value to must
	 * not exceed firstFreeIndex, because the list is built only from filled slots. Line breaks
	 * inside a strategy are indented so the block stays aligned.
	 */
	public static String formatSolutions(SolveResult result, int from, int to, boolean isDiff) {
		if(to > from) {
			StringBuilder solutions = new StringBuilder();

			if(!isDiff) {
				solutions.append("   Found solutions: \n");
			}
			else {
				solutions.append("\n   /* ****************************************************************************************** */ \n");
			}

			for(int i = from; i < to; i++) {
				solutions.append("\n   ");
				List slist = new ArrayList();
				for (int t = 0; t < result.firstFreeIndex(); t++) {
					slist.add(result.solutions[t].strategy);
				}
				solutions.append(((MoveHistory) slist.get(i)).toString().replace("\n", "\n   "));
				solutions.append("\n");
			}

			return solutions.toString();
		}
		else {
			// An empty or reversed range yields null, not an empty string, so callers must check
			// the result before appending it.
			return null;
		}
	}

	public static String formatCooks(SolveResult result, int from, int to, boolean isDiff) {
		if(to > from) {
			StringBuilder solutions = new StringBuilder();

			if(!isDiff) {
				solutions.append("   Found solutions: \n");
			}

			for(int i = from; i < to; i++) {
				// Each cook prints all its stored solutions and then one separator line. In diff
				// mode no header is printed.
				for(MoveHistory move : ((Cook) result.cooks.get(i)).solutions) {
					solutions.append("\n   ");
					solutions.append(move.toString().replace("\n", "\n   "));
					solutions.append("\n");
				}
				solutions.append("\n   /* ****************************************************************************************** */ \n");
			}

			return solutions.toString();
		}
		else {
			return null;
		}
	}

	public static String formatHistogram(FreeMoveCounter histo) {
		StringBuilder out;
		(out = new StringBuilder()).append("   Strategy histogram: \n");

		// A holder is used because the lambda below cannot assign to a local variable; it sums the
		// counts of every histogram entry.
		LongHolder total = new LongHolder(0);
		histo.forEach((BiConsumer<FreeMovePair, Long>) (key, count) -> {
			out.append("\n     ");
			// White counts below 10 get a leading space and black counts below 10 get a trailing
			// one. So 3+4 prints as " 3+4 " and 12+10 as "12+10", which keeps the columns aligned
			// for one- and two-digit values.
			if(key.whiteFreeMoves < 10) { out.append(" "); }
			out.append(key.whiteFreeMoves).append("+");
			out.append(key.blackFreeMoves);
			if(key.blackFreeMoves < 10) { out.append(" "); }
			out.append(": ");
			out.append(count);
			total.setValue(total.getValue() + count);				
		});

		out.append("\n\n   Strategies total: ").append(total.getValue()).append("\n");

		return out.toString();
	}

	public static String formatSummary(SolveResult result, boolean isDiff) {
		StringBuilder summary = new StringBuilder();

		if (result.status == Status.Correct) {
			summary.append("\n   Found " + result.firstFreeIndex() + " solution" + (result.firstFreeIndex() > 1 ? "s" : "") + ". The problem is correct.");
		} else if (result.status == Status.Cooked) {
			summary.append("\n   The problem is cooked.");
		} else if (result.status == Status.NoSolution) {
			if (!isDiff) {
				summary.append("\n   The problem has no solution.");
			}
		} else if (result.status == Status.Aborted) {
			summary.append("\n   Solving aborted.");
		} else if (result.status == Status.Exception) {
			summary.append("\n   Solving ended in an internal failure.");
			// Relies on exceptionMessage being set together with the Exception status, as both
			// Solver.solve and StrategyAnalyzer do.
			summary.append(" ").append(result.exceptionMessage.replace("\n", "\n ")).append("\n");
		}

		summary.append("\n\n   Solving time: ");
		// Times below one second are shown as one second. Example: 3725.4 s gives sec 3725, min 62
		// and hrs 1, then sec 5 and min 2, which prints as 01:02:05.
		int sec = Math.max(1, (int) result.solvingTime);
		int min = sec / 60;
		int hrs = min / 60;
		sec = sec - 60 * min;
		min = min - 60 * hrs;
		String outStr = ((hrs <= 9) ? "0" : "") + hrs + ((min <= 9) ? ":0" : ":") + min;
		if (sec <= 9)
			outStr += ":0";
		else
			outStr += ":";
		outStr += sec;
		summary.append(outStr).append(" seconds.\n\n\n");

		return summary.toString();
	}

	public static String formatStackTrace(Throwable err) {
		StringWriter errWriter = new StringWriter();
		PrintWriter errPrinter = new PrintWriter(errWriter);
		err.printStackTrace(errPrinter);
		String exceptionMessage = errWriter.toString();
		// Keeps at most the first 1500 characters of the printed trace.
		if (StringUtility.length(exceptionMessage)>1500) {
			exceptionMessage = exceptionMessage.substring(0, 1500);
		}
		return exceptionMessage;
	}

	/**
	 * Workspace elements 
	 */
	public final Result result;
	public final long chosenMask; 
	public final PieceAttacks[] choices;
	public final int[] moves;

	/**
	 * Identification string
	 */
	private final String label;

	/**
	 * @param board Board of the problem
	 * @param moves Flags of both sides
	 * @param flags Squares folded into the chosen mask
	 * @param choices Piece attacks of both sides
	 * @param label Identification string
	 */
	public Workspace(Result board, int[] moves, boolean[] flags, PieceAttacks[] choices, String label) {
		super();
		this.result = board;
		this.moves = moves;
		this.choices = choices;
		this.label = label;

		long mask = 0L;
		// Bit i is set when flags[i] is true, so flags needs at least 64 entries. The 1L shift
		// keeps bits 32 to 63 reachable, and a true flags[63] makes the mask negative.
		for (int i = 0; i <= 63; i++)
			if (flags[i])
				mask |= 1L << i;
		this.chosenMask = mask;

	}

	/** @see Object#toString() */
	@Override public String toString() {
		return label;
	}

}
