package ch.alnono.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AlnonoUIMainTest {

	@TempDir
	Path dir;

	private static final String KINGS_WALK = "rnbq1bnr/ppppkppp/8/4p3/4P3/8/PPPPKPPP/RNBQ1BNR w - - 2 3\n4\n";

	// 1.e4 d5 2.Nc3 dxe4 and 1.Nc3 d5 2.e4 dxe4: one strategy (Nb1-c3, the d-pawn takes the e-pawn on e4), two games
	private static final String COOKED = "rnbqkbnr/ppp1pppp/8/8/4p3/2N5/PPPP1PPP/R1BQKBNR w - - 0 1\n4\n";

	// white pawn on d6, black knight on b4 in 6 half-moves: three strategies, as the black d-pawn is taken on d6
	// (e4-e5xd6), en passant (d7-d5, e5xd6) or on d5 (e4xd5-d6); each has two games or more (the knight goes by a6 or c6)
	private static final String THREE_COOKS = "r1bqkbnr/ppp1pppp/3P4/8/1n6/8/PPPP1PPP/RNBQKBNR w KQkq - 0 4\n6\n";

	private static int count(String text, String part) {
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	private String screen() throws Exception {
		return Files.readString(dir.resolve("screen.txt"), StandardCharsets.ISO_8859_1);
	}

	@Test
	void solvesAProofGameWithOneSolution() throws Exception {
		String out = ProgramRun.run(dir, "pgnOutput=false\nnumSlavePlayersPerStrategy=1\n", KINGS_WALK, 1);
		assertTrue(out.contains("1.Pe2-e4 Pe7-e5 2.Ke1-e2 Ke8-e7"), out);
		assertTrue(out.contains("Found 1 solution. The problem is correct."), out);
	}

	@Test
	void writesTheSolutionInPgnWhenAsked() throws Exception {
		String out = ProgramRun.run(dir, "pgnOutput=true\nnumSlavePlayersPerStrategy=1\n", KINGS_WALK, 1);
		assertTrue(out.contains("1.e4 e5 2.Ke2 Ke7"), out);
	}

	@Test
	void solvesAProofGameWithPromotions() throws Exception {
		// 1.a4 h5 2.a5 h4 3.a6 h3 4.axb7 hxg2 5.bxa8=Q gxf1=N: the only game (brute-force count)
		String out = ProgramRun.run(dir, "pgnOutput=true\nnumSlavePlayersPerStrategy=1\n",
				"Qnbqkbnr/p1ppppp1/8/8/8/8/1PPPPP1P/RNBQKnNR w - - 0 6\n10\n", 1);
		assertTrue(out.contains("1.a4 h5 2.a5 h4 3.a6 h3 4.axb7 hxg2 5.bxa8=Q gxf1=N"), out);
		assertTrue(out.contains("Found 1 solution. The problem is correct."), out);
	}

	@Test
	void solvesAProofGameWhereABishopCapturesAndIsCaptured() throws Exception {
		// 1.e3 a6 2.Bxa6 bxa6: the only game (brute-force count)
		String out = ProgramRun.run(dir, "pgnOutput=true\nnumSlavePlayersPerStrategy=1\n",
				"rnbqkbnr/2pppppp/p7/8/8/4P3/PPPP1PPP/RNBQK1NR w - - 0 3\n4\n", 1);
		assertTrue(out.contains("1.e3 a6 2.Bxa6 bxa6"), out);
		assertTrue(out.contains("Found 1 solution. The problem is correct."), out);
	}

	@Test
	void listsTheCookWithItsStrategyOnSeveralPlayers() throws Exception {
		// two strategy players with two slave players each: the default heap is too small for their caches
		String out = ProgramRun.run(dir, "-Xmx8g", "pgnOutput=true\nnumStrategyPlayers=2\nnumSlavePlayersPerStrategy=2\n"
				+ "printCookStrategy=true\n", COOKED, 1);
		assertTrue(out.contains("\n   1.Nc3 d5 2.e4 dxe4\n"), out);
		assertTrue(out.contains("\n   1.e4 d5 2.Nc3 dxe4\n"), out);
		assertTrue(out.contains("The problem is cooked."), out);
		assertTrue(out.contains("Strategy:"), out);
		assertTrue(out.contains(" Sb1-c3") && out.contains("Pd7xPe2|e4"), out);
		// the men that stay on their squares are left out
		assertFalse(out.contains("Ke1*"), out);
		// the screen starts on the first slave player of 2 x 2
		assertTrue(screen().contains("Player 1.1/4"));
	}

	@Test
	void capsTheCookListing() throws Exception {
		String out = ProgramRun.run(dir, "pgnOutput=true\nnumSlavePlayersPerStrategy=1\nstopAfterXCooks=2\nmaxSolutionsPerCook=1\n"
				+ "printCookStrategy=false\n", THREE_COOKS, 1);
		assertTrue(out.contains("The problem is cooked."), out);
		// two cooks of the three, one game each, without their strategies
		assertEquals(2, count(out, " */ \n"), out);
		assertEquals(2, count(out, "\n   1.e4 "), out);
		assertFalse(out.contains("Strategy:"), out);
	}

	@Test
	void addsTheProblemWithOneHalfMoveLess() throws Exception {
		// 1.e4 Nf6; in one half-move black cannot have moved: no solution
		String out = ProgramRun.run(dir, "pgnOutput=true\nnumSlavePlayersPerStrategy=1\nincludeTestWithHalfMoveLess=true\n",
				"rnbqkb1r/pppppppp/5n2/8/4P3/8/PPPP1PPP/RNBQKBNR w - - 0 1\n2\n", 2);
		int second = out.indexOf("Nr: 2/2");
		assertTrue(out.indexOf("Nr: 1/2") >= 0 && second > 0, out);
		String first = out.substring(0, second);
		assertTrue(first.contains("1.e4 Nf6") && first.contains("Found 1 solution. The problem is correct."), out);
		assertTrue(out.substring(second).contains("   0.5 "), out);
		assertTrue(out.substring(second).contains("The problem has no solution."), out);
	}

	@Test
	void retractsTheLastMoveWhenTheSideToMoveIsInCheck() throws Exception {
		String out = ProgramRun.run(dir, "pgnOutput=true\nnumSlavePlayersPerStrategy=1\nretractionMode=kingInCheck\n",
				"rnbqkbnr/ppppp1pp/5p2/7Q/4P3/8/PPPP1PPP/RNB1KBNR b - - 1 2\n3\n", 1);
		assertTrue(out.contains("1.e4 f6 2.Qh5+"), out);
		assertTrue(out.contains("Found 1 solution. The problem is correct."), out);
		// the queen came to h5 from one of 14 squares: a5-g5, h6, h4, h3, g4, f3, e2, d1 (g6 and f7 would give check)
		String screen = screen();
		assertTrue(screen.contains("Retract: ") && screen.contains(" (1/14)"));
	}

	@Test
	void countsTheStrategiesInHistogramMode() throws Exception {
		String out = ProgramRun.run(dir, "histogramMode=true\nnumStrategySeekers=3\n", KINGS_WALK, 1);
		// one strategy, without free moves on either side; no player, so no game
		assertTrue(out.contains("Strategy histogram (overall): \n"), out);
		assertTrue(out.contains("\n      0+0 : 1\n"), out);
		assertTrue(out.contains("Strategies total: 1\n"), out);
		assertFalse(out.contains("Found"), out);
		// histogram mode shows the first of the three seekers
		assertTrue(screen().contains("Seeker 1/3"));
	}

	@Test
	void printsTheStrategiesWhenAsked() throws Exception {
		String out = ProgramRun.run(dir, "pgnOutput=true\nnumSlavePlayersPerStrategy=1\nprintStrategies=true\n", KINGS_WALK, 1);
		// strategy 1, no free moves: each man with the number of its moves
		assertTrue(out.contains("\n1: (0+0)\n"), out);
		assertTrue(out.contains(" 1 Ke1-e2 ") && out.contains(" 1 Ke8-e7 "), out);
		assertTrue(out.contains(" 1 Pe2-e4 ") && out.contains(" 1 Pe7-e5 "), out);
		assertTrue(out.contains(" 0 Qd1 "), out);
	}

	@Test
	void readsTheSavedStrategiesInASecondRun() throws Exception {
		String out = ProgramRun.run(dir, "pgnOutput=true\nnumSlavePlayersPerStrategy=1\nsaveEveryXStrategiesToFile=1\n", COOKED, 1);
		assertTrue(out.contains("The problem is cooked."), out);
		File[] saved = dir.resolve("strategies/s_rnbqkbnr_ppp1pppp_8_8_4p3_2N5_PPPP1PPP_R1BQKBNR").toFile().listFiles();
		assertTrue(saved != null && saved.length > 0 && saved[0].getName().endsWith(".dat"));
		// the second run seeks nothing: the king's walk, never saved, fails; the cooked problem is read back
		out = ProgramRun.run(dir, "pgnOutput=true\nnumSlavePlayersPerStrategy=1\nreadStrategiesFromFile=true\n", KINGS_WALK + "\n" + COOKED, 1);
		assertTrue(out.contains("Reading strategies from file failed: Directory not found."), out);
		assertFalse(out.contains("Ke2"), out);
		assertTrue(out.contains("\n   1.Nc3 d5 2.e4 dxe4\n") && out.contains("\n   1.e4 d5 2.Nc3 dxe4\n"), out);
		assertTrue(out.contains("The problem is cooked."), out);
	}

	@Test
	void keepsOnlyTheStrategiesTheConditionsLineNames() throws Exception {
		// 1.d4 e6 2.d5 Qe7 3.dxe6 and 1.d4 e5 2.dxe5 Qe7 3.e6: two strategies, the d-pawn takes the e-pawn on e6 or on e5;
		// the line keeps the second (".a": the d-pawn is not taken). Then the castling problem (three games, one strategy):
		// the castled king and rook are named by their squares after castling.
		String out = ProgramRun.run(dir, "pgnOutput=false\nnumSlavePlayersPerStrategy=1\n",
				"rnb1kbnr/ppppqppp/4P3/8/8/8/PPP1PPPP/RNBQKBNR w - - 0 1\n5\nStrategyConditions: Pd2xe5-e6.a\n"
				+ "rnbqkbnr/1ppppppp/8/8/p7/6PN/PPPPPPBP/RNBQ1RK1 w - - 0 1\n7\nStrategyConditions: Kg1-g1< AND Rf1.a\n", 2);
		int second = out.indexOf("Nr: 2/2");
		assertTrue(second > 0, out);
		String first = out.substring(0, second);
		assertTrue(first.contains("rootNode=Pd2xe5-e6.a}") && first.contains("Found 1 solution with the given restrictions."), out);
		assertTrue(first.contains("\n   1.Pd2-d4 Pe7-e5 2.Pd4xe5 Qd8-e7 3.Pe5-e6\n") && !first.contains("Pd5xe6"), out);
		assertTrue(out.substring(second).contains(" 4.O-O\n") && out.substring(second).contains("The problem is cooked."), out);
	}

	@Test
	void readsAConditionsLineThatStartsWithABracketedGroup() throws Exception {
		// the d-pawn problem above, its leaf in a group joined to a second one that every strategy meets
		String out = ProgramRun.run(dir, "pgnOutput=false\nnumSlavePlayersPerStrategy=1\n",
				"rnb1kbnr/ppppqppp/4P3/8/8/8/PPP1PPPP/RNBQKBNR w - - 0 1\n5\nStrategyConditions: (Pd2xe5-e6.a) AND (fm:w>=0)\n", 1);
		assertTrue(out.contains("rootNode=(Pd2xe5-e6.a AND fm:w>=0)}") && out.contains("Found 1 solution with the given restrictions."), out);
		assertTrue(out.contains("\n   1.Pd2-d4 Pe7-e5 2.Pd4xe5 Qd8-e7 3.Pe5-e6\n") && !out.contains("Pd5xe6"), out);
	}

	@Test
	void rejectsAConditionsLineThatEndsInNot() throws Exception {
		String out = ProgramRun.run(dir, "pgnOutput=false\nnumSlavePlayersPerStrategy=1\n",
				"rnbqkbnr/1ppppppp/8/8/p7/6PN/PPPPPPBP/RNBQ1RK1 w - - 0 1\n7\nStrategyConditions: Rf1.a NOT\n", 1);
		assertTrue(out.contains("StrategyConditions could not be parsed. Invalid input: Rf1.a NOT"), out);
	}
}
