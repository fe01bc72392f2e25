package ch.alnono.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A king's walk that is longer than the distance the strategy first gives it: the path search walks
 * the length the budget charges for it.
 */
class KingDetourTest {

	@TempDir
	Path dir;

	@Test
	void solvesAGameWhereTheKingWalksRoundItsPawns() throws Exception {
		// the black king goes e8-f7-e6-d5-c6 (4 moves; 3 if the queen's d8 and the pawn's c7 were free),
		// the white bishop takes on h6 and c7
		String out = ProgramRun.run(dir, "numSlavePlayersPerStrategy=1\n",
				"#Sol: 1.d4 f5 2.Nf3 h6 3.Bxh6 Kf7 4.Bf4 Ke6 5.e3 Kd5 6.Bxc7 Kc6\n\n", 1);
		assertTrue(out.contains("Ke8-c6, Pf7-f5, Ph7-h6"), out);
		assertTrue(out.contains("The problem is cooked."), out);
	}
}
