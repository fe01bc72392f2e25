package ch.alnono.engine.solver;

import ch.alnono.commons.moves2.Move;
import ch.alnono.path.BranchLists;
import ch.alnono.plan.tree.moves.NodeMove;
import ch.alnono.solver.cache.Cook;
import ch.alnono.solver.cache.Solution;
import ch.alnono.solver.cache.SolverResult;

import java.util.List;

/**
 * Adds a retracted last move to the solutions found for the position before it.
 */
public final class Retractions {

	private Retractions() {
	}

	/** Appends the retracted move to every solution and every cook line of the result. */
	public static void attach(SolverResult result, Move retracted) {
		result.solutions.forEachSolution(s -> append(((Solution) s).solver, retracted));
		result.solutions.forEachCook(c -> {
			for (Object line : ((Cook) c).ingredients) {
				append((BranchLists) line, retracted);
			}
		});
	}

	private static void append(BranchLists line, Move m) {
		List moves = m.color == 0 ? line.getWhiteMoves() : line.getBlackMoves();
		moves.add(new NodeMove(m.piece, m.fromSquare, m.toSquare, m.captured != 0, m.enPassant, m.promotion, m.check));
	}
}
