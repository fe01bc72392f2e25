package ch.alnono.trellis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import ch.alnono.analysis.cache2.PieceCache;
import ch.alnono.chess.movegen.PositionAnalyzer;
import ch.alnono.chess.notation.ParseResult;
import ch.alnono.chess.notation.SanParser;
import ch.alnono.commons.parameter.AlnonoParameters;
import ch.alnono.pss.state.PssHistory;
import ch.alnono.pss.state.PssState;
import ch.alnono.solver.StrategyState;

/**
 * The budget of a side is its moves less the length of every step of its paths (history.lastMove,
 * the length the trellis search walks), each raised to at least the step's table distance.
 */
class SolverTest {

	// the black king walks e8-f7-e6-d5-c6: the strategy holds the one step e8-c6, four moves long
	private static final String GAME = "1.d4 f5 2.Nf3 h6 3.Bxh6 Kf7 4.Bf4 Ke6 5.e3 Kd5 6.Bxc7 Kc6";

	private static Position position;

	private static Solver solver(ParseResult game) {
		AlnonoParameters parameters = AlnonoParameters.create(true);
		StrategyState engine = new PositionAnalyzer(game.fen, parameters).toPartitionResult();
		position = new Position(engine, new PieceCache(0, 1), new PieceCache(1, 1));
		position.state.setRoot(game.board);
		Solver solver = new Solver(engine, position, parameters);
		solver.setTable(game.board);
		// The table must be set and propagated before solve reads the steps' distances.
		solver.propagate();
		return solver;
	}

	private static PssHistory kingStep(ParseResult game) {
		// Black man 0's first link holds the king's single step.
		return ((PssState) game.board.getCell(1, 0).getFirstLink().value).history;
	}

	@Test
	void raisesAStepToItsTableDistance() {
		ParseResult game = SanParser.parse(GAME, "none");
		Solver solver = solver(game);
		assertTrue(solver.solve(null));
		// e8-f7-e6-d5-c6 is four moves, as long as the table distance, so the step is not raised.
		assertEquals(4, kingStep(game).lastMove);
		// six black moves: f5, h6 and the king's four
		assertEquals(0, position.counts[1]);
	}

	@Test
	void keepsALengthenedStepInTheBudget() {
		ParseResult game = SanParser.parse(GAME, "none");
		Solver solver = solver(game);
		// a detour already added makes the walk five moves long: black has one move too few
		kingStep(game).lastMove = 5;
		assertFalse(solver.solve(null));
	}
}
