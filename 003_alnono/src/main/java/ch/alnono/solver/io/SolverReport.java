/*
 * Turns solver output into printable text: found solutions, strategy histograms, the final verdict
 * with elapsed time, and truncated stack traces. recordMove converts an engine move into a
 * notation descriptor and appends it to a variation. formatSolutions uses it to prepend a
 * retracted white move before printing. Every formatter builds its text with a StringBuilder.
 * formatSolutions and formatHistogram return null when there is nothing to show.
 */
package ch.alnono.solver.io;

import ch.alnono.engine.strategy.path.board.BoardView;
import ch.alnono.commons.board.Layout;
import ch.alnono.commons.board.Squares;
import ch.alnono.commons.moves2.Move;
import ch.alnono.commons.moves.PieceTable;
import ch.alnono.notation.moves.MoveDescriptor;
import ch.alnono.notation.moves.Variation;
import ch.alnono.solver.io.cache.histogram.Histogram;
import ch.alnono.search.strategy.pool.HistogramKey;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.function.BiConsumer;

import org.eclipse.scout.rt.platform.holders.LongHolder;
import org.eclipse.scout.rt.platform.util.StringUtility;

/**
 * All the output functionality
 */
public class SolverReport {	
	public int count;

	/**
	 * Prints the solutions with indices lo (inclusive) to hi (exclusive). For example, lo 2 and hi
	 * 5 prints three entries, and hi <= lo returns null. The header is either a plain title or a
	 * starred border line.
	 */
	public static String formatSolutions(Move whiteMove, SolvingResults results, int lo, int hi, boolean printBorders, boolean printMiniVar, boolean printStrategy) {
		int size = hi - lo;
		if (size > 0) {
			StringBuilder s = new StringBuilder();

			if (!printBorders) {
				s.append("   Found solutions: "); s.append('\n');
			} else {
				s.append('\n');
				s.append("   /* ****************************************************************************************** */ "); s.append('\n');
			}
			
			for (int i = lo; i < hi; i++) {
				MoveNode node = results.solutions[i]; 

				if (printStrategy) {
					BoardView strategy = node.strategy;
					s.append("\nStrategy: \n");
					s.append(strategy.getBoard().toString());
					s.append("\n");
					// Dumps 2 x 16 = 32 paths per strategy as builder.addPath lines, with each '*'
					// rewritten as "<.a".
					for (int pieceId = 0; pieceId <= 1; pieceId++)
						for (int create = 0; create <= 15; create++) {
							Object path = strategy.getPath(pieceId, create);
							s.append("\nbuilder.addPath(\"");
							s.append(path.toString().replace("*", "<.a"));
							s.append("\");");
						}
					s.append("\n");
				}
				
				Variation sol = node.variation;
				// The retracted move is appended to the solution's variation before it is
				// formatted, so it appears in the printed line.
				if (whiteMove != null) {
					recordMove(sol, whiteMove);
				}

				if (printMiniVar)
					s.append("\n   ").append(formatCandidate(sol)).append("\n");
				else
					s.append("\n   ").append(sol.toString().replace("\n", "\n   ")).append("\n");
			}

			return s.toString();
		} else
			return null;
	}

	/**
	 * Pairs white and black moves by index as "1.w b 2.w b". A trailing white move with no black
	 * reply gets its own number. For example, three white moves and two black moves end with
	 * "3.w".
	 */
	public static String formatCandidate(Variation sol) {
		StringBuilder s = new StringBuilder();

		List white = sol.getWhiteMoves();
		List black = sol.getBlackMoves();
		// The loop is bounded by the black list, which assumes white has at least as many moves as
		// black.
		for (int i = 0; i < black.size(); i++) {
			s.append(i + 1).append(".");
			((MoveDescriptor)white.get(i)).appendTo(s);
			s.append(" ");
			((MoveDescriptor)black.get(i)).appendTo(s);
			s.append(" ");
		}
		if (white.size() > black.size()) {
			int i = white.size();
			s.append(i).append(".");
			((MoveDescriptor)white.get(i - 1)).appendTo(s);
		}

		return s.toString().trim();
	}

