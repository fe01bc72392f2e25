package ch.alnono.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Problems given in the problems file's main form: a FEN line, the number of half-moves, an empty conditions line. */
class FenProblemTest {

	@TempDir
	Path dir;

	@Test
	void solvesAPositionWhereAPawnIsTakenOnTheHFile() throws Exception {
		// 1.g4 h5 2.gxh5 Rxh5: the black h-pawn is taken on h5 by the g-pawn
		String out = ProgramRun.run(dir, "pgnOutput=true\nnumSlavePlayersPerStrategy=1\n",
				"rnbqkbn1/ppppppp1/8/7r/8/8/PPPPPP1P/RNBQKBNR w KQq - 0 3\n4\n\n", 1);
		assertTrue(out.contains("1.g4 h5 2.gxh5 Rxh5"), out);
		assertTrue(out.contains("Found 1 solution. The problem is correct."), out);
	}

	@Test
	void solvesAPositionWhereTheRookTakenIsLeftToTheOfficerFate() throws Exception {
		// 1.a4 e6 2.Ra3 Bxa3 3.h4 Bd6 4.Rh3: the rook on h3 may be either rook, the a1-rook is the one taken
		String out = ProgramRun.run(dir, "pgnOutput=true\nnumSlavePlayersPerStrategy=1\n",
				"rnbqk1nr/pppp1ppp/3bp3/8/P6P/7R/1PPPPPP1/1NBQKBN1 b kq - 1 4\n7\n\n", 1);
		assertTrue(out.contains("1.a4 e6 2.Ra3 Bxa3 3.h4 Bd6 4.Rh3"), out);
		assertTrue(out.contains("Found 1 solution. The problem is correct."), out);
	}

	@Test
	void solvesAPositionWhereABishopShutInByItsPawnsIsTakenAtHome() throws Exception {
		// 1.Nf3 a6 2.Nd4 a5 3.Ne6 a4 4.Nxf8, or the knight by other squares: Bf8 never leaves f8
		String out = ProgramRun.run(dir, "pgnOutput=true\nnumSlavePlayersPerStrategy=1\n",
				"rnbqkNnr/1ppppppp/8/8/p7/8/PPPPPPPP/RNBQKB1R b KQkq - 0 4\n7\n\n", 1);
		assertTrue(out.contains(" a6 2.N") && out.contains(" a4 4.Nxf8"), out);
		assertTrue(out.contains("The problem is cooked."), out);
	}

	@Test
	void solvesAPositionWhereTheKingWalkedUpThePawnsFileAndTheKnightsMayHaveSwapped() throws Exception {
		// 1.g3 Nh6 2.Bg2 Nc6 3.Nc3 Na5 4.d4 Ng8 5.Kd2 e6 6.Kd3 Rb8 7.Nb5 Ne7: Ke1-d2-d3 after d2-d4, and either
		// black knight may stand on e7
		String out = ProgramRun.run(dir, "pgnOutput=true\nnumSlavePlayersPerStrategy=1\n",
				"1rbqkb1r/ppppnppp/4p3/nN6/3P4/3K2P1/PPP1PPBP/R1BQ2NR w k - 4 8\n14\n\n", 1);
		assertTrue(out.contains(".Kd2 ") && out.contains(".Kd3 "), out);
		assertTrue(out.contains("The problem is cooked."), out);
	}

	@Test
	void solvesAPositionWhereACastlingWouldHaveToPassTheMenAtHome() throws Exception {
		// 1.a4 b5 2.axb5 f6 3.Rxa7 Rxa7 4.b4 c6 5.bxc6 dxc6 6.g4 Qxd2+ 7.Kxd2 Bxg4 8.c4 Ra5: a castled white king would
		// need Nb1, Bc1 and Qd1 to leave and come back, which the castling obstruction search weighs
		String out = ProgramRun.run(dir, "pgnOutput=true\nnumSlavePlayersPerStrategy=1\n",
				"1n2kbnr/4p1pp/2p2p2/r7/1PP3b1/8/3KPP1P/1NBQ1BNR w k - 1 9\n16\n\n", 1);
		assertTrue(out.contains("Qxd2+") && out.contains("Kxd2"), out);
		assertTrue(out.contains("The problem is cooked."), out);
	}

	@Test
	void solvesEachProblemWhenNoConditionsLineFollowsItsHalfMoves() throws Exception {
		// two problems, each a FEN line and its half-moves only: the second FEN is not taken for a conditions line
		String out = ProgramRun.run(dir, "numSlavePlayersPerStrategy=1\n",
				"rnbq1bnr/ppppkppp/8/4p3/4P3/8/PPPPKPPP/RNBQ1BNR w - - 2 3\n4\nrnbqkbn1/ppppppp1/8/7r/8/8/PPPPPP1P/RNBQKBNR w KQq - 0 3\n4\n", 2);
		assertTrue(out.contains("Nr: 2/2"), out);
		assertTrue(out.contains("1.g4 h5 2.gxh5 Rxh5"), out);
	}
}
