package ch.alnono.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** retractionMode=kingInCheck (the default): the side to move is in check, so the last move is retracted first. */
class RetractionTest {

	@TempDir
	Path dir;

	private static final String KINGS_WALK = "rnbq1bnr/ppppkppp/8/4p3/4P3/8/PPPPKPPP/RNBQ1BNR w - - 2 3\n4\n\n";

	private static int count(String text, String part) {
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	@Test
	void retractsTheGivenLastMoveOfAGameThatEndsInCheck() throws Exception {
		// the parsed Qh4+ is looked up among the generated retractions; 1.g4 e5 2.f3 Qh4+ is the cook
		String out = ProgramRun.run(dir, "pgnOutput=true\nnumSlavePlayersPerStrategy=1\n",
				"#Sol: 1.f3 e5 2.g4 Qh4+\n\n" + KINGS_WALK, 2);
		assertFalse(out.contains("Could not find given last move"), out);
		assertTrue(out.contains("\n   1.f3 e5 2.g4 Qh4+\n") && out.contains("\n   1.g4 e5 2.f3 Qh4+\n"), out);
		assertTrue(out.contains("The problem is cooked."), out);
		assertTrue(out.contains("1.e4 e5 2.Ke2 Ke7") && out.contains("Found 1 solution. The problem is correct."), out);
	}

	@Test
	void showsTheLastFrameWhenTheSearchOfARetractionEndsAtOnce() throws Exception {
		// 1.d4 e5 2.dxe5 Nc6 3.Nf3 Qe7 4.Bf4 Qb4+ and 1.Nc3 b6 2.Rb1 f5 3.Nd5 h6 4.Nxe7 Kxe7 5.c4 Kf7 6.e3 Qg5
		// 7.h3 Qxe3+: most queen moves retracted leave a position that no strategy reaches, whose seeker and
		// player may both end before the screen's loop first looks at them; one seeker ends sooner
		String out = ProgramRun.run(dir, "pgnOutput=true\nnumSlavePlayersPerStrategy=1\nnumStrategySeekers=1\n",
				"r1b1kbnr/pppp1ppp/2n5/4P3/1q3B2/5N2/PPP1PPPP/RN1QKB1R w KQkq - 5 5\n8\n\n"
				+ "rnb2bnr/p1pp1kp1/1p5p/5p2/2P5/4q2P/PP1P1PP1/1RBQKBNR w K - 0 8\n14\n\n" + KINGS_WALK, 3);
		assertFalse(out.contains("NullPointerException"), out);
		assertEquals(2, count(out, "The problem is cooked."), out);
		assertTrue(out.contains(" Qb4+\n") && out.contains(" Qxe3+\n"), out);
		assertTrue(out.contains("Found 1 solution. The problem is correct."), out);
	}
}
