package ch.alnono.solver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import ch.alnono.chess.analysis.query.condition.StrategyConditions;
import ch.alnono.chess.board.model.graph.Graph;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.path.BranchLists;
import ch.alnono.solver.cache.ResultType;
import ch.alnono.solver.cache.SolverResult;
import ch.alnono.trellis.Move;

/** The texts of the output file: the solutions in PGN and the verdict with the solving time. */
class SolutionReportTest {

	private static int sq(String name) {
		// Without brackets the sum is the same: ('e' - 'a') * 8 + '4' - '1' = 35.
		return (name.charAt(0) - 'a') * 8 + name.charAt(1) - '1';
	}

	/** "6e2e4" is a pawn (kind 6) from e2 to e4; then 'x' capture, '+' check, "=2" promotion to a queen, 'p' en passant. */
	private static Move move(String m) {
		// Arguments: kind, from, to, capture, en passant, promotion kind or 0, and check as 1 or
		// 0.
		return new Move(m.charAt(0) - '0', sq(m.substring(1, 3)), sq(m.substring(3, 5)), m.contains("x"), m.contains("p"),
				m.contains("=") ? m.charAt(m.indexOf('=') + 1) - '0' : 0, m.contains("+") ? 1 : 0);
	}

	/** The strategy a solution was found with: not read by these texts. */
	private static final Graph STRATEGY = (Graph) Proxy.newProxyInstance(Graph.class.getClassLoader(), new Class<?>[] { Graph.class },
			(proxy, method, args) -> {
				// copy gives back the proxy itself; every other method throws.
				if (method.getName().equals("copy")) {
					return proxy;
				}
				throw new UnsupportedOperationException(method.getName());
			});

	private static BranchLists game(String... halfMoves) {
		List<Move> white = new ArrayList<>();
		List<Move> black = new ArrayList<>();
		for (int i = 0; i < halfMoves.length; i++) {
			(i % 2 == 0 ? white : black).add(move(halfMoves[i]));
		}
		return new BranchLists(white, black);
	}

	@Test
	void writesSolutionsInPgn() {
		SolverResult result = new SolverResult();
		// two knights reach e2 (c3, g1) and d7 (b8, f6): the file tells them apart
		result.addSolution(game("6e2e4", "6d7d5", "6e4d5x", "2d8d5x", "5b1c3", "2d5a5", "4f1c4", "5g8f6", "5g1e2", "4c8g4",
				"1e1g1", "5b8d7", "4c4f7x+", "1e8f7x"), STRATEGY);
		result.addSolution(game("6e2e4", "6a7a6", "6e4e5", "6d7d5", "6e5d6xp", "4c8f5", "6d6c7x", "5b8d7", "6c7d8x=2+"), STRATEGY);
		result.addSolution(game("6d2d4", "6d7d5", "5b1c3", "5b8c6", "4c1f4", "4c8f5", "2d1d2", "2d8d7", "1e1c1", "1e8c8"), STRATEGY);
		// The text gives every solution on its own line, three spaces in.
		String text = SolutionReport.formatFoundSolutions(result, 0, 3, false, true, false);
		assertTrue(text.contains("\n   1.e4 d5 2.exd5 Qxd5 3.Nc3 Qa5 4.Bc4 Nf6 5.Nge2 Bg4 6.O-O Nbd7 7.Bxf7+ Kxf7\n"), text);
		// En passant shows only as exd6; promotion kind 2 is written =Q.
		assertTrue(text.contains("\n   1.e4 a6 2.e5 d5 3.exd6 Bf5 4.dxc7 Nd7 5.cxd8=Q+\n"), text);
		// A king's two-square move is written as castling: e1-c1 as O-O-O.
		assertTrue(text.contains("\n   1.d4 d5 2.Nc3 Nc6 3.Bf4 Bf5 4.Qd2 Qd7 5.O-O-O O-O-O\n"), text);
	}

	@Test
	void givesTheVerdictAndTheSolvingTime() {
		AlnonoParameters p = AlnonoParameters.defaults();
		// the problems file gives a problem without a condition line these conditions
		StrategyConditions none = new StrategyConditions(null, null, null);
		SolverResult result = new SolverResult();
		result.resultType = ResultType.Correct;
		result.addSolution(game("6e2e4", "6e7e5", "1e1e2", "1e8e7"), STRATEGY);
		// cost is in seconds: 3725.4 s is 1 h 2 min 5 s, written 01:02:05 with the unit "hours".
		result.cost = 3725.4;
		String text = SolutionReport.formatResult(result, p, none);
		assertTrue(text.contains("Found 1 solution. The problem is correct."), text);
		assertTrue(text.contains("Solving time: 01:02:05 hours."), text);
		// With a second solution the verdict turns to the plural.
		result.addSolution(game("6e2e4", "6e7e5", "1e1e2", "1e8e7", "1e2e1"), STRATEGY);
		// 0.2 s is written 00:00:01, not zero, while 3725.4 was cut to 05.
		result.cost = 0.2;
		text = SolutionReport.formatResult(result, p, none);
		assertTrue(text.contains("Found 2 solutions. The problem is correct."), text);
		assertTrue(text.contains("Solving time: 00:00:01 seconds."), text);

		result.resultType = ResultType.NoSolution;
		// The verdict follows resultType, not the solutions held.
		text = SolutionReport.formatResult(result, p, none);
		assertTrue(text.contains("The problem has no solution."), text);
		// With empty conditions the verdict names no restrictions.
		assertFalse(text.contains("restrictions"), text);
		result.resultType = ResultType.Cooked;
		assertTrue(SolutionReport.formatResult(result, p, none).contains("The problem is cooked."));
	}
}