	public static String formatHistogram(Move whiteMove, Histogram histogram) {
		if (histogram.isEmpty()) return null;

		StringBuilder s = new StringBuilder();
		if (null == whiteMove)
			s.append("\n");
		s.append("\n\n");
		s.append("   Strategy histogram ").append(whiteMove != null ? "(retracted: " + whiteMove.toSan() + ")" : "(overall)").append(": \n");

		LongHolder total = new LongHolder(0L);
		// Single-digit counts get a padding space before the white count and after the black
		// count, so lines like " 3+12" and "10+3 " align. The holder accumulates the total because
		// a lambda cannot reassign a local variable.
		histogram.forEach((BiConsumer<HistogramKey, Long>) (k, v) -> {
			s.append("\n     ");
			if (k.whiteCount < 10)
				s.append(" ");
			s.append(k.whiteCount).append("+");
			s.append(k.blackCount);
			if (k.blackCount < 10)
				s.append(" ");
			s.append(": ");
			s.append(v);
			total.setValue(total.getValue() + v);
		});

		s.append("\n\n   Strategies total: ").append(total.getValue()).append("\n");

		return s.toString();
	}

	public static String formatResult(SolvingResult result, boolean quietOk) {
		StringBuilder s = new StringBuilder();

		if (result.verdict == ResultStatus.Correct) {
			s.append("\n   Found ").append(result.solutionCount).append(" solution").append(result.solutionCount > 1 ? "s" : "").append(". The problem is correct.");
		}
		else if (result.verdict == ResultStatus.Cooked) {
			s.append("\n   The problem is cooked.");
		}
		else if (result.verdict == ResultStatus.NoSolution) {
			// With quietOk set, a no-solution verdict prints nothing except the time.
			if (!quietOk)
				s.append("\n   The problem has no solution.");
		}
		else if (result.verdict == ResultStatus.Aborted) {
			s.append("\n   Solving aborted.");
		}
		else if (result.verdict == ResultStatus.Exception) {
			s.append("\n   Solving ended in an internal failure.");
			s.append(" ").append(result.exceptionMessage.replace("\n", "\n ")).append("\n");
		}

		// The unit word follows the largest nonzero part, but the value is always printed as
		// hh:mm:ss.
		String unitName = result.solvingTime >= (60 * 60) 
				? " hours"
				: result.solvingTime >= 60 
					? " minutes"
					: " seconds";
		s.append("\n\n   Solving time: ");
		// Times below one second are shown as one second. For example, 125.7 becomes 125, so m=2,
		// h=0, secs=5, mins=2, which prints "00:02:05 minutes".
		int solvingTimeInt = Math.max(1, (int)result.solvingTime);
		int m = solvingTimeInt / 60;
		int h = m / 60;
		int secs = solvingTimeInt - m * 60;
		int mins = m - h * 60;
		s.append((h <= 9 ? "0" : "") + h + (mins <= 9 ? ":0" : ":") + mins + (secs <= 9 ? ":0" : ":") + secs).append(unitName).append(".\n\n\n");
		
		return s.toString();
	}

	/**
	 * Color 0 sends the descriptor to the white list and any other color to the black list.
	 */
	public static void recordMove(Variation sol, Move move) {

		// For en passant, an extra descriptor built from offsets around the target square is added
		// first, on the opposite side's list, before the move itself.
		if (move.enPassant) {
			final int ifsq = move.toSquare + Layout.offsets[move.color];
			final int itsq = move.toSquare - Layout.offsets[move.color];
			MoveDescriptor descriptor = new MoveDescriptor(6, ifsq, itsq, false, false, 0, 0);
			if (move.color == 0)
				sol.getBlackMoves().add(descriptor);
			else
				sol.getWhiteMoves().add(descriptor);
		}

		MoveDescriptor descriptor;
		// Castling is recorded as a move from the king's current square, shifted by -16 or +16
		// depending on whether the pawn step of the from-square is zero.
		if (move.castle) {
			int kSquare = PieceTable.pieces[move.color][0].square;
			int ksSquare = kSquare;
			ksSquare += Squares.pawnSteps[move.fromSquare] == 0 ? -16 : 16;
			descriptor = new MoveDescriptor(1, kSquare, ksSquare, false, false, 0, move.check);
		} else
			descriptor = new MoveDescriptor(move.piece, move.fromSquare, move.toSquare, (move.captured != 0), move.enPassant, move.promotion, move.check);
		if (move.color == 0)
			sol.getWhiteMoves().add(descriptor);
		else
			sol.getBlackMoves().add(descriptor);
	}

	public static String stackTraceOf(Throwable e) {
		StringWriter s = new StringWriter();
		PrintWriter printW = new PrintWriter(s);
		e.printStackTrace(printW);
		String result = s.toString();
		// Traces are cut to 1500 characters to keep reports and stored messages bounded.
		if (StringUtility.length(result) > 1500)
			result = result.substring(0, 1500);
		return result;
	}

}
